package com.quaratra.application.activities;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner, held in portrait by its manifest entry.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
