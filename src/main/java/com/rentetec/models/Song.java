package com.rentetec.models;

/**
 * A song played through the bubbles. BubblesView only keeps a reference to one.
 */
public class Song {
}
