package com.tordevo.vpnvklite.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.tordevo.vpnvklite.R;

/**
 * Shown instead of the app to a user that the service has blocked.
 */
public class BlockedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        // BlockedActivity_ViewBinding sends taps on buttonExit to onClick.
        ButterKnife.bind(this);
    }

    void onClick() {
        finish();
    }
}
