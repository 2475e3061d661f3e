/*
 * Connects StandInRing objects to the home screen through Robolectric's shadow Bluetooth adapter
 * and GATT, then checks how rings are found, listed, coloured and removed. It also checks that
 * ring taps play, recolour and add bubbles, and that battery reports redraw a ring's bar.
 * AssetSoundPool is installed as a shadow, so Home.soundPool can read the playbacks and volumes it
 * recorded. Native graphics mode lets the battery bar be drawn to a bitmap and its pixels read. A
 * fresh Home is launched before each test.
 */
package com.rentetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.rentetec.models.Bubble;
import com.rentetec.models.Ring;
import com.rentetec.models.enums.AppMode;
import com.rentetec.models.enums.RGBLedState;
import com.rentetec.models.enums.RingPowerStateCmd;
import com.rentetec.rentetec.BluetoothManager;
import com.rentetec.rentetec.RentetecColor;
import com.rentetec.stubs.StandInRing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rings connected through the home screen, with a stand-in ring.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPool.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RingsTest {
    private Home home;
    /**
     * Only the rings list is kept here, because it belongs to the home screen built in the same
     * setUp.
     */
    private RecyclerView ringsList;

    @Before
    public void setUp() throws Exception {
        home = new Home();
        ringsList = home.activity.findViewById(R.id.ringsRecyclerView);
    }

    /**
     * The ring button opens a progress dialog, fetched as the latest dialog the shadow saw.
     */
    private ProgressDialog pressRingButton() {
        home.activity.findViewById(R.id.ringButton).performClick();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The ring is created, the scan is started and the ring advertises; idling the looper then
     * runs the connection callbacks, so the ring is connected and listed on return.
     */
    private StandInRing connect(String address) {
        StandInRing ring = new StandInRing(address, 80);
        pressRingButton();
        ring.advertise();
        ShadowLooper.idleMainLooper();
        return ring;
    }

    /**
     * Counts as scanning while any LE scan callback is still registered with the default adapter's
     * shadow.
     */
    private boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    /**
     * A tap of the bubble's own colour, its channels on the ring's 1024 scale.
     */
    private void tapColourOf(StandInRing ring, Bubble b, int intensity) {
        RentetecColor c = b.getColor();
        // Each 0 to 255 channel is scaled to the ring's 1024 scale, with the multiplication done
        // before the integer division: 255 gives 1024 and 128 gives 131072 / 255 = 514.
        ring.tap(c.getRed() * 1024 / 255, c.getGreen() * 1024 / 255, c.getBlue() * 1024 / 255, intensity);
    }

    @Test
    public void ringFoundByTheScanIsConnectedAndListed() {
        ProgressDialog dialog = pressRingButton();
        assertEquals("Tap your Rentetec Ring repeatedly to connect...", shadowOf(dialog).getMessage().toString());
        // Pressing the ring button starts the LE scan before any ring is seen.
        assertTrue(scanning());

        int[] updates = {0};
        // Counts the local broadcasts that announce a change in the number of rings; exactly one
        // is expected for the first connection.
        LocalBroadcastManager.getInstance(home.activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(BluetoothManager.NUMBER_OF_RINGS_UPDATED));
        StandInRing ring = new StandInRing("AA:BB:CC:DD:EE:01", 80);
        ring.advertise();
        ShadowLooper.idleMainLooper();

        assertTrue(ring.isConnected());
        assertEquals(1, updates[0]);
        // Notifications have to be turned on through the first descriptor of both the tap and
        // battery characteristics, or the ring's taps and battery reports would not arrive.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ring.tap.getDescriptors().get(0).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ring.battery.getDescriptors().get(0).getValue());
        List<Ring> rings = home.bubblesView.getRings();
        assertEquals(1, rings.size());
        RGBLedState led = rings.get(0).getRGBLEDState();
        // The LED state given to the ring is one of RGBLedState.ALL_STATES, and its value is
        // written as the first byte of the ring's LED characteristic.
        assertTrue(Arrays.asList(RGBLedState.ALL_STATES).contains(led));
        assertEquals(led.value(), ring.led.getValue()[0]);
        assertEquals(AppMode.RENTETEC.value(), ring.appMode.getValue()[0]);
        assertEquals(1, ringsList.getChildCount());
        // Connecting vibrates the phone for 500 ms, closes the dialog and stops the scan.
        assertEquals(500, shadowOf((Vibrator) home.activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(dialog.isShowing());
        assertFalse(scanning());

        StandInRing second = connect("AA:BB:CC:DD:EE:02");
        assertTrue(second.isConnected());
        assertEquals(2, ringsList.getChildCount());
        // A second ring gets a different LED state from the first.
        assertNotEquals(rings.get(0).getRGBLEDState(), rings.get(1).getRGBLEDState());
    }

    @Test
    public void seventhRingIsListedWithoutAColourOfItsOwn() {
        for (int i = 1; i <= 7; i++) {
            // The addresses run from ...:01 to ...:07, so each of the seven rings is distinct.
            connect("AA:BB:CC:DD:EE:0" + i);
        }
        List<Ring> rings = home.bubblesView.getRings();
        // The adapter's item count is checked here instead of the laid-out child count used
        // elsewhere.
        assertEquals(7, ringsList.getAdapter().getItemCount());
        Set<RGBLedState> colours = new HashSet<>();
        for (Ring r : rings.subList(0, 6)) {
            colours.add(r.getRGBLEDState());
        }
        // Between them the first six rings use every value in ALL_STATES, and the seventh gets
        // null.
        assertEquals(new HashSet<>(Arrays.asList(RGBLedState.ALL_STATES)), colours);
        assertNull(rings.get(6).getRGBLEDState());
    }

    @Test
    public void ringOutOfRangeIsClosedAndLeavesTheList() {
        connect("AA:BB:CC:DD:EE:01");
        BluetoothGatt gatt = home.bubblesView.getRings().get(0).getGatt();
        // The shadow reports a disconnection for that address, as when the ring goes out of range.
        shadowOf(gatt).notifyDisconnection("AA:BB:CC:DD:EE:01");
        ShadowLooper.idleMainLooper();
        // The app has to close the GATT connection itself, and the ring's row leaves the list.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(0, ringsList.getChildCount());
    }

    @Test
    public void cancelStopsTheScan() {
        ProgressDialog dialog = pressRingButton();
        // The dialog's negative button cancels the search: the scan callback is removed and the
        // dialog closes.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(scanning());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void normalTapPlaysTheBubbleNearestItsColourAndSeedsItsCluster() throws Exception {
        StandInRing ring = connect("AA:BB:CC:DD:EE:01");
        // Spreading keeps the bubbles still, so the tap matches bubble 4 by its colour alone.
        Bubble g = Home.spread().get(4);
        tapColourOf(ring, g, 2);
        // The grand piano sample is recorded in middle C, and the expected rate 2^(7/12) ≈ 1.4983
        // is seven semitones above it, so bubble 4 must play a G.
        assertEquals(Math.pow(2, 7 / 12.0), home.soundPool().getPathPlaybacks(AssetSoundPool.asset("sounds/middleC/grand-piano-c.wav")).get(0).rate, 1e-4);
        // The tap also puts a first point into that bubble's cluster.
        assertEquals(1, g.getCluster().getPoints().size());
    }

    @Test
    public void normalTapRecoloursTheSelectedBubble() {
        StandInRing ring = connect("AA:BB:CC:DD:EE:01");
        List<Bubble> bubbles = Home.spread();
        Bubble selected = bubbles.get(0);
        // A down and up on bubble 0 selects it, so the next normal tap recolours it instead of
        // playing.
        Home.touch(home.bubblesView, MotionEvent.ACTION_DOWN, home.pixel(selected));
        Home.touch(home.bubblesView, MotionEvent.ACTION_UP, home.pixel(selected));

        tapColourOf(ring, bubbles.get(6), 2);
        // The selected bubble takes the colour of bubble 6, the bubble whose colour the ring
        // tapped.
        assertEquals(bubbles.get(6).getColor().getColor(), selected.getColor().getColor());
    }

    @Test
    public void normalTapAddsABubbleWhileTheGhostTargetIsHeld() {
        StandInRing ring = connect("AA:BB:CC:DD:EE:01");
        // The ghost bubble's target rectangle is read from the view, and its centre is held down
        // with no up.
        android.graphics.Rect ghost = ReflectionHelpers.getField(home.bubblesView, "mGhostBubbleDestRect");
        Home.touch(home.bubblesView, MotionEvent.ACTION_DOWN, new float[]{ghost.centerX(), ghost.centerY()});
        // A tap of full red at intensity 2 while the target is held adds a ninth bubble to the
        // eight, at index 8, coloured exactly Color.RED.
        ring.tap(1024, 0, 0, 2);
        assertEquals(9, Home.bubbles().size());
        assertEquals(Color.RED, Home.bubbles().get(8).getColor().getColor());
    }

    @Test
    public void softTapFadesAHoldNote() {
        StandInRing ring = connect("AA:BB:CC:DD:EE:01");
        // The organ can hold its note, unlike the piano, so touching bubble 2 down starts a note
        // that lasts.
        home.bubblesView.updateSelectedInstrument(Home.instrument("keys", "organ"));
        Bubble b = Home.spread().get(2);
        Home.touch(home.bubblesView, MotionEvent.ACTION_DOWN, home.pixel(b));
        // An intensity of 1 is the soft tap; after 500 ms of looper time that bubble's stream
        // volume must have reached 0.
        tapColourOf(ring, b, 1);
        shadowOf(home.activity.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0f, home.soundPool().volumes.get(b.getStreamId()), 0);
    }

    /**
     * The colour at the bottom and at the middle of the ring's battery bar.
     */
    private int[] batteryBar() {
        // Advances the looper 50 ms so the bar's posted update is drawn, then samples the bottom
        // row and the middle row at the bar's horizontal centre.
        shadowOf(home.activity.getMainLooper()).idleFor(Duration.ofMillis(50));
        View bar = ringsList.getChildAt(0).findViewById(R.id.batteryLevelBackground);
        Bitmap bitmap = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        return new int[]{bitmap.getPixel(bar.getWidth() / 2, bar.getHeight() - 1), bitmap.getPixel(bar.getWidth() / 2, bar.getHeight() / 2)};
    }

    @Test
    public void batteryNotificationUpdatesTheRingsBar() {
        StandInRing ring = connect("AA:BB:CC:DD:EE:01");
        ring.reportBattery(15);
        // At 15 % the bar is red and stops below the middle, which stays transparent (0); at 90 %
        // it is green at both points.
        assertArrayEquals(new int[]{Color.RED, 0}, batteryBar());

        ring.reportBattery(90);
        assertArrayEquals(new int[]{Color.GREEN, Color.GREEN}, batteryBar());
    }

    @Test
    public void removeIconPowersTheRingDownAndItLeavesTheList() {
        StandInRing ring = connect("AA:BB:CC:DD:EE:01");
        ringsList.getChildAt(0).findViewById(R.id.removeRingIcon).performClick();
        // The click writes the power-down command as the first byte of the ring's off
        // characteristic before any looper work runs; idling then completes the disconnection and
        // removal.
        assertEquals(RingPowerStateCmd.RING_POWER_DOWN.value(), ring.off.getValue()[0]);
        ShadowLooper.idleMainLooper();
        assertFalse(ring.isConnected());
        assertTrue(home.bubblesView.getRings().isEmpty());
        assertEquals(0, ringsList.getChildCount());
    }

    @Test
    public void bluetoothTurnedOffIsSwitchedOnAgain() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is set to off and the state-change broadcast is sent; the home screen's
        // handler must turn Bluetooth on again.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        home.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
    }
}
