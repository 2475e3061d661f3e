/*
 * Opens the sound picker with a long press on a bubble, then checks its three lists, switches to
 * another category, previews a sound and stores it on the bubble. The media player shadow records
 * every source it is given, so the test can check which previews played. The main looper is idled
 * after each step that changes the lists so that their rows exist before they are read.
 */
package com.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentetec.models.Bubble;
import com.rentetec.rentetec.BubbleOptionsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A long press on a bubble opens the sound picker; Set sound stores the chosen sound.
 */
@RunWith(RobolectricTestRunner.class)
public class BubbleOptionsTest {

    /**
     * Only child views that contain R.id.textView add a label, so other rows are skipped.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.textView) != null) {
                labels.add(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString());
            }
        }
        return labels;
    }

    private static DataSource preview(int raw) {
        // The raw resource URI form, so it compares equal to the sources the picker gives the
        // media player.
        return DataSource.toDataSource("android.resource://com.rentetec/" + raw);
    }

    @Test
    public void longPressOpensThePickerAndSetSoundStoresTheChoice() throws Exception {
        List<DataSource> previews = new ArrayList<>();
        // Records each source in order and reports a 250 ms sound with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            previews.add(source);
            return new ShadowMediaPlayer.MediaInfo(250, 0);
        });
        Home home = new Home();
        ViewGroup mainLayout = home.activity.findViewById(R.id.mainLayout);
        Bubble bubble = Home.spread().get(2);
        Home.touch(home.bubblesView, MotionEvent.ACTION_DOWN, home.pixel(bubble));
        // Idling just past the long press timeout lets the press fire while the finger is still
        // down.
        shadowOf(home.activity.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));

        // The picker is taken to be the last child added to the main layout.
        BubbleOptionsView picker = (BubbleOptionsView) mainLayout.getChildAt(mainLayout.getChildCount() - 1);
        // Lets the lists lay out their rows before they are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, BubbleOptionsView.lv1.getChildCount());
        assertEquals(2, BubbleOptionsView.lv2.getChildCount());
        // The third list starts on the piano sounds, one label per row.
        assertEquals(List.of("piano c", "piano g"), labels(BubbleOptionsView.lv3));

        // Clicking the image of the second row in the second list switches the third list to the
        // organ sounds.
        BubbleOptionsView.lv2.getChildAt(1).findViewById(R.id.imageView1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("organ c", "organ g"), labels(BubbleOptionsView.lv3));
        BubbleOptionsView.lv3.getChildAt(1).findViewById(R.id.textView).performClick();
        // The player has been given exactly these two sources in this order, and no piano source.
        assertEquals(List.of(preview(R.raw.organ_c), preview(R.raw.organ_g)), previews);

        picker.findViewById(R.id.set_sound_button).performClick();
        // The stored name uses the resource's underscore form, not the label shown in the list.
        assertEquals("organ_g", bubble.getSound().getName());
        // Setting the sound also closes the picker.
        assertFalse(picker.isAttachedToWindow());
    }
}
