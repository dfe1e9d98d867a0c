/*
 * Delays stopping the audio after a pause or a focus refusal. Both schedule one shared finish
 * action 600 ms ahead and replace any earlier one, and playGranted cancels it. Cancellation relies
 * on the Scheduler recognising the same Runnable instance.
 */
package com.evnera.android;

import java.util.function.BooleanSupplier;

final class PauseCleanup {
    interface Scheduler {
        void after(long delayMillis, Runnable action);

        void cancel(Runnable action);
    }

    private final Scheduler scheduler;
    private final Runnable finish;

    PauseCleanup(
            Scheduler scheduler,
            BooleanSupplier playing,
            Runnable pauseAudio,
            Runnable releaseWake) {
        this.scheduler = scheduler;
        finish =
                () -> {
                    // This checks again when it fires, so playback that resumed during the delay
                    // is left running.
                    if (playing.getAsBoolean()) {
                        return;
                    }
                    try {
                        pauseAudio.run();
                    } finally {
                        releaseWake.run();
                    }
                };
    }

    void paused() {
        schedule();
    }

    void focusDenied() {
        schedule();
    }

    void playGranted() {
        scheduler.cancel(finish);
    }

    private void schedule() {
        // Cancelling first keeps at most one finish pending, so repeated pauses push it back
        // instead of piling up.
        scheduler.cancel(finish);
        scheduler.after(600, finish);
    }
}
