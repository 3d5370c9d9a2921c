package org.belrovan.android.mapview;

import org.belrovan.android.mapview.pinoverlays.Controller;

/**
 * The cache of markers behind an AccidentFragment: it runs while the map is shown, pauses with it,
 * and is dropped when the fragment is destroyed.
 */
public class Cache {

    private Controller controller_;
    private AccidentFragment fragment_;
    private boolean running_;

    public Cache(Controller controller, AccidentFragment fragment) {
        controller_ = controller;
        fragment_ = fragment;
    }

    public void start() {
        running_ = true;
    }

    public void stop() {
        running_ = false;
    }

    public void stopCold() {
        stop();
        controller_ = null;
        fragment_ = null;
    }
}
