package com.quaratra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.quaratra.application.activities.LoginActivity;
import com.quaratra.application.manager.DBHelper;
import com.quaratra.application.manager.PinCodeManager;
import com.quaratra.application.service.QuaraTraService;
import com.quaratra.stubs.BackendServer;
import com.quaratra.utils.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What Android and the user do for the app under Robolectric: binding the real service, the
 * device id, waiting for work on other threads, and typing and tapping.
 */
public final class TestHost {

    private TestHost() {
    }

    /** Each test: a fresh backend replacement, and the app's process started anew on device-one. */
    public static final class FreshStart extends ExternalResource {
        public final BackendServer backend;

        public FreshStart() {
            try {
                backend = new BackendServer(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        protected void before() {
            backend.start();
            setDeviceId("device-one");
            bindService();
        }

        @Override
        protected void after() {
            endProcess();
            backend.stop();
        }
    }

    private static ServiceController<QuaraTraService> runningService;

    /**
     * Creates QuaraTraService, hands its binder to every bindService call for it and lists it
     * among the running services, as Android does for a bound service.
     */
    public static QuaraTraService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        freshProcess(app);
        runningService = Robolectric.buildService(QuaraTraService.class).create();
        QuaraTraService service = runningService.get();
        Intent intent = new Intent(app, QuaraTraService.class);
        ComponentName component = new ComponentName(app, QuaraTraService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = component;
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        return service;
    }

    /**
     * The end of the app's process: its screens and its service stop, and with them their work on
     * other threads, which would otherwise reach the next test's screens.
     */
    private static void endProcess() {
        for (ActivityController<?> screen : CONTROLLERS.values()) screen.pause().stop().destroy();
        CONTROLLERS.clear();
        runningService.destroy();
    }

    /**
     * Each test is a new start of the app's process: the app's singletons, which Robolectric keeps
     * between tests of one class, hold this test's application at once, so that late work of the
     * previous test cannot set them up with its own.
     */
    private static void freshProcess(Application app) {
        try {
            Object[][] fields = {{DBHelper.class, "sInstance", new DBHelper(app)},
                    {PinCodeManager.class, "pinCodeInstance", new PinCodeManager(app)},
                    {PreferenceManager.class, "prefs", app.getSharedPreferences("com.quaratra.pref_user_data", Context.MODE_PRIVATE)}};
            for (Object[] field : fields) {
                java.lang.reflect.Field f = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
                f.setAccessible(true);
                f.set(null, field[2]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void setDeviceId(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
    }

    /** Runs the main looper until the condition holds (work on other threads included). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The newest showing dialog that holds a view with this id, once there is one (another screen may show its own after it). */
    public static Dialog dialogWith(int id) {
        Dialog[] found = new Dialog[1];
        waitUntil("dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) found[0] = shown.get(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static void tapDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity the given one started last, created as Android would. */
    public static <T extends Activity> T started(Activity from, Class<T> type) {
        waitUntil(type.getSimpleName() + " started", () -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
        return launch(type, shadowOf(from).getNextStartedActivity());
    }

    /** Creates the activity as Android would, kept for leaveAndComeBack and for the end of the process. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new WeakHashMap<>();

    /** The user leaves this screen for good: it is destroyed. */
    public static void leave(Activity activity) {
        CONTROLLERS.remove(activity).pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The user leaves the app and comes back to this activity. */
    public static void leaveAndComeBack(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app at its launcher and points it at the backend through the long-press dialog. */
    public static LoginActivity startApp(BackendServer backend) {
        return startApp(backend.port());
    }

    /** Starts the app at its launcher and points it at the server on this port of this machine. */
    public static LoginActivity startApp(int port) {
        LoginActivity activity = launch(LoginActivity.class, null);
        ShadowLooper.idleMainLooper();
        if (activity.findViewById(R.id.buttonStartSignIn) != null) tap(activity, R.id.buttonStartSignIn);
        tap(activity, R.id.sign_in_add_device);
        activity.findViewById(R.id.toolbarTvTitle).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog custom = (AlertDialog) dialogWith(R.id.dialog_custom_server_input);
        ((TextView) custom.findViewById(R.id.dialog_custom_server_input)).setText("http://127.0.0.1:" + port);
        custom.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        return activity;
    }
}
