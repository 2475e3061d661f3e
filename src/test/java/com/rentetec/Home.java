package com.rentetec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.rentetec.models.Bubble;
import com.rentetec.models.Instrument;
import com.rentetec.rentetec.DatabaseInterface;
import com.rentetec.views.BubblesView;

import butterknife.internal.DebouncingOnClickListener;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen as a user sees it: its bubbles, where they are on the screen, touches on it.
 */
public class Home {
    public final Activity activity;
    public final BubblesView bubblesView;

    public Home() throws Exception {
        // Butter Knife's click debouncing is static: a click of an earlier test may still hold it.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        activity = Start.launch();
        bubblesView = activity.findViewById(R.id.bubblesView);
    }

    public static List<Bubble> bubbles() {
        List<Bubble> bubbles = new ArrayList<>();
        for (Body body : ReflectionHelpers.<World>getStaticField(BubblesView.class, "mBubblesSpace").getBodies()) {
            bubbles.add((Bubble) body);
        }
        return bubbles;
    }

    /**
     * The shipped database's instrument of that category and name.
     */
    public static Instrument instrument(String category, String name) {
        for (Instrument i : new DatabaseInterface(RuntimeEnvironment.getApplication()).getInstrumentsForCategory(category)) {
            if (i.getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no instrument " + name);
    }

    public AssetSoundPool soundPool() {
        return Shadow.extract(ReflectionHelpers.getField(bubblesView, "mSoundPool"));
    }

    /**
     * Puts the bubbles still, in rows of three, 2.5 world units apart, so that each can be touched.
     */
    public static List<Bubble> spread() {
        List<Bubble> bubbles = bubbles();
        for (int i = 0; i < bubbles.size(); i++) {
            Bubble b = bubbles.get(i);
            b.translateToOrigin();
            b.translate(2.5 * (i % 3 - 1), 3 - 2.5 * (i / 3));
            b.setLinearVelocity(0, 0);
        }
        return bubbles;
    }

    /**
     * Where a bubble is drawn on the bubbles view.
     */
    public static float[] pixel(BubblesView view, Bubble b) {
        int scale = ReflectionHelpers.getField(view, "mScalingSize");
        int xT = ReflectionHelpers.getField(view, "xTransformation");
        int yT = ReflectionHelpers.getField(view, "yTransformation");
        return new float[]{(float) (b.getWorldCenter().x * scale + xT), (float) (-b.getWorldCenter().y * scale + yT)};
    }

    public float[] pixel(Bubble b) {
        return pixel(bubblesView, b);
    }

    /**
     * Draws one frame of the bubbles view, as the screen does: it also steps the world.
     */
    public void frame() {
        Bitmap screen = Bitmap.createBitmap(bubblesView.getWidth(), bubblesView.getHeight(), Bitmap.Config.ARGB_8888);
        bubblesView.draw(new Canvas(screen));
    }

    public static void touch(View view, int action, float[] at) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
