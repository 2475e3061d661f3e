package com.rentetec.models;

import android.content.Context;

import com.rentetec.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * A pitched instrument plays one middle C sample at the rate of each pitch; a sample instrument
 * (a drum kit) has an icon and a sound file for each key of R.array.defaultPitches.
 */
public class Instrument implements Serializable {
    private static final int MIDDLE_C_OCTAVE = 4;
    /**
     * The keys of R.array.defaultPitches, for getRate, which has no context.
     */
    private static final List<String> KEYS = Arrays.asList("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B");

    private int id;
    private String name;
    private String category;
    private String iconFile;
    private boolean canHold;
    private String middleCFile;
    private HashMap<String, String> sampleIconFiles;
    private HashMap<String, String> sampleSoundFiles;

    public boolean isPitched() {
        return middleCFile != null;
    }

    /**
     * The label of a key of R.array.defaultPitches; null for null or an unknown key.
     */
    public static String getNameForPitch(Context context, String pitch) {
        String[] keys = context.getResources().getStringArray(R.array.defaultPitches);
        return Arrays.asList(keys).contains(pitch) ? pitch : null;
    }

    /**
     * The rate that turns the middle C sample into the pitch, the octave counted from middle C.
     */
    public static float getRate(String pitch, int octave) {
        int semitones = KEYS.indexOf(pitch) + 12 * octave;
        return (float) Math.pow(2, semitones / 12.0);
    }

    /**
     * Turns semitone steps above the base into full pitches, counted from the base in the middle C
     * octave: steps "0", "4" and "12" on base "D" give "D4", "F#4" and "D5".
     */
    public static ArrayList<String> convert(Context context, ArrayList<String> pitches, String base) {
        String[] keys = context.getResources().getStringArray(R.array.defaultPitches);
        int baseIndex = Arrays.asList(keys).indexOf(base);
        ArrayList<String> fullPitches = new ArrayList<>();
        for (String step : pitches) {
            int note = baseIndex + Integer.parseInt(step);
            fullPitches.add(keys[note % keys.length] + (MIDDLE_C_OCTAVE + note / keys.length));
        }
        return fullPitches;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getIconFile() {
        return iconFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public boolean isCanHold() {
        return canHold;
    }

    public void setCanHold(boolean canHold) {
        this.canHold = canHold;
    }

    public String getMiddleCFile() {
        return middleCFile;
    }

    public void setMiddleCFile(String middleCFile) {
        this.middleCFile = middleCFile;
    }

    public HashMap<String, String> getSampleIconFiles() {
        return sampleIconFiles;
    }

    public void setSampleIconFiles(HashMap<String, String> sampleIconFiles) {
        this.sampleIconFiles = sampleIconFiles;
    }

    public HashMap<String, String> getSampleSoundFiles() {
        return sampleSoundFiles;
    }

    public void setSampleSoundFiles(HashMap<String, String> sampleSoundFiles) {
        this.sampleSoundFiles = sampleSoundFiles;
    }
}
