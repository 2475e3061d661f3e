/*
 * Drives the home screen through Robolectric by clicking one of its buttons and taking the intent
 * it started for a result. Each test then builds the started activity from that intent and hands
 * its result back with receiveResult, because Robolectric does not carry results between
 * activities by itself. The outcome is read from static state that outlives the activities:
 * BubblesView.getCurrentScheme and the bubble world that Home.bubbles walks. A new Home is
 * launched before every test, so each test starts from the home screen's first state.
 */
package com.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetec.models.Bubble;
import com.rentetec.models.Instrument;
import com.rentetec.views.BubblesView;
import com.rentetec.views.activities.InstrumentsChooserActivity;
import com.rentetec.views.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The instrument chooser and the settings screen, started from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosersTest {
    /**
     * Launched again before each test by setUp, so a test never sees the activity of an earlier
     * one.
     */
    private Home home;

    @Before
    public void setUp() throws Exception {
        home = new Home();
    }

    /**
     * Clicks the home screen view with that id, then returns what the shadow recorded as the next
     * activity started for a result, including the intent the home screen built.
     */
    private ShadowActivity.IntentForResult press(int button) {
        home.activity.findViewById(button).performClick();
        return shadowOf(home.activity).getNextStartedActivityForResult();
    }

    @Test
    public void chosenDrumKitKeepsTheNotesItHasAndShowsItsIcons() throws InterruptedException {
        // The request intent carries the current instrument as its "instrument" extra, as
        // cancelledChooserChangesNothing checks, so building the chooser from it shows the chooser
        // what the home screen holds.
        ShadowActivity.IntentForResult request = press(R.id.instrumentsButton);
        InstrumentsChooserActivity chooser = Robolectric.buildActivity(InstrumentsChooserActivity.class, request.intent).setup().get();
        // Runs the posted work, such as list layout, so the rows exist before they are counted.
        ShadowLooper.idleMainLooper();
        // The chooser's list is read as the first child of the content root rather than by an id.
        ListView list = (ListView) ((android.view.ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        // The current instrument, grand piano in row 0, has a background drawn behind it, while
        // row 2 has none; row 2 is drum kit, which the click below picks.
        assertEquals(3, list.getChildCount());
        assertEquals("grand piano", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        assertNotNull(list.getChildAt(0).getBackground());
        assertNull(list.getChildAt(2).getBackground());

        // The position and id are both 2, so the chooser's item listener sees the third row as
        // chosen.
        list.performItemClick(list.getChildAt(2), 2, 2);
        // Pressing the done menu item is what sets RESULT_OK and the result intent checked next.
        shadowOf(chooser).clickMenuItem(R.id.action_done);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Hands the chooser's own result intent to the home screen by hand, as the system would on
        // returning.
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());

        assertEquals("drum kit", BubblesView.getCurrentScheme().getInstrument().getName());
        // With the drum kit the world holds 3 bubbles, where the piano scheme had 8, so the
        // bubbles were rebuilt for the new instrument and each got a bitmap.
        assertEquals(3, Home.bubbles().size());
        for (Bubble b : Home.bubbles()) {
            assertNotNull(b.getBitmap());
        }
        assertNotNull(instrumentIcon(home.activity));
    }

    /**
     * Glide decodes on its own threads in real time, then posts to the main looper.
     */
    private static Drawable instrumentIcon(Activity activity) throws InterruptedException {
        // Polls for up to 5 seconds, sleeping 20 ms and then idling the main looper on each turn
        // so that a posted image result gets applied; if none arrives in time it returns null and
        // the caller's assertNotNull fails.
        ImageButton instruments = activity.findViewById(R.id.instrumentsButton);
        for (long end = System.currentTimeMillis() + 5000;
                instruments.getDrawable() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return instruments.getDrawable();
    }

    @Test
    public void chosenInstrumentReachesAHomeScreenRecreatedMeanwhile() throws Exception {
        ShadowActivity.IntentForResult request = press(R.id.instrumentsButton);
        // A second instance of the home activity class with the same intent is created and started
        // but not yet resumed, which is the state in which Android delivers onActivityResult to a
        // recreated activity.
        ActivityController<? extends Activity> recreated = Robolectric.buildActivity(home.activity.getClass(), home.activity.getIntent()).create().start();
        // The result is built directly from the database's drum kit instead of going through the
        // chooser.
        shadowOf(recreated.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("instrument", Home.instrument("drums", "drum kit")));
        // Resuming after the result checks that the instrument delivered before onResume is still
        // applied.
        recreated.resume();
        assertEquals("drum kit", BubblesView.getCurrentScheme().getInstrument().getName());
        assertNotNull(instrumentIcon(recreated.get()));
    }

    @Test
    public void cancelledChooserChangesNothing() {
        ShadowActivity.IntentForResult request = press(R.id.instrumentsButton);
        assertEquals("grand piano", ((Instrument) request.intent.getSerializableExtra("instrument")).getName());
        // A cancelled result with no data intent must leave the grand piano scheme and its 8
        // bubbles as they were.
        shadowOf(home.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("grand piano", BubblesView.getCurrentScheme().getInstrument().getName());
        assertEquals(8, Home.bubbles().size());
    }

    @Test
    public void signingOutClosesTheHomeScreenWithShouldSignOut() {
        ShadowActivity.IntentForResult request = press(R.id.settingsButton);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        // The sign-out button is found as the first child of the settings content root, and its
        // label is checked so that the click below hits the right view.
        Button signOut = (Button) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Sign out", signOut.getText().toString());
        signOut.performClick();
        // Forwards whatever result code and intent the settings screen set to the home screen.
        shadowOf(home.activity).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        assertTrue(home.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home.activity).getResultCode());
        // The extra defaults to false here, so a result intent that lacks "should_sign_out" fails
        // the check.
        assertTrue(shadowOf(home.activity).getResultIntent().getBooleanExtra("should_sign_out", false));
    }
}
