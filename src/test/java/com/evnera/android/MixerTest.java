/*
 * Checks that the mixer, the XY pad, the drum designer, the musical intent and the sleep timer put
 * the expected numbers into the service's Catalog. Each test drives a view through Host and idles
 * the main looper so the change reaches the model, then reads Catalog slots by index. A few tests
 * call the service or Catalog directly instead.
 */
package com.evnera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 to 11: the mixer and XY pad, the drum designer, the musical intent and the sleep timer. */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own service and Catalog,
     * read once from the Host after it has opened.
     */
    private final Host host = new Host();
    private final PlaybackService service = host.service;
    private final Catalog model = service.model;

    @Test public void mixerSlidersScaleAndTonic() {
        // Idling runs whatever the slider's listener posted before the model is read; progress 250
        // is expected as 0.25 in slot 0.
        host.after("master", SeekBar.class).setProgress(250); Host.idle();
        assertEquals(0.25f, model.values[0], 1e-6);
        host.after("tempo", SeekBar.class).setProgress(1000); Host.idle();
        assertEquals(110f, model.values[14], 0);
        assertNotNull(host.text(TextView.class, "tempo: 110"));
        host.tap("Лад", "Дорийский");
        assertEquals(2f, model.values[34], 0);
        host.tap("Тоника", "По музыкальной теме");
        assertEquals(-1f, model.values[35], 0);
        host.tap("Тоника", "Ре");
        assertEquals(2f, model.values[35], 0);
    }

    @Test public void xyPadSetsMovementAndWarmth() {
        XYPad pad = host.after(null, XYPad.class);
        pad.layout(0, 0, 300, 300);
        float density = pad.getResources().getDisplayMetrics().density, inset = 18 * density;
        // The pad keeps an 18 dp inset, so the touch lands a quarter of the way across the inner
        // width and on its top edge: x = 18d + (300 − 36d) / 4 for density d. That is expected as
        // 0.25 along x and as 1 in slot 19, so the top edge gives 1.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, inset + (300 - 2 * inset) / 4, inset, 0)); Host.idle();
        for (int index : new int[]{17, 24, 26, 28, 30}) assertEquals(0.25f, model.values[index], 1e-3);
        assertEquals(1f, model.values[19], 0);
        assertEquals(0f, model.values[10], 0);
    }

    @Test public void drumStepsPresetsAndMode() {
        int kick = model.drumMasks[0];
        // The first CheckBox after the Бочка title toggles bit 0 of the kick mask, so XOR with 1
        // gives the expected mask.
        host.find("Бочка", CheckBox.class, box -> true).performClick(); Host.idle();
        assertEquals(kick ^ 1, model.drumMasks[0]);
        host.tap("Шаффл");
        assertEquals(0x2449, model.drumMasks[0]);
        assertEquals(0x1090, model.drumMasks[1]);
        assertEquals(0x9249, model.drumMasks[2]);
        host.tap("Электро");
        assertEquals(1, model.drumMode);
        host.after("Яркость", SeekBar.class).setProgress(800); Host.idle();
        assertEquals(0.8f, model.drumX, 1e-6);
        assertEquals(0x2449, model.drumMasks[0]);
    }

    @Test public void drumDesignRefusesABadModeAndCutsMasks() {
        service.drumDesign(3, 0.1f, 0.1f, 1, 1, 1);
        assertEquals(0x1111, model.drumMasks[0]);
        service.drumDesign(2, 1.5f, Float.NaN, 1, 1, 1);
        assertEquals(0x1111, model.drumMasks[0]);
        // The accepted call clamps x 1.5 to 1 and y −1 to 0, and keeps only the low 16 bits of
        // each mask: 0x12345 becomes 0x2345, and both 0x1ffff and −1 become 0xffff.
        service.drumDesign(2, 1.5f, -1f, 0x12345, 0x1ffff, -1);
        assertEquals(1f, model.drumX, 0);
        assertEquals(0f, model.drumY, 0);
        assertEquals(0x2345, model.drumMasks[0]);
        assertEquals(0xffff, model.drumMasks[1]);
        assertEquals(0xffff, model.drumMasks[2]);
    }

    @Test public void musicalIntentStyleAndMood() {
        host.tap("Джаз");
        assertEquals(1, model.intent.style);
        host.after("Настроение", SeekBar.class).setProgress(900); Host.idle();
        assertEquals(0.9f, model.intent.mood, 1e-6);
        assertEquals(1, model.intent.style);
    }

    @Test public void sleepTimerCountsDownFadesAndPauses() throws Exception {
        host.tap("Играть");
        host.tap("1 мин");
        assertNotNull(host.text(TextView.class, "Осталось 1:00"));
        Host.pass(Duration.ofSeconds(30));
        assertNotNull(host.find(null, TextView.class, view -> view.getText().toString().matches("Осталось 0:3[01]")));
        // effectiveMaster is private and is reached by reflection; with 30 s left it still equals
        // slot 0, so no fade has begun.
        Method master = PlaybackService.class.getDeclaredMethod("effectiveMaster"); master.setAccessible(true);
        assertEquals(model.values[0], (float) master.invoke(service), 1e-6);
        // At 54 s fewer than 15 s remain, and the master is expected to scale with the time left:
        // with 6 s left, 6 000 / 15 000 gives 0.4 of slot 0.
        Host.pass(Duration.ofSeconds(24));
        long left = (long) Host.field(service, "deadline") - SystemClock.elapsedRealtime();
        assertTrue(left > 0 && left < 15_000);
        assertEquals(model.values[0] * left / 15_000f, (float) master.invoke(service), 1e-6);
        // At 61 s the deadline has passed: playback stops, nothing remains, and the chosen minutes
        // stay at 1.
        Host.pass(Duration.ofSeconds(7));
        assertFalse(service.playing);
        assertEquals(0, service.remainingSeconds());
        assertEquals(1, model.timerMinutes);
    }

    @Test public void sanitizeClampsAndRounds() {
        // Worked cases per slot: 6.7 in slot 15 gives 6, 2.5 in slot 34 rounds up to 3, −4 in slot
        // 35 gives −1, 2e6 in slot 36 gives 1 048 575. A NaN gives 80 in slot 7 and 0 in slot 21.
        assertEquals(6f, Catalog.sanitize(15, 6.7f), 0);
        assertEquals(3f, Catalog.sanitize(34, 2.5f), 0);
        assertEquals(-1f, Catalog.sanitize(35, -4f), 0);
        assertEquals(1_048_575f, Catalog.sanitize(36, 2e6f), 0);
        assertEquals(80f, Catalog.sanitize(7, Float.NaN), 0);
        assertEquals(35f, Catalog.sanitize(14, Float.NEGATIVE_INFINITY), 0);
        assertEquals(0f, Catalog.sanitize(21, Float.NaN), 0);
        assertEquals(1f, Catalog.sanitize(0, 1.5f), 0);
        // Setting slot 19 also writes slot 10 as 1 − 0.3 = 0.7.
        model.set(19, 0.3f);
        assertEquals(0.7f, model.values[10], 1e-6);
    }
}
