package com.rentetec.controllers;

/**
 * BubblesView calls clearBubbles right after it installs a fresh world; the controller keeps no
 * bubbles of its own.
 */
public class BubblesController {

    public static void clearBubbles() {
    }
}
