/*
 * Robolectric plays Android's part for the tests and the start: it creates PlaybackService, hands
 * its binder to the screen's bindService, opens MainActivity and runs the main looper.
 */
package com.evnera.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

final class Host {
    ServiceController<PlaybackService> services;
    ActivityController<MainActivity> screen;
    PlaybackService service;
    MainActivity activity;

    Host() { open(); }

    void open() {
        services = Robolectric.buildService(PlaybackService.class).create(); service = services.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlaybackService.class), service.onBind(null));
        screen = Robolectric.buildActivity(MainActivity.class).setup(); activity = screen.get(); idle();
    }

    /** Closes the screen and the service as Android does when the app goes away. */
    void close() { screen.pause().stop().destroy(); services.destroy(); idle(); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void pass(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    /** The first view of the type, in screen order after the TextView that shows from (or from the top), that passes the test. */
    @SuppressWarnings("unchecked")
    <T extends View> T find(String from, Class<T> type, Predicate<T> test) {
        View start = from == null ? null : find(null, TextView.class, view -> shows(view, from)); boolean[] seen = {start == null};
        return (T) first(activity.getWindow().getDecorView(), view -> {
            if (view == start) seen[0] = true;
            return seen[0] && view != start && type.isInstance(view) && test.test((T) view);
        });
    }

    /** A TextView (Button, Switch, EditText) that shows the text, marked or not, or a slider's title that starts with it. */
    <T extends TextView> T text(String from, Class<T> type, String text) { return find(from, type, view -> shows(view, text)); }

    <T extends TextView> T text(Class<T> type, String text) { return text(null, type, text); }

    private static boolean shows(TextView view, String text) {
        String shown = view.getText().toString().replace("● ", "");
        return shown.equals(text) || shown.startsWith(text + ":");
    }

    /** The EditText with this hint. */
    EditText input(String hint) { return find(null, EditText.class, view -> hint.equals(String.valueOf(view.getHint()))); }

    /** Taps the view that shows the text, the first after from, and lets the screen refresh. */
    void tap(String from, String text) { text(from, TextView.class, text).performClick(); idle(); }

    void tap(String text) { tap(null, text); }

    /** The first view of the type after a title, such as the SeekBar under a slider's title. */
    <T extends View> T after(String title, Class<T> type) { return find(title, type, view -> true); }

    /** A private field, for what only the system reaches (the media session's callback). */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try { java.lang.reflect.Field field = owner.getClass().getDeclaredField(name); field.setAccessible(true); return (T) field.get(owner); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private static View first(View view, Predicate<View> test) {
        if (test.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }
}
