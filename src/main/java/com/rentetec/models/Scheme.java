/*
 * Holds a bubble set's category, name, icon file, instrument, pitch list and colour list. Each
 * setter stores the list or object it is given without copying it, so later changes by the caller
 * show through the getters. Being Serializable, a scheme also serializes its instrument and both
 * lists.
 */
package com.rentetec.models;

import com.rentetec.rentetec.RentetecColor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A set of bubbles: their full pitches ("C4"), their colours and the instrument that plays them.
 */
public class Scheme implements Serializable {
    private String category;
    private String name;
    private String iconFile;
    private Instrument instrument;
    /**
     * Full pitches with an octave, such as "C4" or "C5", not the bare keys that
     * Instrument.getNameForPitch accepts.
     */
    private ArrayList<String> pitches;
    /**
     * Kept beside the pitches with one colour per bubble; nothing here checks that both lists have
     * the same length.
     */
    private ArrayList<RentetecColor> colors;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconFile() {
        return iconFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public Instrument getInstrument() {
        return instrument;
    }

    public void setInstrument(Instrument instrument) {
        this.instrument = instrument;
    }

    public ArrayList<String> getPitches() {
        return pitches;
    }

    public void setPitches(ArrayList<String> pitches) {
        this.pitches = pitches;
    }

    public ArrayList<RentetecColor> getColors() {
        return colors;
    }

    public void setColors(ArrayList<RentetecColor> colors) {
        this.colors = colors;
    }
}
