package com.rentetec.models;

import java.util.ArrayList;

/**
 * One row of the collections table: id, name, category and the ids of its sounds.
 */
public class Collection {
    public int id;
    public String name;
    public String category;
    public ArrayList<Integer> soundIds;

    public Collection(int id, String name, String category, ArrayList<Integer> soundIds) {
        this.id = id;
        this.name = name;
        this.category = category;
        this.soundIds = soundIds;
    }
}
