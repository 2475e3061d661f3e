package com.rentetec.models;

import java.util.ArrayList;

/**
 * A sound category and the ids of its sounds.
 */
public class Category {
    private final String name;
    private final ArrayList<Integer> ids;

    public Category(String name, ArrayList<Integer> ids) {
        this.name = name;
        this.ids = ids;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }
}
