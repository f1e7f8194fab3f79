package com.galvador.syncdroid;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner, in whatever orientation the phone is held.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
