/*
 * Holds one icons-table row as built by getIconFromName, and toString joins id, name and file name
 * with " | ".
 */
package com.rentetec.rentetec;

public class Icon {
    public int id;
    public String name;
    public String file_name;

    public Icon(int id, String name, String file_name) {
        this.id = id;
        this.name = name;
        this.file_name = file_name;
    }

    @Override
    public String toString() {
        return Integer.toString(id) + " | " + name + " | " + file_name;
    }
}
