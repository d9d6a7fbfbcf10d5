/*
 * Starts the chat client. The first startApp builds the single ChatCanvas, and every start puts
 * that canvas on the display. Pause and destroy do nothing, and quit ends the MIDlet.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ChatCanvas;

// The MIDlet: it shows one ChatCanvas, which runs everything else.
public class Main extends MIDlet {
    // "major.minor": the sign-in request sends it as major * 100 + minor
    public static String version = "1.0";
    public static final int tcpMode = 1;
    public static final int httpMode = 2;
    // -1 before a choice is stored
    public static int connectionMode = ChatCanvas.loadOption(10);

    private ChatCanvas canvas;

    protected void startApp() {
        // startApp runs again on every resume, so the canvas is reused, keeping its open session
        // and chats.
        if (canvas == null) {
            canvas = new ChatCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        notifyDestroyed();
    }
}
