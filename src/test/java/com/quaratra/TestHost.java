package com.quaratra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.quaratra.application.service.QuaraTraService;

import org.robolectric.Robolectric;

/** What Android does for the app and Robolectric leaves to the test: binding the real service. */
public final class TestHost {

    private TestHost() {
    }

    /** Creates QuaraTraService and hands its binder to every bindService call for it. */
    public static QuaraTraService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        QuaraTraService service = Robolectric.buildService(QuaraTraService.class).create().get();
        Intent intent = new Intent(app, QuaraTraService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, QuaraTraService.class), service.onBind(intent));
        return service;
    }
}
