package com.quaratra;

import static com.quaratra.TestHost.*;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.activities.MainActivity;
import com.quaratra.stubs.AndroidKeyStoreProvider;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.security.Security;

/** Fingerprint sign-in turned on after registration; the sensor is Robolectric's, the key store a stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendServer(0).start();
        setDeviceId("device-one");
        bindService();
        Security.insertProviderAt(new AndroidKeyStoreProvider(), 1);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor().setIsHardwareDetected(true);
        sensor().setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    }

    private static ShadowFingerprintManager sensor() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
    }

    @After
    public void stopBackend() {
        backend.stop();
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void turnOnAfterRegistration() {
        LoginActivity first = startApp(backend);
        AccountTest.register(first, "carla", "Passw0rd", "MainPass1");
        latestDialog().findViewById(R.id.buttonStart).performClick();
        ShadowLooper.idleMainLooper();
        dialogWith(R.id.progressBar).findViewById(R.id.buttonStart).performClick();
        MainActivity main = started(first, MainActivity.class);
        assertTrue(PreferenceManager.getFingerprintStatus(main));
        assertTrue(PreferenceManager.getFingerprintValue(main).length() > 0);
    }
}
