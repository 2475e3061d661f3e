/*
 * Drives the home screen's bubbles with touch events and checks the sounds, state and physics that
 * follow. Each test starts from a new Home, moves time forward by idling the main looper and reads
 * the sound pool shadow, which records each playback, the last volume of each stream and each
 * unloaded sound. Private fields of BubblesView are read through reflection.
 */
package com.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.rentetec.models.Bubble;
import com.rentetec.views.BubblesView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Touching, dragging, throwing and pinching the bubbles of the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetSoundPool.class)
public class BubblesTest {
    private Home home;

    @Before
    public void setUp() throws Exception {
        home = new Home();
    }

    /**
     * Moves the main looper's clock ahead, running anything posted for up to that many
     * milliseconds.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Finds the first bubble with that pitch and fails the test if none has it.
     */
    private Bubble bubble(String pitch) {
        for (Bubble b : Home.spread()) {
            if (pitch.equals(b.getPitch())) {
                return b;
            }
        }
        throw new AssertionError("no bubble " + pitch);
    }

    /**
     * Down and up at the same pixel with no move in between, so it counts as a tap, not a drag.
     */
    private void tap(Bubble b) {
        Home.touch(home.bubblesView, MotionEvent.ACTION_DOWN, home.pixel(b));
        Home.touch(home.bubblesView, MotionEvent.ACTION_UP, home.pixel(b));
    }

    @Test
    public void touchPlaysThePitchFromTheMiddleCSample() throws Exception {
        tap(bubble("E"));

        List<ShadowSoundPool.Playback> played = home.soundPool().getPathPlaybacks(AssetSoundPool.asset("sounds/middleC/grand-piano-c.wav"));
        assertEquals(1, played.size());
        // E is 4 semitones above C, so the middle C sample plays at 2^(4/12), about 1.26, the same
        // as Instrument.getRate("E", 0).
        assertEquals(Math.pow(2, 4 / 12.0), played.get(0).rate, 1e-4);
    }

    @Test
    public void drumKitPlaysThePitchSampleAndDropsNotesItLacks() throws Exception {
        // The piano's sound id is read before switching, so we can check that it is unloaded
        // afterwards.
        int piano = ReflectionHelpers.<List<Bubble>>getField(home.bubblesView, "mSelectedInstrumentBubbles").get(0).getSoundPoolId();
        home.bubblesView.updateSelectedInstrument(Home.instrument("drums", "drum kit"));
        assertEquals(3, Home.bubbles().size());
        assertTrue(home.soundPool().unloaded.contains(piano));

        tap(bubble("D"));

        // The kit's keys follow defaultPitches: C kick, C# snare, D hi-hat (stored as .caf).
        List<ShadowSoundPool.Playback> played = home.soundPool().getPathPlaybacks(AssetSoundPool.asset("sounds/hi-hat.wav"));
        assertEquals(1, played.size());
        // A drum sample plays at rate 1, unlike a pitched instrument.
        assertEquals(1f, played.get(0).rate, 0);
        assertFalse(home.soundPool().wasPathPlayed(AssetSoundPool.asset("sounds/kick.wav")));
    }

    @Test
    public void holdInstrumentFadesOutASecondAfterTheTouch() {
        home.bubblesView.updateSelectedInstrument(Home.instrument("keys", "organ"));
        Bubble b = bubble("G");
        tap(b);
        idle(900);
        // At 900 ms no volume has been set yet; the fade has not started.
        assertNull(home.soundPool().volumes.get(b.getStreamId()));

        idle(150);
        float fading = home.soundPool().volumes.get(b.getStreamId());
        // At 1050 ms the stream is between silent and full volume.
        assertTrue(fading > 0 && fading < 1);
        idle(500);
        // By 1550 ms the stream is silent.
        assertEquals(0f, home.soundPool().volumes.get(b.getStreamId()), 0);
    }

    @Test
    public void pianoDoesNotFade() {
        tap(bubble("G"));
        idle(2000);
        // No stream ever got a volume call, so nothing faded.
        assertTrue(home.soundPool().volumes.isEmpty());
    }

    @Test
    public void secondTouchUnselectsTheBubble() {
        Bubble b = bubble("C");
        tap(b);
        assertSame(b, ReflectionHelpers.getField(home.bubblesView, "mSelectedBubble"));
        tap(b);
        assertNull(ReflectionHelpers.getField(home.bubblesView, "mSelectedBubble"));
    }

    @Test
    public void dragOverTheNoteEditorTakesTheCellsNoteAndFliesOnWhenReleased() throws Exception {
        View noteSelection = home.activity.findViewById(R.id.noteSelectionView);
        BubblesView view = home.bubblesView;
        Bubble b = bubble("C");
        float[] at = home.pixel(b);
        Home.touch(view, MotionEvent.ACTION_DOWN, at);
        // Moving 30 px starts a drag: the editor shows and the bubble leaves the physics
        // simulation.
        Home.touch(view, MotionEvent.ACTION_MOVE, new float[]{at[0] + 30, at[1] + 30});
        assertEquals(View.VISIBLE, noteSelection.getVisibility());
        assertFalse(b.isActive());
        idle(400);
        home.frame();
        // The editor's cell 4 (second column, second row) is the fifth key, E.
        float[] cell = {view.getWidth() / 2f, view.getHeight() * 1.5f / 5};
        Home.touch(view, MotionEvent.ACTION_MOVE, cell);
        assertEquals("E", b.getPitch());
        List<ShadowSoundPool.Playback> played = home.soundPool().getPathPlaybacks(AssetSoundPool.asset("sounds/middleC/grand-piano-c.wav"));
        // The second playback is the one made when the bubble entered the cell, at E's rate.
        assertEquals(2, played.size());
        assertEquals(Math.pow(2, 4 / 12.0), played.get(1).rate, 1e-4);

        Home.touch(view, MotionEvent.ACTION_UP, cell);
        assertEquals(View.GONE, noteSelection.getVisibility());
        assertTrue(b.isActive());
        // A released bubble is back in the simulation and moving.
        assertNotEquals(0, b.getLinearVelocity().getMagnitude(), 1e-9);
    }

    @Test
    public void bubbleThatLeftTheScreenIsRemoved() {
        Bubble b = bubble("A");
        // Moving the bubble 50 world units down puts it off the screen; after one frame and 600 ms
        // it is gone.
        b.translate(0, 50);
        home.frame();
        idle(600);
        assertFalse(Home.bubbles().contains(b));
        assertEquals(7, Home.bubbles().size());
    }

    /**
     * One finger rests on the bubble at (0, 3), the other moves below it from one span to another.
     */
    private void pinch(float fromSpan, float toSpan) {
        float[] at = home.pixel(bubble("D"));
        // Two pointers, with ids 0 and 1.
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = at[0];
        coords[0].y = at[1];
        coords[1].x = at[0];
        // Down, second finger down, four moves, second finger up, up.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // The second finger moves in four equal steps during the moves: for 200 to 290 its
            // offsets are 200, 200, 222.5, 245, 267.5, 290, 290, 290.
            coords[1].y = at[1] + fromSpan + (toSpan - fromSpan) * Math.min(Math.max(i - 1, 0), 4) / 4;
            // Only the first and last events carry a single pointer.
            int pointers = i == 0 || i == actions.length - 1 ? 1 : 2;
            // Events are spaced 20 ms apart.
            MotionEvent event = MotionEvent.obtain(0, i * 20L, actions[i], pointers, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
            home.bubblesView.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void pinchOutScattersTheBubbles() {
        pinch(200, 290);
        for (Bubble b : Home.bubbles()) {
            // Each bubble's velocity is 100 times its centre shifted by 0.1 on each axis.
            assertEquals((b.getWorldCenter().x + 0.1) * 100, b.getLinearVelocity().x, 1e-6);
            assertEquals((b.getWorldCenter().y + 0.1) * 100, b.getLinearVelocity().y, 1e-6);
        }
    }

    @Test
    public void pinchInBringsBackTheDefaultScheme() {
        home.bubblesView.setScheme(BubblesView.getCurrentScheme());
        // The change of pitch makes the current scheme differ from the default before the pinch.
        Home.bubbles().get(0).setPitch("F#");
        pinch(290, 200);
        assertEquals(Arrays.asList("C4", "D4", "E4", "F4", "G4", "A4", "B4", "C5"), BubblesView.getCurrentScheme().getPitches());
    }
}
