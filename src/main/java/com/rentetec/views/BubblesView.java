/*
 * Simulates coloured bubbles as dyn4j bodies in a gravity-free World, draws them, plays their
 * sounds through a SoundPool, and reacts both to touches and to taps reported by the
 * BluetoothManager. onDraw drives the loop: it draws every bubble, pulls each one toward a rest
 * point with a spring-like force, queues the next frame, and steps the world by one frame's time.
 * Touch positions become world units through bubbleCoordinatesFromPixels, which uses the scale and
 * origin that onSizeChanged sets, so onSizeChanged must run before touches are handled. Dragging a
 * bubble fades in a note-editor grid whose cells reassign its pitch and sound from
 * mSelectedInstrumentBubbles, and updateSelectedInstrument rebuilds that list. The world and the
 * selected instrument are static, so every instance and the static getCurrentScheme share them.
 */
package com.rentetec.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.rentetec.R;
import com.rentetec.controllers.BubblesController;
import com.rentetec.models.Bubble;
import com.rentetec.models.Cluster;
import com.rentetec.models.Instrument;
import com.rentetec.models.Ring;
import com.rentetec.models.Scheme;
import com.rentetec.models.Song;
import com.rentetec.rentetec.BluetoothManager;
import com.rentetec.rentetec.RentetecColor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;

/**
 * The BluetoothManager built in the constructor reports to this view as its listener: taps go to
 * tapReceived, and battery events are passed on to mBluetoothListener.
 */
public class BubblesView extends View implements BluetoothManager.BluetoothListener {

    private static final String TAG = BubblesView.class.getSimpleName();

    /**
     * Caps how many SoundPool streams play at once, and also sets how many note-editor cells
     * drawNoteEditorBubbles reads from the 12-entry mNotesRects.
     */
    private static final int MAX_STREAMS = 12;
    /**
     * Fill opacity for bubbles, 204 of 255, or about 80%.
     */
    private static final int BUBBLE_ALPHA = 204;
    /**
     * End value of the overlay fade-in; checkForNoteUpdate only changes notes once the overlay
     * alpha has reached it, that is after the 100 ms delay plus the 250 ms animation.
     */
    private static final int NOTE_EDITOR_BG_ALPHA = 216;
    private static final int TAP_INTENSITY_NO_TAP = 0;
    private static final int TAP_INTENSITY_SOFT = 1;
    /**
     * The only intensity that tapReceived compares against: it plays, adds or recolours a bubble,
     * and any other intensity is treated as the release of a held note.
     */
    private static final int TAP_INTENSITY_NORMAL = 2;
    /**
     * Bubble octaves are stored relative to this, so "C5" is stored as octave 1 and fullPitch adds
     * it back.
     */
    private static final int MIDDLE_C_OCTAVE = 4;
    /**
     * Static, and read by getCurrentScheme, addBubble, loadSound and playSound; several of these
     * paths assume an instrument has been set through updateSelectedInstrument or a scheme.
     */
    private static Instrument mSelectedInstrument;
    /**
     * Static, and replaced by the constructor and by clearBubbles, so a new instance or a clear
     * changes the bodies that every other reader sees.
     */
    private static World mBubblesSpace;
    /**
     * Gives a 25 ms redraw interval (1000 / 40) and a 0.025 s world step in onDraw.
     */
    private static final int FRAME_RATE = 40;
    private static final long FADE_OUT_DURATION = 250;
    /**
     * Delay between volume steps in fadeOutStreamID; with dVolume 0.07, a stream at volume 1.0
     * reaches zero on its 15th step, about 350 ms after the first.
     */
    private static final long FADE_OUT_INTERVAL = 25;
    private NoteEditorListener mNoteEditorListener;
    private Song mSelectedSong;
    private BluetoothManager.BluetoothListener mBluetoothListener;
    private boolean mInMIDIMode;

    /**
     * Receives the bubble found under a long press; see showOptionsOnBubble.
     */
    public interface ShowBubbleOptionsInterface {
        void showOptionsEvent(Bubble b);
    }

    /**
     * Spring strength: onDraw applies a force of 50 per world unit of offset from the rest point
     * (0, -1).
     */
    private final int restoringForceCoefficient = 50;
    /**
     * Linear damping given to every bubble, so thrown bubbles slow down instead of drifting
     * forever.
     */
    private final double velocityDamper = 5.0;
    /**
     * The pixel position and time of the last accepted move, with -1 meaning none; the checks
     * compare against 0, so a real coordinate of exactly 0 also counts as unset.
     */
    private float lastX = -1;
    private float lastY = -1;
    /**
     * The pixel position of the touch-down, used by handleActionMove as the centre of the drag
     * dead zone.
     */
    private float startX = -1;
    private float startY = -1;
    private  long lastTime = -1;
    /**
     * The latest touch in pixels, kept for the long-click listener because a long click gives no
     * coordinates.
     */
    private float xOfCurrentTouch = -1;
    private float yOfCurrentTouch = -1;
    /**
     * Set when a touch-down hits the ghost target or by startAddingBubbles; while it is set, the
     * next normal tap adds a bubble in the tapped colour. ACTION_UP clears it.
     */
    private boolean mAddingBubbles;

    public void startScan() {
        // The manager is always created in the constructor, so this call reaches it in practice.
        if (mBluetoothManager != null)
        {
            mBluetoothManager.startScan();
        }
    }

    public void stopScan() {
        if (mBluetoothManager != null)
        {
            mBluetoothManager.stopScan();
        }
    }

    /**
     * Receives the dragged bubble's position in world units, on each accepted move and once on
     * release.
     */
    public interface NoteEditorListener {

        void onNoteMoved(Bubble bubble, double x, double y);
        void onEditNoteFinished(Bubble bubble, double x, double y);
    }

    /**
     * Starts true. In selection mode a tap plays the nearest bubble at any distance and a touch
     * selects a bubble; turning it off clears all bubbles and only matches taps within 0.14.
     */
    private boolean mInSelectionMode = true;
    /**
     * Raises the alpha of the three note-editor paints from 0 to NOTE_EDITOR_BG_ALPHA; moveBubble
     * cancels it and zeroes them on release.
     */
    private ValueAnimator mAlphaAnimator;
    /**
     * Outline bitmap drawn as the target for adding bubbles; mGhostBubbleDestRect is only set in
     * onSizeChanged, so it is null before the first layout.
     */
    private Bitmap mGhostBubbleBitmap;
    private Rect mGhostBubbleSrcRect;
    private Rect mGhostBubbleDestRect;
    /**
     * Toggled by touches in selection mode; the next normal tap recolours this bubble and clears
     * it, and drawBubble flickers it in random colours while it is set.
     */
    private Bubble mSelectedBubble = null;
    private Paint mTextPaint = new Paint();
    private Paint mBackgroundPaint = new Paint();
    private Paint mColorPaint = new Paint();
    private Paint mNoteEditorBackgroundPaint = new Paint();
    private Paint mNoteEditorBubblesPaint = new Paint();
    private Paint mNoteEditorTextPaint = new Paint();
    private Paint mGhostBubblePaint = new Paint();
    /**
     * One matrix reused for every bitmap draw; each use resets it with setScale before
     * translating.
     */
    private Matrix mBitmapMatrix = new Matrix();
    /**
     * Stream of the most recent play, where 0 means nothing has played or play failed; tapReceived
     * only handles releases when this is non-zero.
     */
    private int lastPlayedStreamId;
    private int mLatestEditingSoundPlayed;

    /**
     * The local origin passed to getWorldPoint to read a body's position, and the centre of mass
     * in addBubble; it is shared, so it must stay at zero.
     */
    private Vector2 mZeroVector = new Vector2();
    private ScaleGestureDetector mScaleDetector;
    /**
     * Pixels per world unit, which is also a bubble's drawn radius because its circle fixture has
     * radius 1; set to width / 8.4 in onSizeChanged.
     */
    private int mScalingSize;
    private int mWidth, mHeight;
    /**
     * The bubble being dragged or just added. While it is set, physics is off for it, onDraw draws
     * it above the overlay, and drawBubble stops the selection flicker.
     */
    private Bubble mEditingBubble;
    /**
     * Makes onDraw skip the frame while bubbles or instrument sounds are being swapped.
     */
    private boolean mUpdatingInstrument;
    /**
     * Pixel position of the world origin; world y runs upward, so pixel y is yTransformation minus
     * y times mScalingSize.
     */
    private int xTransformation, yTransformation;
    /**
     * Template bubbles, one per available note of the current instrument, never added to the
     * world. They are the source of sound ids, and their order fixes which editor cell holds which
     * note.
     */
    private ArrayList<Bubble> mSelectedInstrumentBubbles = new ArrayList<>();
    /**
     * Current volume of each stream being faded; the key is present only while its fade runs,
     * which stops a stream from being faded twice at once.
     */
    private HashMap<Integer, Float> mVolumes = new HashMap<>();
    /**
     * Holds the delayed fade for hold instruments; each touch on a bubble clears it first, so only
     * the latest touch's fade is pending.
     */
    private Handler mStopPlayingHandler = new Handler();
    private float dVolume = 0.07f;
    private HashSet<Integer> mFadingStreams = new HashSet<>();

    private Handler mHandler;
    private BluetoothManager mBluetoothManager;
    private float mEditingBubbleX;
    private float mEditingBubbleY;
    private long mLastMoveTimestamp;

    /**
     * A single instance so it can be posted again and again; onDraw reposts it to keep the frame
     * loop running.
     */
    private Runnable invalidateRunnable = () -> invalidate();
    private SoundPool mSoundPool;
    private Context mContext;
    /**
     * Silenced on the next touch-down so the newly touched sound is heard alone.
     */
    private Bubble mLastClickedBubble;
    private ShowBubbleOptionsInterface showBubbleOptionEventListener;

    /**
     * The editor paints start at alpha 0 so the overlay stays invisible until mAlphaAnimator
     * raises them.
     */
    private void initPaints() {

        mBackgroundPaint.setColor(Color.WHITE);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setFilterBitmap(true);

        mColorPaint.setAntiAlias(true);

        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setFilterBitmap(true);
        mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        mNoteEditorTextPaint.setTextAlign(Paint.Align.CENTER);
        mNoteEditorTextPaint.setColor(Color.WHITE);
        mNoteEditorTextPaint.setAntiAlias(true);
        mNoteEditorTextPaint.setFilterBitmap(true);
        mNoteEditorTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mNoteEditorTextPaint.setAlpha(0);

        mNoteEditorBackgroundPaint.setColor(Color.BLACK);
        mNoteEditorBackgroundPaint.setAlpha(0);

        mNoteEditorBubblesPaint.setStyle(Paint.Style.STROKE);
        mNoteEditorBubblesPaint.setColor(Color.WHITE);
        mNoteEditorBubblesPaint.setStrokeWidth(5);
        // The SRC_IN white filter makes bitmaps drawn with this paint appear as white silhouettes
        // in the editor grid.
        mNoteEditorBubblesPaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));
        mNoteEditorBubblesPaint.setAlpha(0);

        mGhostBubblePaint.setFilterBitmap(true);
        mGhostBubblePaint.setAntiAlias(true);
    }

    private void initSoundPool() {

        // SoundPool.Builder needs API 21; older devices use the constructor, and both allow
        // MAX_STREAMS streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(MAX_STREAMS)
                    .build();

        } else {

            mSoundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public void setNoteEditorListener(NoteEditorListener noteEditorListener) {

        mNoteEditorListener = noteEditorListener;
    }

    public BubblesView(Context context, AttributeSet attrs) {

        // Paints and the sound pool are set up before anything can draw or play.
        super(context, attrs);
        mContext = context;

        initPaints();
        initSoundPool();

        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Assigns the static world. With zero gravity, the only steady force on a bubble is the
        // restoring force from onDraw.
        mBubblesSpace = new World();
        mBubblesSpace.setGravity(new Vector2(0.0,0.0));
        mHandler = new Handler();

        mBluetoothManager = new BluetoothManager(getContext(), this);

        // Fades the overlay in over 250 ms after a 100 ms delay, writing the same alpha into the
        // background, outline and text paints.
        mAlphaAnimator = ValueAnimator.ofInt(0, NOTE_EDITOR_BG_ALPHA);
        mAlphaAnimator.setStartDelay(100);
        mAlphaAnimator.setDuration(250);
        mAlphaAnimator.addUpdateListener(valueAnimator -> {

            int alpha = ((int) valueAnimator.getAnimatedValue());
            mNoteEditorBackgroundPaint.setAlpha(alpha);
            mNoteEditorBubblesPaint.setAlpha(alpha);
            mNoteEditorTextPaint.setAlpha(alpha);
        });

        setHapticFeedbackEnabled(false);

        // Converts the pixel position recorded by onTouchEvent into world units and asks for the
        // bubble's options; returning true marks the long click as handled.
        setOnLongClickListener(v -> {

            showOptionsOnBubble((float) bubbleCoordinatesFromPixels(xOfCurrentTouch, true), (float) bubbleCoordinatesFromPixels(yOfCurrentTouch, false));
            return true;
        });

        mGhostBubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.circular_outline_black);
        // The source rect covers the whole bitmap, so drawBitmap scales all of it into the
        // destination rect.
        mGhostBubbleSrcRect = new Rect(0, 0, mGhostBubbleBitmap.getWidth(), mGhostBubbleBitmap.getHeight());
    }

    public void setBluetoothListener(BluetoothManager.BluetoothListener bluetoothListener) {
        mBluetoothListener = bluetoothListener;
    }


    @Override
    public void tapReceived(RentetecColor c, int tapIntensity, Ring ring) {

        // Checked in this order: adding mode first, then recolouring the selected bubble, and
        // otherwise matching the tapped colour to the nearest bubble's cluster.
        if (tapIntensity == TAP_INTENSITY_NORMAL) {

            Log.i(TAG, "Tap received! Color: RGB" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue());

            if (mAddingBubbles) {

                addNewBubble(c);
            }
            else if (mSelectedBubble != null) {
                // The selected bubble takes the tapped colour and is deselected, so the next tap
                // goes back to playing notes.
                mSelectedBubble.setColor(c);
                mSelectedBubble = null;

            } else {

                // The colour becomes a point, and getClosestBubble picks the bubble whose cluster
                // is nearest to it.
                com.rentetec.models.Point inputPoint = Cluster.convertrgbtoxyz(c);
                Bubble closestBubble = getClosestBubble(inputPoint);

                // In selection mode the nearest bubble always plays; its cluster only gets the
                // point when it has none yet and the tap is within 0.05, which seeds the cluster
                // once.
                if (mInSelectionMode) {

                    if (closestBubble != null) {

                        playSound(closestBubble, 1f);
                        closestBubble.setFramesToShowClicked(2);
                        if (closestBubble.getCluster().distance(inputPoint) < 0.05 &&
                                closestBubble.getCluster().getPoints().size() == 0) {

                            closestBubble.getCluster().getPoints().add(inputPoint);
                            closestBubble.getCluster().updatemean();

                        }
                    }
                } else if (closestBubble != null &&
                        closestBubble.getCluster().distance(inputPoint) < 0.14) {

                    // Outside selection mode the nearest bubble must be within 0.14 to play, and
                    // an empty cluster is seeded with the point whatever its distance inside that
                    // range.
                    playSound(closestBubble, 1f);
                    if (closestBubble.getCluster().getPoints().size() == 0) {

                        closestBubble.getCluster().getPoints().add(inputPoint);
                        closestBubble.getCluster().updatemean();
                    }

                }
            }
        } else if (mSelectedInstrument.isCanHold() && lastPlayedStreamId != 0) {

            com.rentetec.models.Point inputPoint = Cluster.convertrgbtoxyz(c);
            Bubble closestBubble = getClosestBubble(inputPoint);

            if (closestBubble != null) {

                // Posted to the handler so the fade starts on the handler's thread, where
                // fadeOutStreamID creates its own stepping Handler.
                mHandler.post(() -> fadeOutStreamID(closestBubble.getVolume(), closestBubble.getStreamId()));
            }

        }
    }



    @Override
    public void batteryLevelChanged(Ring ring) {


        if (ring.getBattery().isLow()) {

        }

        // mBluetoothListener must be set through setBluetoothListener before any battery event
        // arrives.
        mBluetoothListener.batteryLevelChanged(ring);


    }

    /**
     * A linear scan that skips bodies without a cluster; the first clustered body seeds the search
     * and a strict less-than keeps the earlier body on ties. Returns null when the world is empty
     * or no body has a cluster.
     */
    private Bubble getClosestBubble(com.rentetec.models.Point inputPoint) {

        List<Body> bubbles = mBubblesSpace.getBodies();

        Bubble closestBubble = null;

        for (Body b : bubbles) {

            Bubble bubble = (Bubble) b;

            if (bubble.getCluster() != null) {

                if (closestBubble == null) {
                    closestBubble = bubble;
                }

                if (bubble.getCluster().distance(inputPoint) < closestBubble.getCluster().distance(inputPoint)) {

                    closestBubble = bubble;
                }
            }
        }

        return closestBubble;
    }

    /**
     * Adds a pitchless bubble of the tapped colour on the ghost target and fades in the editor.
     * moveBubble removes it on release unless checkForNoteUpdate gave it a pitch.
     */
    private void addNewBubble(RentetecColor mColor) {

        //Only add a bubble if we are not editing one.

        if (mEditingBubble == null) {

            mContext.getResources().getStringArray(R.array.defaultPitches);

            boolean canAddSoundFile = true;
            boolean canAddPitchedNote = true;

            if (canAddSoundFile || canAddPitchedNote) {

                // Blocks drawing while the new bubble is half set up.
                mUpdatingInstrument = true;
                mEditingBubble = addBubble(mColor,null, null);
                mEditingBubble.setActive(false);
                mHandler.post(() -> {

                    if (!mAlphaAnimator.isRunning()) {
                        mAlphaAnimator.start();
                    }
                });

                if (mEditingBubble == null) {
                    return;
                }

                Transform t = new Transform();

                // The ghost target's pixel centre becomes world units so the new bubble appears on
                // the target; this needs onSizeChanged to have run.
                double toX = bubbleCoordinatesFromPixels(mGhostBubbleDestRect.centerX(), true);
                double toY = bubbleCoordinatesFromPixels(mGhostBubbleDestRect.centerY(), false);

                t.setTranslationX(toX);
                t.setTranslationY(toY);

                mEditingBubble.setTransform(t);
                mEditingBubble.setActive(false);

                mUpdatingInstrument = false;
            }

            // Posted so a redraw happens even when this runs from a Bluetooth callback.
            mHandler.post(invalidateRunnable);
        }
    }

    @Override
    public void stateChanged(boolean isConnected) {

    }

    public void startAddingBubbles() {
        mAddingBubbles = true;
    }

    public void stopAddingBubbles() {
        mAddingBubbles = false;
    }

    public void removeRing(Ring ring) {
        mBluetoothManager.removeRing(ring);
    }

    /**
     * super.onTouchEvent runs first so the long-press timer sees every event, and the scale
     * detector needs every event to track two-finger gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        xOfCurrentTouch = event.getX();
        yOfCurrentTouch = event.getY();

        // The view's own handling detects the long press that opens a bubble's options.
        super.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);

        if(event.getAction() == MotionEvent.ACTION_MOVE) {

            handleActionMove(event);

        } else if (event.getAction() == MotionEvent.ACTION_UP){

            handleActionUp(event);

        } else if(event.getAction() == MotionEvent.ACTION_DOWN) {

            // Only ACTION_DOWN reports the event as consumed. Returning false there, for a touch
            // that misses both the bubbles and the ghost target, means Android sends no further
            // events of that gesture to this view.
            return handleActionDown(event);
        }

        return false;
    }

    /**
     * Releases the dragged bubble at the finger position, then resets all drag tracking and leaves
     * adding mode. Without an accepted move, the start equals the current point and the timestamp
     * is now.
     */
    private void handleActionUp(MotionEvent event) {

        float currentX = event.getX();
        float currentY = event.getY();

        float startingX = currentX;
        float startingY = currentY;
        long startingTime = System.currentTimeMillis();

        if (lastX > 0) {
            startingX = lastX;
        }
        if (lastY > 0) {
            startingY = lastY;
        }
        if (lastTime > 0) {
            startingTime = lastTime;
        }

        double deltaTime = ((System.currentTimeMillis() - startingTime) / 1000.0);

        // A zero interval happens when both readings fall in the same millisecond; MAX_VALUE turns
        // any velocity computed from it into almost zero instead of infinity.
        if (deltaTime <= 0) {

            //Trying to avoid a division by zero.
            deltaTime = Double.MAX_VALUE;
        }

        // Positions go to moveBubble in world units, not pixels.
        moveBubble(bubbleCoordinatesFromPixels(startingX, true),
                bubbleCoordinatesFromPixels(startingY, false),
                bubbleCoordinatesFromPixels(currentX, true),
                bubbleCoordinatesFromPixels(currentY, false),
                deltaTime, true);

        lastX = -1;
        lastY = -1;
        startX = -1;
        startY = -1;
        lastTime = -1;
        mEditingBubble = null;
        mGhostBubblePaint.setAlpha(255);
        mAddingBubbles = false;
    }

    /**
     * Drags only begin once the finger leaves a dead zone around the touch-down point, so small
     * jitter during a tap does not move a bubble. Velocity is measured from the last accepted
     * move.
     */
    private void handleActionMove(MotionEvent event) {

        mLastMoveTimestamp = System.currentTimeMillis();
        float currentX = event.getX();
        float currentY = event.getY();

        float startingX = currentX;
        float startingY = currentY;
        long startingTime = System.currentTimeMillis();

        if (lastX > 0) {
            startingX = lastX;
        }
        if (lastY > 0) {
            startingY = lastY;
        }
        if (lastTime > 0) {
            startingTime = lastTime;
        }

        double deltaTime = ((System.currentTimeMillis() - startingTime) / 1000.0);

        if (deltaTime <= 0) {

            //Trying to avoid a division by zero.
            deltaTime = Double.MAX_VALUE;
        }

        // The dead zone is 0.2 radius on either axis, for example 20 px when mScalingSize is 100;
        // because startX stays fixed, every later move past it is accepted.
        if ((Math.abs(startX - currentX) > (mScalingSize * 0.2 )) ||
                (Math.abs(startY - currentY) > (mScalingSize * 0.2 ))) {

            moveBubble(bubbleCoordinatesFromPixels(startingX, true),
                    bubbleCoordinatesFromPixels(startingY, false),
                    bubbleCoordinatesFromPixels(currentX, true),
                    bubbleCoordinatesFromPixels(currentY, false),
                    deltaTime, false);

            // Only accepted moves update the reference point and time for the next velocity.
            lastX = currentX;
            lastY = currentY;
            lastTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true when the touch hits the ghost target or a bubble, so the gesture's later events
     * are delivered here.
     */
    private boolean handleActionDown(MotionEvent event) {

        boolean touched = false;
        float currentX = event.getX();
        float currentY = event.getY();

        startX = currentX;
        startY = currentY;
        lastX = currentX;
        lastY = currentY;


        // A touch on the ghost target enters adding mode and dims the target until ACTION_UP
        // restores full alpha.
        if (mGhostBubbleDestRect.contains((int) currentX, (int) currentY)) {

            mAddingBubbles = true;
            mGhostBubblePaint.setAlpha(120);
            touched = true;

        } else {

            currentX = (float) bubbleCoordinatesFromPixels(currentX, true);
            currentY = (float) bubbleCoordinatesFromPixels(currentY, false);



            if (mLastClickedBubble != null) {

                //Anterior sound needs to stop so that we can hear the new sound loud and clear.
                mSoundPool.setVolume(mLastClickedBubble.getStreamId(), 0, 0);
            }

            List<Body> bodies = mBubblesSpace.getBodies();
            Bubble bubble = null;
            // Hit test in world units: a body within distance 1, its radius, is hit, and when
            // bubbles overlap the last one in body order wins.
            for (Body b : bodies) {

                double dx = currentX - b.getWorldPoint(new Vector2(0, 0)).x;
                double dy = currentY - b.getWorldPoint(new Vector2(0, 0)).y;
                double d = Math.sqrt((dx * dx) + (dy * dy));

                if (d < 1) {
                    bubble = (Bubble) b;
                }
            }

            if (bubble != null) {


                mLastClickedBubble = bubble;

                bubble.setFramesToShowClicked(2);
                playSound(bubble, 1);

                if (mSelectedInstrument.isCanHold()) {

                    // Clears any pending fade from an earlier touch before scheduling a new one,
                    // so only the latest bubble's fade is queued.
                    mStopPlayingHandler.removeCallbacksAndMessages(null);

                    Bubble finalBubble = bubble;
                    // Hold instruments fade one second after the touch, using the bubble's volume
                    // and stream read when the fade runs.
                    mStopPlayingHandler.postDelayed(() -> fadeOutStreamID(finalBubble.getVolume(), finalBubble.getStreamId()), 1000);
                }

                // Touching the selected bubble again deselects it; touching another bubble moves
                // the selection to it.
                if (mInSelectionMode) {

                    if (mSelectedBubble == bubble) {
                        mSelectedBubble = null;
                    } else {

                        mSelectedBubble = bubble;
                    }
                }

                touched = true;
            }
        }

        return touched;
    }

    /**
     * Works in world units. On release it hides the overlay, then places and reactivates the
     * editing bubble or removes it if it has no pitch. While dragging it picks up a bubble under
     * the start point, pins it to the finger and sets the velocity it will keep when released.
     */
    public void moveBubble(double startX, double startY, double currentX, double currentY, double deltaTime, boolean bubbleReleased) {

        if (bubbleReleased) {

            if (mEditingBubble != null) {

                // The overlay disappears at once on release instead of fading out, and cancelling
                // stops a fade-in still in progress from raising the alpha again.
                mNoteEditorBackgroundPaint.setAlpha(0);
                mNoteEditorTextPaint.setAlpha(0);
                mNoteEditorBubblesPaint.setAlpha(0);
                mAlphaAnimator.cancel();

                Transform t = new Transform();
                t.setTranslationX(currentX);
                t.setTranslationY(currentY);

                if (mEditingBubble.getPitch() == null) {

                    removeBubble(mEditingBubble);
                } else {

                    mEditingBubble.setTransform(t);
                    mEditingBubble.setActive(true);
                }

                // The listener is told even when the bubble was just removed, and it must be set
                // before any drag ends.
                mNoteEditorListener.onEditNoteFinished(mEditingBubble, currentX, currentY);
                mEditingBubble = null;
                mLatestEditingSoundPlayed = 0;

            }
        } else {

            if (mEditingBubble == null) {

                // Picks the first body within radius 1 of the previous point; the animator starts
                // only if it is not already running.
                List<Body> bodies = mBubblesSpace.getBodies();

                for (Body b : bodies) {

                    double dx = startX - b.getWorldPoint(new Vector2(0, 0)).x;
                    double dy = startY - b.getWorldPoint(new Vector2(0, 0)).y;
                    double d = Math.sqrt((dx * dx) + (dy * dy));

                    if (d < 1 && mEditingBubble == null) {

                        mEditingBubble = (Bubble) b;

                        if (!mAlphaAnimator.isRunning()) {

                            mAlphaAnimator.start();
                        }
                    }
                }
            }

            if (mEditingBubble != null) {

                // The listener must be set before any drag starts.
                mNoteEditorListener.onNoteMoved(mEditingBubble, currentX, currentY);

                mEditingBubbleX = (float) currentX;
                mEditingBubbleY = (float) currentY;

                Transform t = new Transform();
                t.setTranslationX(currentX);
                t.setTranslationY(currentY);
                // Setting the transform pins the bubble to the finger, and deactivating it keeps
                // the physics step from moving it while it is held.
                mEditingBubble.setTransform(t);
                mEditingBubble.setActive(false);

                checkForNoteUpdate();

                Vector2 currentSpeed = mEditingBubble.getLinearVelocity();
                // Velocity in world units per second, doubled: 0.4 units over 0.04 s gives 2 × 0.4
                // / 0.04 = 20.
                double dx = 2.0 * (currentX - startX) / deltaTime;
                double dy = 2.0 * (currentY - startY) / deltaTime;

                if (currentSpeed != null && (currentSpeed.x != 0 || currentSpeed.y  != 0)) {

                    //We will give 60% of weight to the current movement and 40% to the previous one.
                    dx = (0.6 * dx) + (currentSpeed.x * 0.4);
                    // Example: a new dx of 20 with a stored speed of 10 gives 0.6 × 20 + 0.4 × 10
                    // = 16.
                    dy = (0.6 * dy) + (currentSpeed.y * 0.4);
                }

                // The velocity is stored even while the body is inactive, so the bubble flies on
                // with it once released.
                mEditingBubble.setLinearVelocity(dx, dy);
            }
        }
    }

    /**
     * Removes bubbles that have left the view, after resetting their colour, clearing any
     * selection and silencing their stream. The box is half a radius wide on each side, which is
     * smaller than the drawn circle.
     */
    private void checkForThrownBubbles() {

        List<Body> bubbles = mBubblesSpace.getBodies();

        for(int i = 0; i < bubbles.size(); i ++ ) {

            Body body = bubbles.get(i);

            float x = (float) body.getWorldPoint(mZeroVector).x * mScalingSize + xTransformation;
            float y = -(float) body.getWorldPoint(mZeroVector).y * mScalingSize + yTransformation;
            int radio = mScalingSize / 2;

            RectF rf = new RectF(x - radio, y - radio, x + radio, y + radio);

            //Checking if the bubble has left the bounds of the screen
            //If it has, it gets removed
            if (((rf.left + rf.width() < 0)
                    || (rf.right - rf.width() > mWidth)
                    || (rf.top < 0)
                    || (rf.bottom > mHeight))) {

                Bubble b = (Bubble) body;
                b.resetColor();
                if (mSelectedBubble == b) {

                    mSelectedBubble = null;
                }

                if (b.getStreamId() != 0) {

                    mSoundPool.setVolume(b.getStreamId(), 0, 0);
                }

                removeBubble(b);
                // The next body has moved into this index.
                i--;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        mWidth = w;
        mHeight = h;

        // Example: a width of 840 gives mScalingSize 100 and an origin x of 420; the origin y is
        // the middle of the height above one ghost-bubble size.
        mScalingSize = (int) (mWidth / 8.4);
        xTransformation = mWidth / 2;
        yTransformation = (mHeight - getResources().getDimensionPixelSize(R.dimen.ghostBubbleSize)) / 2;


        // Pitch labels are half a radius tall.
        mTextPaint.setTextSize(mScalingSize * 0.5f);
        mNoteEditorTextPaint.setTextSize(mScalingSize * 0.5f);

        int ghostBubbleSize = mScalingSize * 2;
        int left = (int) ((mWidth - ghostBubbleSize) / 2.0f);
        int right = left + ghostBubbleSize;
        // The ghost target is two radii square and its top sits 2.4 radii above the bottom edge.
        // Example: 840x1600 gives Rect(320, 1360, 520, 1560).
        int top = (int) (mHeight - (ghostBubbleSize * 1.2f));
        int bottom = top + ghostBubbleSize;

        mGhostBubbleDestRect = new Rect(left, top, right, bottom);
    }

    /**
     * Synchronized with the methods that add, remove or replace bubbles, so the body list does not
     * change during a frame.
     */
    @Override
    synchronized protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        //If we are updating the instrument, do not draw,
        //you will get an error trying to access to non existant bitmaps.
        if (!mUpdatingInstrument) {

            List<Body> bubbles = mBubblesSpace.getBodies();

            for (Body body : bubbles) {

                Bubble b = (Bubble) body;

                // The editing bubble is skipped here and drawn last, above the overlay.
                if (b == mEditingBubble) {

                    continue;
                }

                drawBubble(b, canvas);

            }

            // The overlay, the editor grid and the editing bubble are drawn on top of all other
            // bubbles, in that order.
            if (mEditingBubble != null) {

                canvas.drawPaint(mNoteEditorBackgroundPaint);
                drawNoteEditorBubbles(canvas);
                drawBubble(mEditingBubble, canvas);
            }

            // Forces are cleared and applied again every frame, so they never pile up. The pull is
            // toward world (0, -1), one radius below the origin; for example, a body at (2, 0)
            // gets the force (-100, -50).
            for(Body b : bubbles) {

                b.clearAccumulatedForce();
                b.applyForce(new Vector2(-b.getWorldPoint(mZeroVector).x * restoringForceCoefficient, - (b.getWorldPoint(mZeroVector).y + 1) * restoringForceCoefficient));
            }

            // Reposting here keeps the 25 ms loop going; a skipped frame, while
            // mUpdatingInstrument is set, posts nothing.
            mHandler.postDelayed(invalidateRunnable, 1000 / FRAME_RATE);

            // Each drawn frame queues its own bounds check half a second later.
            mHandler.postDelayed(() -> checkForThrownBubbles(), 500);

            // The world always advances by a fixed 1/40 s, whatever time has really passed.
            mBubblesSpace.update(1.0 / FRAME_RATE);

            // The ghost target is drawn last, above the overlay and every bubble.
            canvas.drawBitmap(mGhostBubbleBitmap, mGhostBubbleSrcRect, mGhostBubbleDestRect, mGhostBubblePaint);
        }
    }

    /**
     * Converts the bubble's world position to pixels, with y flipped, then draws the fill circle
     * and either its icon bitmap or its pitch name.
     */
    private void drawBubble(Bubble b, Canvas canvas) {

        float x = (float) b.getWorldPoint(mZeroVector).x * mScalingSize + xTransformation;
        float y = -(float) b.getWorldPoint(mZeroVector).y * mScalingSize + yTransformation;

        float adjustedSize = 1.0f;
        // Each clicked frame shrinks the countdown by one while drawing the bubble 20% larger;
        // setFramesToShowClicked(2) gives two enlarged frames.
        if (b.getFramesToShowClicked() > 0) {

            b.setFramesToShowClicked(b.getFramesToShowClicked() - 1);
            adjustedSize = 1.2f;
        }

        // The selected bubble gets a new random colour every frame, which makes it flicker; this
        // stops while any bubble is being edited.
        if ((b == mSelectedBubble) && (mEditingBubble == null)) {

            mColorPaint.setColor(Color.argb((int) (255 * Math.random()),
                    (int) (255 * Math.random()),
                    (int) (255 * Math.random()),
                    (int) (255 * Math.random())));
            mColorPaint.setAlpha(BUBBLE_ALPHA);

        } else {
            mColorPaint.setColor(b.getColor().getColor());
            mColorPaint.setAlpha(BUBBLE_ALPHA);
        }

        //Draw background
        canvas.drawCircle(x, y, mScalingSize  * adjustedSize, mColorPaint);


        Bitmap bubbleBitmap = b.getBitmap();
        if (bubbleBitmap != null) {

            //Draw pitched bitmap
            float scale = (float) mScalingSize / b.getBitmap().getWidth();
            mBitmapMatrix.setScale(scale, scale);
            mBitmapMatrix.postTranslate(x - (int)(0.5 * mScalingSize ), y - (int)(0.5 * mScalingSize));
            canvas.drawBitmap(b.getBitmap(), mBitmapMatrix, mBackgroundPaint);
        } else {

            //Draw text

            String pitchName = Instrument.getNameForPitch(mContext, b.getPitch());

            if (pitchName != null) {

                Rect textSize = new Rect();
                mTextPaint.getTextBounds(pitchName, 0, pitchName.length(), textSize);
                // Adding half the text-bounds height to the baseline centres the label vertically.
                canvas.drawText(pitchName, x, textSize.height() / 2 + y, mTextPaint);
            }
        }
    }

    /**
     * The outline circle is drawn for every cell, even when no template exists for it. Bitmaps
     * pass through the white-filtered paint, and pitch names only appear for pitched instruments.
     */
    private void drawNoteEditorBubble(Canvas canvas, Bubble b, float x, float y){


        //Draw background
        canvas.drawCircle(x, y, mScalingSize, mNoteEditorBubblesPaint);

        if (b != null) {

            Bitmap bubbleBitmap = b.getBitmap();

            if (bubbleBitmap != null) {

                //Draw pitched bitmap
                float scale = (float) mScalingSize / b.getBitmap().getWidth();

                mBitmapMatrix.setScale(scale, scale);
                mBitmapMatrix.postTranslate(x - (int)(mScalingSize * 0.5), y - (int)(mScalingSize * 0.5));
                canvas.drawBitmap(b.getBitmap(), mBitmapMatrix, mNoteEditorBubblesPaint);

            } else if (mSelectedInstrument.isPitched()) {

                //Draw text
                String pitchName = Instrument.getNameForPitch(mContext, b.getPitch());

                Rect textSize = new Rect();
                mNoteEditorTextPaint.getTextBounds(pitchName, 0, pitchName.length(), textSize);
                canvas.drawText(pitchName, x, textSize.height() / 2 + y, mNoteEditorTextPaint);
            }
        }
    }

    /**
     * Builds a 3-column, 4-row grid in which each cell is a third of the width and a fifth of the
     * height, leaving the bottom fifth free for the ghost target. Example: at 840 × 1600, cells
     * are 280 × 320 and cell 4 spans (280, 320) to (560, 640).
     */
    private void initNoteEditorBubbles (){

        mNotesRects = new ArrayList<>();

        int bubbleNotesCount = 12;
        int rectCount = 4;

        float width = (float) (getWidth() / 3);
        float height = (float) (getHeight() / 5);

        for (int i = 0; i < bubbleNotesCount; i++){

            // Cell i sits in column i % 3 and row i / 3.
            float left = width * (i % 3);
            float top  = height * ((i / 3) % rectCount);
            RectF rect = new RectF(left, top, left + width, top + height);
            mNotesRects.add(rect);
        }
    }

    /**
     * Once the overlay is fully shown, finds the grid cell under the editing bubble's pixel centre
     * and gives the bubble the template note for that cell. It only copies and plays when the
     * pitch differs, ignoring case, so moving around within one cell does not replay it.
     */
    private void checkForNoteUpdate () {

        // mNotesRects stays null until the editor has drawn at least one frame.
        if (mNotesRects != null && mEditingBubble != null && mNoteEditorBackgroundPaint.getAlpha() >= NOTE_EDITOR_BG_ALPHA) {

            for (int i = 0; i < mNotesRects.size(); i++){

                RectF rect = mNotesRects.get(i);

                // The bubble's transform was set to the finger just before this call, so this is
                // the finger position in pixels.
                float xSub = ((float) mEditingBubble.getWorldPoint(mZeroVector).x * mScalingSize + xTransformation);
                float ySub = (-(float) mEditingBubble.getWorldPoint(mZeroVector).y * mScalingSize + yTransformation);

                if (rect.contains(xSub, ySub)) {

                    // Cell index i matches template index i, and cells past the end of the
                    // template list do nothing.
                    if (i < mSelectedInstrumentBubbles.size()) {

                        Bubble b = mSelectedInstrumentBubbles.get(i);

                        if (b != null && mEditingBubble != null) {

                            if (mEditingBubble.getPitch() == null || !b.getPitch().equalsIgnoreCase(mEditingBubble.getPitch())) {

                                mEditingBubble.setPitch(b.getPitch());
                                mEditingBubble.setBitmap(b.getBitmap());
                                mEditingBubble.setSoundPoolId(b.getSoundPoolId());

                                mLatestEditingSoundPlayed = b.getSoundPoolId();

                                playSound(mEditingBubble, 1.0f);
                            }
                        }
                    }
                }
            }
        }
    }

    private ArrayList<RectF> mNotesRects;

    /**
     * Rebuilds the grid every frame, so it follows the view's current size, then draws all 12
     * cells.
     */
    private void drawNoteEditorBubbles (Canvas c) {

        initNoteEditorBubbles();

        for (int i = 0 ; i < MAX_STREAMS; i++) {

            RectF rect = mNotesRects.get(i);

            Bubble b = null;
            if (i < mSelectedInstrumentBubbles.size()) {

                b = mSelectedInstrumentBubbles.get(i);
            }

            drawNoteEditorBubble(c, b, rect.centerX(), rect.centerY());
        }
    }

    /**
     * The inverse of drawBubble's mapping. With mScalingSize 100, xTransformation 420 and
     * yTransformation 700, pixel x 620 gives 2.0 and pixel y 800 gives -1.0, because world y
     * points up.
     */
    private double bubbleCoordinatesFromPixels(float p, boolean isX) {

        if (isX) {

            p = (p - xTransformation);
        } else {

            p = -(p - yTransformation);
        }

        return p / mScalingSize;
    }

    /**
     * Uses the same radius-1 hit test as a touch-down, where the last overlapping body wins, and
     * does nothing when there is no listener.
     */
    private void showOptionsOnBubble(float x, float y) {

        List<Body> bubbles = mBubblesSpace.getBodies();
        Bubble bubble = null;
        for (Body b : bubbles) {

            double dx = x - b.getWorldPoint(new Vector2(0, 0)).x;
            double dy = y - b.getWorldPoint(new Vector2(0, 0)).y;
            double d = Math.sqrt((dx * dx) + (dy * dy));

            if (d < 1) {

                bubble = (Bubble) b;
            }
        }

        if (bubble != null && showBubbleOptionEventListener != null) {

            showBubbleOptionEventListener.showOptionsEvent(bubble);
        }
    }

    /**
     * A null instrument means the selected one. Pitched instruments share the middle-C file and
     * are shifted in pitch when played; drum kits look up their files by pitch, and a missing file
     * makes loadSound return 0.
     */
    private Bubble addBubble(RentetecColor color, String pitch, Instrument instrument) {

        if (instrument == null) {

            instrument = mSelectedInstrument;
        }

        String soundFileName = null;
        String iconFileName = null;
        if (instrument.isPitched()) {

            soundFileName = instrument.getMiddleCFile();
        } else {

            iconFileName = instrument.getSampleIconFiles().get(pitch);
            soundFileName = instrument.getSampleSoundFiles().get(pitch);
        }

        return addBubble(color, pitch, soundFileName, iconFileName);
    }

    /**
     * Creates a bubble, gives it a radius-1 circle and a random start velocity, loads its sound
     * and adds it to the world. Synchronized with onDraw.
     */
    public synchronized Bubble addBubble(RentetecColor color, String pitch, String soundFileName, String iconFileName) {

        Bubble b = new Bubble(mContext);
        b.setIconFileName(iconFileName);
        b.setPitch(pitch);
        b.setColor(color);
        b.addFixture(new Circle(1.0));
        b.setMass(MassType.NORMAL);
        // Each axis gets a speed from 3 to 6, so new bubbles start moving up and to the right in
        // world terms.
        b.setLinearVelocity(new Vector2(((Math.random() * 3) + 3), ((Math.random() * 3) + 3)));
        // Replaces the mass computed from the fixture with mass 1 and inertia 10, centred on the
        // body origin.
        b.setMass(new Mass(mZeroVector, 1, 10));
        b.setLinearDamping(velocityDamper);

        int id = loadSound(soundFileName);
        b.setSoundPoolId(id);
        mBubblesSpace.addBody(b);

        return b;
    }

    /**
     * The folder depends on the currently selected instrument, not on an instrument passed to
     * addBubble. Returns 0 when the name is null or loading throws.
     */
    private int loadSound(String fileName) {

        int soundId = 0;
        if (fileName != null) {

            String file;
            if (mSelectedInstrument.isPitched()) {

                file = "sounds/middleC/" + fileName;
            } else {

                file = "sounds/" + fileName;
            }
            try {

                AssetFileDescriptor sampleFD = mContext.getAssets().openFd(file);
                soundId = mSoundPool.load(sampleFD, 0);
                sampleFD.close();
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }

        return soundId;
    }


    /**
     * Replaces the static world with an empty, gravity-free one and also clears the controller's
     * list.
     */
    public void clearBubbles() {

        mBubblesSpace = new World();
        mBubblesSpace.setGravity(new Vector2(0.0,0.0));
        BubblesController.clearBubbles();
    }

    /**
     * Silences the bubble's previous stream so repeated taps do not stack. The sound id is found
     * by pitch in the template list, not taken from the bubble's own id. For pitched instruments,
     * pitch and octave set the playback rate. Both the bubble and lastPlayedStreamId keep the new
     * stream.
     */
    private void playSound(Bubble bubble, float volume) {

        if (bubble.getStreamId() != 0) {

            mSoundPool.setVolume(bubble.getStreamId(), 0, 0);
        }

        bubble.setFramesToShowClicked(2);

        // Returns 0 when no template matches, and then play returns 0 too.
        int id = getSoundId(bubble.getPitch());
        float rate = 1.0f;
        if (mSelectedInstrument.isPitched()) {

            int octave = bubble.getOctave();
            rate = Instrument.getRate(bubble.getPitch(), octave);
        }
        int streamId = mSoundPool.play(id, volume, volume, 0, 0, rate);
        lastPlayedStreamId = streamId;
        bubble.setStreamId(streamId);
    }

    /**
     * Starts at most one fade per stream: the first call stores the start volume, and a Handler on
     * the caller's looper lowers it by dVolume every 25 ms until it reaches zero, when the key is
     * removed so the stream can be faded again.
     */
    private void fadeOutStreamID(final float originalVolume, final int streamId) {

        synchronized (mVolumes) {

            if (!mVolumes.containsKey(streamId)) {

                mVolumes.put(streamId, originalVolume);
                final Handler h = new Handler();

                h.post(new Runnable() {

                    public void run() {

                        if (mVolumes.containsKey(streamId)) {

                            Log.i(TAG, "fading sound id");
                            // Clamped at zero: from 1.0 the fourteenth step leaves about 0.02, and
                            // the fifteenth gives 0.
                            float d = Math.max(0.0f, mVolumes.get(streamId) - BubblesView.this.dVolume);
                            mVolumes.put(streamId, d);
                            mSoundPool.setVolume(streamId, d, d);
                            if (d > 0) {
                                h.postDelayed(this, FADE_OUT_INTERVAL);
                            } else {
                                mVolumes.remove(streamId);
                            }
                        }
                    }
                });
            }
        }
    }

    public void setEventListener(ShowBubbleOptionsInterface eventListener) {

        showBubbleOptionEventListener = eventListener;
    }

    /**
     * Leaving selection mode also clears every bubble.
     */
    public void setInSelectionMode(boolean inSelectionMode) {

        mInSelectionMode = inSelectionMode;

        if (!inSelectionMode) {

            clearBubbles();
        }
    }

    public void disconnectDevices() {

        mBluetoothManager.disconnect();
    }

    /**
     * Uses the resource pitches, which carry octaves, and the default colours; a null instrument
     * makes setScheme keep the current one.
     */
    public void setDefaultScheme() {

        Scheme defaultScheme = new Scheme();

        ArrayList<String> pitches = new ArrayList<>();
        String[] npitches = mContext.getResources().getStringArray(R.array.defaultPitchesWithOctaves);
        for(String s: npitches) {
            pitches.add(s);
        }
        ArrayList<RentetecColor> colors = RentetecColor.getDefaultColors();

        defaultScheme.setPitches(pitches);
        defaultScheme.setColors(colors);
        defaultScheme.setInstrument(null);


        setScheme(defaultScheme);
    }

    /**
     * Rebuilds the world from a scheme, so an instrument must already be selected when the scheme
     * has none. The instrument is set before bubbles are added so their sounds load for it, and
     * set again afterwards so the new bubbles are checked; drum notes it lacks are removed.
     */
    synchronized public void setScheme(Scheme scheme) {

        mBubblesSpace.removeAllBodies();

        if (mInMIDIMode) {

        }

        ArrayList<String> pitches = scheme.getPitches();
        ArrayList<RentetecColor> colors = scheme.getColors();
        if (colors == null || colors.isEmpty()) {

            colors = RentetecColor.getDefaultColors();
        }
        Instrument instrument = scheme.getInstrument();
        if (instrument != null) {

            updateSelectedInstrument(instrument);
        }

        Song song = null;

        for (int i = 0; i < pitches.size(); i ++) {

            // Colours cycle: with 7 pitches and 5 colours, pitch 5 gets colour 0.
            int colorIndex = i % colors.size();
            String fullPitch = pitches.get(i);
            // The last character is the octave, so "C#4" becomes pitch "C#" with relative octave
            // 0.
            String pitch = fullPitch.substring(0, fullPitch.length() - 1);
            int octave = octaveForFullPitch(fullPitch);
            RentetecColor color = colors.get(colorIndex);

            if (mInMIDIMode) {

            }

            Bubble b = addBubble(color, pitch, instrument);

            if (b != null) {

                setPitch(pitch, b, false);
                updateOctave(octave, b);
            }
        }

        if (instrument != null) {

            updateSelectedInstrument(instrument);
            mSelectedSong = song;
        }
    }

    /**
     * Reads only the last character, so only single-digit octaves parse. "A3" gives -1, and a
     * non-digit prints the error and gives 0, the middle-C octave.
     */
    private int octaveForFullPitch(String fullPitch) {

        int octave = 0;
        //The last value contains the octave
        String octaveString = fullPitch.substring(fullPitch.length() - 1, fullPitch.length());

        try {

            octave = Integer.parseInt(octaveString);

            octave = octave - MIDDLE_C_OCTAVE;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return octave;
    }

    /**
     * Sets the pitch and hold flag from the selected instrument. Pitched bubbles lose their icon
     * so they are drawn as text; drum bubbles are removed from the world unless both files exist
     * and are non-empty, and otherwise take their template's sound id and icon.
     */
    public void setPitch(String pitch, Bubble bubble, boolean updateRings) {

        bubble.setPitch(pitch);

        bubble.setCanHold(mSelectedInstrument.isCanHold());

        if (mSelectedInstrument.isPitched()) {

            bubble.setIconFileName(null);
        } else {

            String iconFileName = mSelectedInstrument.getSampleIconFiles().get(pitch);
            String soundFileName = mSelectedInstrument.getSampleSoundFiles().get(pitch);

            bubble.setPitch(pitch);

            boolean validBubble = isValid(soundFileName, iconFileName);
            if (!validBubble) {
                removeBubble(bubble);
            } else {
                set(getSoundId(pitch), iconFileName, bubble);
            }
        }

        if (mInMIDIMode && updateRings) {

        }
    }

    /**
     * Returns the sound id of the first template whose pitch matches, ignoring case, or 0 when
     * none does; templates only exist after updateSelectedInstrument.
     */
    private int getSoundId(String pitch) {

        int soundId = 0;

        for (Bubble selectedInstrumentBubble : mSelectedInstrumentBubbles) {

            if (selectedInstrumentBubble.getPitch().equalsIgnoreCase(pitch)) {

                soundId = selectedInstrumentBubble.getSoundPoolId();
                break;
            }
        }

        return soundId;
    }

    private void set(int soundId, String iconFile, Bubble bubble) {

        bubble.setSoundPoolId(soundId);
        bubble.setIconFileName(iconFile);
    }

    private boolean isValid(String soundFileName, String iconFileName) {

        return iconFileName != null && soundFileName != null && !iconFileName.isEmpty() && !soundFileName.isEmpty();
    }

    /**
     * Synchronized with onDraw so a body is never removed in the middle of a frame.
     */
    synchronized private void removeBubble(Bubble bubble) {

        mBubblesSpace.removeBody(bubble);
    }

    private void updateOctave(int octave, Bubble bubble) {

        bubble.setOctave(octave);
    }

    /**
     * Unloads every earlier template sound, then builds new templates and updates the bubbles on
     * screen; drawing is blocked throughout. Drum kits get one template per resource key that has
     * a sound file, in resource order, and that order fixes the editor cells.
     */
    public void updateSelectedInstrument(Instrument selectedInstrument) {

        mUpdatingInstrument = true;

        mSelectedInstrument = selectedInstrument;

        for (Bubble b : mSelectedInstrumentBubbles) {

            int soundPoolId = b.getSoundPoolId();
            mSoundPool.unload(soundPoolId);
        }
        mSelectedInstrumentBubbles.clear();

        if (!selectedInstrument.isPitched()) {

            // *********************************************************
            //
            // - The Instrument that the new scheme belongs to is a
            //   drum kit. Now we will iterate through all the
            //   possible notes, and load their sound files.
            //
            // *********************************************************

            String[] keys = mContext.getResources().getStringArray(R.array.defaultPitches);
            HashMap<String, String> icons = mSelectedInstrument.getSampleIconFiles();
            HashMap<String, String> soundFiles = mSelectedInstrument.getSampleSoundFiles();

            for (String key : keys) {

                if (soundFiles.containsKey(key)) {

                    //Add Bubble
                    Bubble b = new Bubble(mContext);
                    b.setIconFileName(icons.get(key));
                    b.setPitch(key);

                    String fileName = soundFiles.get(key);
                    int id = loadSound(fileName);
                    b.setSoundPoolId(id);

                    mSelectedInstrumentBubbles.add(b);
                }
            }

            // *********************************************************
            //
            // - Now that we have all the new sounds and icons
            //   we check if the drum notes used on the current
            //   on-screen drum kit are valid with the new
            //   instrument or not.
            //
            //   If the note is valid, it will get updated.
            //   If it is not available on the new instrument
            //   it will get deleted.
            //
            // *********************************************************

            List<Body> bubbles = mBubblesSpace.getBodies();
            ArrayList<Bubble> bubblesToDeleteIfNeeded = new ArrayList<>();

            for (Body body : bubbles) {

                Bubble b = (Bubble) body;
                String pitch = b.getPitch();
                String iconFileName = mSelectedInstrument.getSampleIconFiles().get(pitch);
                String soundFileName = mSelectedInstrument.getSampleSoundFiles().get(pitch);

                boolean isValidBubble = isValid(soundFileName, iconFileName);

                if (isValidBubble) {

                    set(getSoundId(pitch), iconFileName, b);
                } else {

                    //We can't remove Bubbles while iterating, adding to a list
                    bubblesToDeleteIfNeeded.add(b);
                }
            }

            for (Bubble b : bubblesToDeleteIfNeeded){

                removeBubble(b);
            }

            mHandler.post(invalidateRunnable);

        } else {

            // *********************************************************
            //
            // - The Instrument that the new scheme belongs to is NOT a
            //   drum kit. Now we will update all the current on-screen
            //   notes and change their sound according to the new
            //   instrument.
            //
            // *********************************************************

            List<Body> bubbles = mBubblesSpace.getBodies();

            for (Body b : bubbles) {

                // Pitched instruments need no per-bubble sound id, because playSound looks the
                // sound up by pitch from the templates.
                setPitch(((Bubble)b).getPitch(), (Bubble) b, false);
            }

            // *********************************************************
            //
            // - All the notes will have the same sound, represented
            //   by bubbles that will have only difference in their
            //   pitch, so we just need to load one Middle C sound
            //   file.
            // *********************************************************

            String[] keys = mContext.getResources().getStringArray(R.array.defaultPitches);
            // Loaded once, so every pitched template shares the same sound id.
            String fileName = mSelectedInstrument.getMiddleCFile();
            int id = loadSound(fileName);

            for (String key : keys) {

                //Add Bubble
                Bubble b = new Bubble(mContext);
                b.setPitch(key);
                b.setSoundPoolId(id);

                mSelectedInstrumentBubbles.add(b);
            }
        }

        mUpdatingInstrument = false;
    }


    /**
     * Static, and reads the shared world and instrument. Returns null when there are no bubbles;
     * otherwise pitches and colours are parallel lists in body order, saved under the category
     * "saved".
     */
    public static Scheme getCurrentScheme() {

        Scheme scheme = null;

        List<Body> bodies = mBubblesSpace.getBodies();

        if (bodies.size() > 0) {

            ArrayList<Bubble> bubbles = new ArrayList<>();

            for (Body b : bodies) {

                Bubble bubble = (Bubble) b;
                bubbles.add(bubble);
            }

            String category = "saved";

            ArrayList<String> pitches = new ArrayList<>();
            ArrayList<RentetecColor> colors = new ArrayList<>();

            for (Bubble bubble : bubbles) {

                String pitch = bubble.getPitch();
                int octave = bubble.getOctave();
                String fullPitch = fullPitch(pitch, octave);
                pitches.add(fullPitch);

                colors.add(bubble.getColor());
            }

            scheme = new  Scheme();
            scheme.setCategory(category);
            scheme.setInstrument(mSelectedInstrument);
            scheme.setPitches(pitches);
            scheme.setColors(colors);
        }

        return scheme;
    }

    private static String fullPitch(String pitch, int octave) {

        // Example: pitch "E" at relative octave 1 gives "E5", which octaveForFullPitch reads back
        // as 1.
        return pitch + (octave + MIDDLE_C_OCTAVE);
    }

    /**
     * A spread of two fingers flings bubbles out in selection mode and empties the world
     * otherwise; any scale factor of 1 or less resets the default scheme, on every such event
     * during the gesture.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if (detector.getScaleFactor() > 1 ){

                if (mInSelectionMode) {

                    List<Body> bodies = mBubblesSpace.getBodies();

                    for(int i = 0; i < bodies.size(); i ++ ) {

                        Body body = bodies.get(i);
                        // The velocity is the body's position nudged by (0.1, 0.1) and scaled by
                        // 100, so a body at (1, 0) gets (110, 10) and flies outward.
                        body.setLinearVelocity(body.getWorldCenter().add(0.1, 0.1).multiply(100.0));
                    }
                } else {

                    mBubblesSpace.removeAllBodies();
                }
            }
            else {

                setDefaultScheme();
            }

            return true;
        }
    }

    public List<Ring> getRings() {

        // Delegates to the Bluetooth manager.
        return mBluetoothManager.getRings();
    }
}
