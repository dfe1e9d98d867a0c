/*
 * Runnable that holds a MainActivity, a Catalog, an int, two LinearLayouts and an ArrayList, all
 * fixed at construction. When run, it passes them unchanged to the activity's
 * lambda$refreshLocal$13.
 */
package com.evnera.android;

import android.widget.LinearLayout;

import java.util.ArrayList;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda29 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Catalog f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ LinearLayout f$4;
    public final /* synthetic */ ArrayList f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda29(MainActivity mainActivity, Catalog catalog, int i, LinearLayout linearLayout, LinearLayout linearLayout2, ArrayList arrayList) {
        this.f$0 = mainActivity;
        this.f$1 = catalog;
        this.f$2 = i;
        this.f$3 = linearLayout;
        this.f$4 = linearLayout2;
        this.f$5 = arrayList;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The arguments keep their constructor order, f$1 through f$5, and nothing is checked or
        // changed on the way through.
        this.f$0.lambda$refreshLocal$13(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
