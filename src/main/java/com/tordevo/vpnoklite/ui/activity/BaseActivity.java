/*
 * Base activity offering a storage permission check. Below API 23, needPermissions is false and
 * the check passes at once; from API 23 on, it asks ContextCompat whether write-external-storage
 * is granted.
 */
package com.tordevo.vpnoklite.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public boolean checkReadWritePermissions() {
        return !needPermissions() || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.
                WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    protected boolean needPermissions() {
        return Build.VERSION.SDK_INT >= 23;
    }
}
