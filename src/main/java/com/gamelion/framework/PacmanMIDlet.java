package com.gamelion.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PacmanCanvas;

/** The MIDlet the phone starts: it shows the game's canvas and hands pause and resume to it. */
public class PacmanMIDlet extends MIDlet {

    private PacmanCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new PacmanCanvas(this);
            canvas.changeState(0);
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // A restart after pauseApp first unpauses and clears the key state (2), then reports
            // 5, shown again after being hidden, as showNotify does.
            canvas.changeState(2);
            canvas.changeState(5);
        }
    }

    protected void pauseApp() {
        canvas.changeState(1);
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.running = false;
        }
    }
}
