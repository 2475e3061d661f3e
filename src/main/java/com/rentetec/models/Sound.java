/*
 * Holds one sound's catalogue fields (id, category, instrument, name, file name) plus a sound pool
 * id, and turns a file path into the id of a matching raw resource. The constructor does not set
 * the sound pool id; it stays 0 until setSoundPoolId is called. toString joins the id, category,
 * instrument, name and file name with " | ".
 */
package com.rentetec.models;

import android.content.Context;
import android.util.Log;

public class Sound {
    private int soundPoolId;
    private int id;
    private String category;
    private String instrument;
    private String name;
    private String fileName;

    public Sound(int id, String category, String instrument, String name, String fileName) {
        this.id = id;
        this.category = category;
        this.instrument = instrument;
        this.name = name;
        this.fileName = fileName;
    }

    /**
     * Keeps the text after the last "/", cuts it at its first ".", and replaces every "-", "@" and
     * "#" with "_". It then looks that name up as a raw resource in the app's own package.
     * Example: "drums/kick-1.wav" becomes "kick_1". The part after the last slash must contain a
     * "."; otherwise indexOf returns -1 and substring throws. Resources.getIdentifier returns 0
     * when no resource has that name.
     */
    public static int getSoundResourceId(Context context, String fileName){
        // get rid of file extension
        String file = fileName.substring(fileName.lastIndexOf("/")+1);
        file = file.substring(0, file.indexOf("."));
        file = file.replaceAll("-","_");
        file = file.replaceAll("@","_");
        file = file.replaceAll("#","_");
        Log.e("FILE", file);
        return context.getResources().getIdentifier(file, "raw", context.getPackageName());
    }


    @Override
    public String toString() {
        return Integer.toString(id) + " | "+ category + " | "+ instrument + " | " + getName() + " | "+ fileName;
    }

    public int getSoundPoolId() {
        return soundPoolId;
    }

    public void setSoundPoolId(int soundPoolId) {
        this.soundPoolId = soundPoolId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
