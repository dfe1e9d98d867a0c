/*
 * The app's start here: Robolectric, the app's host, opens MainActivity over the bound service
 * (with the native stand-in from stubs/) and prints what the screen shows, one visible view a line.
 * Run it with the README's start command; its name keeps it out of the ordinary test run.
 */
package com.evnera.android;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() {
        print(new Host().activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view; String shown = text.getText().toString();
            if (shown.isEmpty() && view instanceof EditText) shown = "[" + text.getHint() + "]";
            if (view instanceof CompoundButton) shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
            if (!shown.isEmpty()) System.out.println(shown);
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
