package com.rentetec;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.rentetec.models.Scheme;
import com.rentetec.views.BubblesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start under Robolectric: the manifest's launcher activity, with fine location granted.
 * `mvn test -Dtest=Start` prints what the home screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Launches the activity that the launcher intent names and brings it to the front.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void printHomeScreen() throws Exception {
        Activity activity = launch();
        Scheme scheme = BubblesView.getCurrentScheme();
        System.out.println("Home screen of " + activity.getClass().getSimpleName());
        System.out.println("Instrument: " + scheme.getInstrument().getName() + " (" + scheme.getInstrument().getIconFile() + ")");
        System.out.println("Bubbles: " + String.join(" ", scheme.getPitches()));
    }
}
