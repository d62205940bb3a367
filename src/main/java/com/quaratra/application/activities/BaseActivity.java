package com.quaratra.application.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own AppCompat activities.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
