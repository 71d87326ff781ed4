package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Replacement for the Nokia UI API's full-screen canvas, which no registry serves: a Canvas that
 * puts itself in full-screen mode, so the soft keys (-6, -7) reach keyPressed.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
