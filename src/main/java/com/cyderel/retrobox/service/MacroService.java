/*
 * Stand-in for the service that plays macros while a game runs. The emulator that would run it is
 * not part of this code; the screens only pause, resume and destroy it, so these calls do nothing.
 */
package com.cyderel.retrobox.service;

public class MacroService {

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
