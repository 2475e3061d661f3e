/*
 * Places HomeLayout, and then a RecyclerView driven by BubblesAdapter, in a bare Robolectric
 * Activity. Native graphics mode gives the views real sizes and lets them draw real pixels. The
 * first test checks where the bottom bar sits, fires a long press with a held touch on a bubble,
 * and flips the mode switch twice. The second draws one bubble view into a bitmap and reads the
 * colour near its top edge.
 */
package com.rentetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Switch;

import com.rentetec.models.Bubble;
import com.rentetec.models.Instrument;
import com.rentetec.models.Scheme;
import com.rentetec.rentetec.DatabaseInterface;
import com.rentetec.rentetec.HomeLayout;
import com.rentetec.rentetec.RentetecColor;
import com.rentetec.views.BottomBar;
import com.rentetec.views.BubbleView;
import com.rentetec.views.BubblesView;
import com.rentetec.views.adapters.BubblesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * HomeLayout with its bottom bar, and BubblesAdapter's bubble views.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeLayoutTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A plain Activity with no layout of its own; each test sets its content view.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Gives a scheme only its pitches and the default colours, with no name, category or
     * instrument.
     */
    private static Scheme scheme(String... pitches) {
        Scheme scheme = new Scheme();
        scheme.setPitches(new ArrayList<>(Arrays.asList(pitches)));
        scheme.setColors(RentetecColor.getDefaultColors());
        return scheme;
    }

    @Test
    public void modeSwitchClearsTheBubblesAndLongPressReachesTheListener() {
        HomeLayout layout = new HomeLayout(activity, null);
        activity.setContentView(layout);
        Instrument piano = new DatabaseInterface(activity).getInstrumentsForCategory("keys").get(0);
        layout.setInstrument(piano);
        layout.setScheme(scheme("C4", "E4"));
        // A one-element array lets the lambda record the bubble, since a captured local variable
        // cannot be reassigned.
        Bubble[] pressed = new Bubble[1];
        layout.setEventListener(bubble -> pressed[0] = bubble);
        // Lets layout run, so the views have sizes and the bubbles exist before they are measured
        // and touched.
        ShadowLooper.idleMainLooper();

        // The bubbles view is the layout's first child and the bottom bar its second.
        BubblesView bubblesView = (BubblesView) layout.getChildAt(0);
        BottomBar bar = (BottomBar) layout.getChildAt(1);
        // The bar spans the full width, ends at the layout's bottom and takes less than half its
        // height.
        assertEquals(layout.getWidth(), bar.getWidth());
        assertEquals(layout.getHeight(), bar.getBottom());
        assertTrue(bar.getHeight() < layout.getHeight() / 2);
        // The bubbles are held still at known spots so that the pixel touched lands on bubble e.
        Home.spread();
        Bubble e = Home.bubbles().get(1);
        // A down with no up, followed by a clock advance of the long-press timeout plus a 200 ms
        // margin, is what lets the long press fire and reach the listener.
        Home.touch(bubblesView, MotionEvent.ACTION_DOWN, Home.pixel(bubblesView, e));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        assertSame(e, pressed[0]);

        Switch mode = (Switch) bar.getChildAt(0);
        // The first click of the mode switch clears the current scheme to null, and the second
        // click puts the bubbles view into selection mode.
        mode.performClick();
        assertNull(BubblesView.getCurrentScheme());
        mode.performClick();
        assertTrue(ReflectionHelpers.<Boolean>getField(bubblesView, "mInSelectionMode"));
    }

    @Test
    public void bubblesAdapterShowsABubbleViewForEachBubble() {
        Bubble red = new Bubble(activity);
        red.setColor(new RentetecColor(255, 0, 0));
        red.setPitch("C");
        Bubble blue = new Bubble(activity);
        blue.setColor(new RentetecColor(0, 0, 255));
        blue.setPitch("G");
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Each bubble has a colour and a pitch set, and the adapter gets them in this order, red
        // then blue.
        list.setAdapter(new BubblesAdapter(activity, Arrays.asList(red, blue)));
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ShadowLooper.idleMainLooper();

        assertEquals(2, list.getChildCount());
        BubbleView second = (BubbleView) list.getChildAt(1);
        Bitmap bitmap = Bitmap.createBitmap(second.getWidth(), second.getHeight(), Bitmap.Config.ARGB_8888);
        second.draw(new Canvas(bitmap));
        // Samples the pixel 2 px below the top at the horizontal middle of the blue bubble's view.
        int edge = bitmap.getPixel(second.getWidth() / 2, 2);
        // In an ARGB int, bits 16 to 23 hold red and bits 8 to 15 hold green, so the mask checks
        // that both are zero while alpha is ignored; the low byte above 200 means the pixel is
        // strongly blue.
        assertEquals(0, edge & 0xFFFF00);
        assertTrue((edge & 0xFF) > 200);
    }
}
