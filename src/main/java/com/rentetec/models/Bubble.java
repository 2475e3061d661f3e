package com.rentetec.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentetec.rentetec.RentetecColor;

import org.dyn4j.dynamics.Body;

import java.io.IOException;
import java.io.InputStream;

/**
 * A bubble of the bubbles world: a note (pitch, and octave counted from middle C) in a colour,
 * drawn with its icon bitmap or its note's name.
 */
public class Bubble extends Body {
    private final Context mContext;
    private String pitch;
    private int octave;
    private RentetecColor color;
    /**
     * Its mean sits at the colour; ring taps that match the bubble add points to it.
     */
    private Cluster cluster;
    private Bitmap bitmap;
    private int soundPoolId;
    private int streamId;
    private float volume = 1;
    private int framesToShowClicked;
    private boolean canHold;
    private Sound sound;

    public Bubble(Context context) {
        mContext = context;
    }

    public String getPitch() {
        return pitch;
    }

    public void setPitch(String pitch) {
        this.pitch = pitch;
    }

    public int getOctave() {
        return octave;
    }

    public void setOctave(int octave) {
        this.octave = octave;
    }

    public RentetecColor getColor() {
        return color;
    }

    /**
     * Also puts the cluster's mean at the colour, with no points learned yet.
     */
    public void setColor(RentetecColor color) {
        this.color = color;
        cluster = new Cluster(Cluster.convertrgbtoxyz(color));
    }

    /**
     * Drops the points that the cluster learned from taps.
     */
    public void resetColor() {
        setColor(color);
    }

    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Loads assets/icons/<name> as the bubble's bitmap; a null name leaves it without one.
     */
    public void setIconFileName(String iconFileName) {
        bitmap = null;
        if (iconFileName != null) {
            try (InputStream is = mContext.getAssets().open("icons/" + iconFileName)) {
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getSoundPoolId() {
        return soundPoolId;
    }

    public void setSoundPoolId(int soundPoolId) {
        this.soundPoolId = soundPoolId;
    }

    public int getStreamId() {
        return streamId;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public float getVolume() {
        return volume;
    }

    public int getFramesToShowClicked() {
        return framesToShowClicked;
    }

    public void setFramesToShowClicked(int framesToShowClicked) {
        this.framesToShowClicked = framesToShowClicked;
    }

    public void setCanHold(boolean canHold) {
        this.canHold = canHold;
    }

    public Sound getSound() {
        return sound;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }
}
