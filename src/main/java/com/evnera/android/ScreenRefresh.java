/*
 * Runnable that holds a MainActivity, a Catalog, an int, two LinearLayouts and an ArrayList, all
 * fixed at construction. When run, it passes them unchanged to the activity's refreshScreen.
 */
package com.evnera.android;

import android.widget.LinearLayout;

import java.util.ArrayList;

public final class ScreenRefresh implements Runnable {
    public final MainActivity activity;
    public final Catalog model;
    public final int revision;
    public final LinearLayout head;
    public final LinearLayout body;
    public final ArrayList sections;

    public ScreenRefresh(MainActivity activity, Catalog model, int revision, LinearLayout head, LinearLayout body, ArrayList sections) {
        this.activity = activity;
        this.model = model;
        this.revision = revision;
        this.head = head;
        this.body = body;
        this.sections = sections;
    }

    @Override
    public final void run() {
        // The arguments keep their constructor order, and nothing is checked or changed on the way
        // through.
        this.activity.refreshScreen(this.model, this.revision, this.head, this.body, this.sections);
    }
}
