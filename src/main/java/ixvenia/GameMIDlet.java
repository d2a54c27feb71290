/*
 * Builds the Display canvas, shows it and starts its loop on a new thread.
 */
package ixvenia;

import javax.microedition.midlet.MIDlet;

/**
 * The start: the phone runs this class. It makes the game canvas current and sets its loop going.
 */
public final class GameMIDlet extends MIDlet {

    private Display canvas;

    protected void startApp() {
        // startApp can run again after a pause, so the canvas and its thread are made only once.
        if (this.canvas == null) {
            this.canvas = new Display(this);
            javax.microedition.lcdui.Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
