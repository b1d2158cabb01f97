/*
 * Gives fragments runtime permission checks against the host activity. The storage check passes
 * only when both read and write are granted; the camera check needs the camera permission alone.
 */
package com.tordevo.vpnoklite.ui.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class BaseFragment extends Fragment {

    protected boolean checkReadWritePermissions() {
        return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) && isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    protected boolean checkCameraPermissions() {
        return isGranted(Manifest.permission.CAMERA);
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
