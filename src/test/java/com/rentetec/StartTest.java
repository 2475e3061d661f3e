/*
 * Checks how MainActivity starts: askForLocation sets whether BLE is present, builds the activity
 * and accepts the location rationale dialog, and answer feeds a permission result back to the
 * activity. The order is rationale, then permission request, then answer. A granted answer shows
 * the bubbles with the default scheme, a denied one finishes the activity, and a missing BLE
 * feature brings up a dialog.
 */
package com.rentetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.rentetec.views.BubblesView;
import com.rentetec.views.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The start asks for location, says when BLE is missing, switches Bluetooth on and shows
 * the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The BLE feature is set before the activity is built, because the no-BLE dialog depends on it
     * at start-up. The rationale is confirmed so that the permission request follows.
     */
    private MainActivity askForLocation(boolean hasBle) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, hasBle);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rentetec needs access to Show Location to connect via Bluetooth Low Energy.",
                shadowOf(rationale).getMessage().toString());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Uses the last recorded request so the request code matches, and asserts that only fine
     * location was asked for, which fits the single result passed.
     */
    private void answer(MainActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    /**
     * Bluetooth starts disabled, so the later isEnabled check shows the app switched it on. The
     * bubbles view is absent until the answer. The shadow grant keeps permission checks in line
     * with the granted result. With BLE present, the only dialog shown is the rationale.
     */
    @Test
    public void grantedLocationShowsTheDefaultSchemeWithBluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = askForLocation(true);
        assertNull(activity.findViewById(R.id.bubblesView));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(activity, PackageManager.PERMISSION_GRANTED);

        assertTrue(activity.findViewById(R.id.bubblesView).isShown());
        assertEquals("grand piano", BubblesView.getCurrentScheme().getInstrument().getName());
        assertEquals(Arrays.asList("C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"), BubblesView.getCurrentScheme().getPitches());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A denied answer leaves the activity finishing.
     */
    @Test
    public void refusedLocationFinishes() {
        MainActivity activity = askForLocation(true);
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(activity.isFinishing());
    }

    /**
     * Without BLE, the first dialog shown is the no-BLE notice.
     */
    @Test
    public void withoutBleItSaysSoAndGoesOn() {
        askForLocation(false);
        AlertDialog noBle = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Your device does not support Bluetooth Low Energy. You won't be able to connect any Rentetec Rings.",
                shadowOf(noBle).getMessage().toString());
    }
}
