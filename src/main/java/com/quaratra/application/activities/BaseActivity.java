package com.quaratra.application.activities;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.quaratra.utils.PreferenceManager;

/**
 * Base of the app's own AppCompat activities: unless screenshots are allowed in Settings, the
 * window is kept out of screenshots and the recent-apps preview.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public BaseActivity() {
    }

    public BaseActivity(int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PreferenceManager.getScreenshotStatus(this)) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
