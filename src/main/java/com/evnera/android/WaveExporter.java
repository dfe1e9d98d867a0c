/*
 * Renders the composition to a WAV file at a content Uri on one background thread, allowing only
 * one export at a time, and reports the outcome with toasts on the main thread.
 */
package com.evnera.android;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class WaveExporter {

    /**
     * A single worker thread, so renders never run in parallel.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set while an export is queued or running; the worker clears it in its finally block.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    static void start(Context context, Uri destination, float[] state, int seconds,
                      int drumMode, float drumX, float drumY, int[] masks,
                      int style, float mood) {
        // The application context is kept so the background task holds no Activity.
        Context application = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        // compareAndSet lets only one caller claim the flag. A second start shows a notice and
        // returns without opening the destination.
        if (!busy.compareAndSet(false, true)) {
            Toast.makeText(application,
                    "Дождись окончания текущего экспорта", Toast.LENGTH_LONG).show();
            return;
        }

        // Copies are taken now, so edits made during rendering do not change the output.
        float[] snapshot = state.clone();
        int[] maskSnapshot = masks.clone();
        Toast.makeText(application,
                "Создаю WAV с начала композиции…", Toast.LENGTH_LONG).show();
        worker.execute(() -> {
            boolean saved = false;
            // Open failures, render exceptions and a LinkageError from native code all end with
            // saved left false.
            try (ParcelFileDescriptor descriptor = application.getContentResolver()
                    .openFileDescriptor(destination, "w")) {
                if (descriptor != null) {
                    saved = NativeAudio.exportWave(descriptor.getFd(), seconds, snapshot,
                            drumMode, drumX, drumY,
                            maskSnapshot[0], maskSnapshot[1], maskSnapshot[2],
                            style, mood);
                }
            } catch (Exception | LinkageError ignored) {
            } finally {
                busy.set(false);
            }
            // Copied into an effectively final local for the lambda posted to the main thread.
            boolean finalSaved = saved;
            main.post(() -> Toast.makeText(application,
                    finalSaved
                            ? "WAV сохранён. В файл включена только композиция."
                            : "Не удалось завершить экспорт WAV",
                    Toast.LENGTH_LONG).show());
        });
    }
}
