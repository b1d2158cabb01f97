#!/bin/bash
# Called by the Maven build (generate-sources) in target/: unpacks the AAR libraries, puts their
# classes on the class path (test AARs on the test class path), and makes R for the app, its second
# package and each library with resources, with Debian's aapt.
set -e
cd "$1"
unpack() {
    for aar in aars/$1/*.aar; do
        d=aars/$1/$(basename "$aar" .aar)
        mkdir -p "$d" "$2"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack main classes
unpack test test-classes

res=() pkgs=com.tordevo.vpnvklite
for d in aars/main/*/; do
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -J generated-sources/r --extra-packages "$pkgs" -F resources.ap_
# The project keeps its own com/tordevo/vpnoklite/Manifest.java.
rm -f generated-sources/r/com/tordevo/vpnoklite/Manifest.java
