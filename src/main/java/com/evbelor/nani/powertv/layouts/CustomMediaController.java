/*
 * A media controller that makes the activity show its share layout every time the controls are
 * shown, whatever timeout is passed.
 */
package com.evbelor.nani.powertv.layouts;

import android.widget.MediaController;

import com.evbelor.nani.powertv.activities.MainActivity;

/**
 * The player's controls. Each time they show, the activity's share layout shows with them.
 */
public class CustomMediaController extends MediaController {

    private final MainActivity activity;

    public CustomMediaController(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void show(int timeout) {
        // The controls are shown first and the share layout second, so both appear together on
        // each show.
        super.show(timeout);
        activity.showShareLayout();
    }
}
