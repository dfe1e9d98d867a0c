/*
 * Checks that the basic recipe, the listening modes, the palette tracks, the themes and the
 * catalog modes set the Catalog as expected when their buttons and sliders are used. Each test
 * taps views through Host, which idles the main looper, and then reads slots, mode fields or the
 * selected state of views. A few tests call MusicPalette's static helpers directly.
 */
package com.evnera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 7: the basic recipe, listening modes, the music palette, themes and catalog modes. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    private final Host host = new Host();
    private final Catalog model = host.service.model;

    @Test public void basicRecipeFromTheScreen() {
        host.tap("Сон");
        assertEquals("Сон · Спокойно", model.basicSummary());
        assertEquals(46f, model.values[14], 0);
        host.tap("Тепло");
        assertNotNull(host.text(TextView.class, "Сон · Тепло"));
        host.text(Switch.class, "Наушники").performClick(); Host.idle();
        assertTrue(model.basicHeadphones());
        assertEquals(0.06f, model.values[5], 1e-6);
        float seed = model.values[36];
        // New composition advances the seed by 7919 modulo 1 048 576 and keeps the recipe; from
        // seed 1 048 000 the next would be (1 048 000 + 7919) mod 1 048 576 = 7 343.
        host.tap("Новая композиция");
        assertEquals((seed + 7919) % 1048576, model.values[36], 0);
        assertEquals("Сон · Тепло", model.basicSummary());
    }

    @Test public void listeningModeOwnsTheMixAndTuningRebuildsIt() {
        host.tap("Разгрузка");
        assertTrue(model.modeOwned());
        assertEquals("unwind", model.selectedModeId);
        assertEquals(58f, model.values[14], 0);
        // While a mode owns the mix, the tuning slider's position is not copied into the slot: at
        // full travel Природа is expected to give 0.35 in slot 3, and the mode stays owned.
        host.after("Природа", SeekBar.class).setProgress(1000); Host.idle();
        assertEquals(0.35f, model.values[3], 1e-6);
        assertTrue(model.modeOwned());
        host.text(Switch.class, "Наушники (бинауральный ритм)").performClick(); Host.idle();
        assertEquals(0.055f, model.values[5], 1e-6);
        host.tap("Сбросить настройку");
        assertEquals(0.6f, model.modeTuning[3], 0);
        assertTrue(host.after("Ритм", SeekBar.class).isEnabled());
        // The from title keeps this tap on the Сон entry under the listening modes, not on the
        // basic recipe's Сон button.
        host.tap("Режимы прослушивания", "Сон");
        assertEquals("sleep", model.selectedModeId);
        assertFalse(host.after("Ритм", SeekBar.class).isEnabled());
        // Sleep names no drum or pulse maximum: both layers stay silent.
        assertEquals(0f, model.values[18], 0);
        assertEquals(0f, model.values[20], 0);
    }

    @Test public void manualChangeTurnsTheModeIntoTheCustomMix() {
        float melody = model.modeTuning[0], level = model.values[12];
        // Any manual mixer change drops mode ownership; after that the Мелодия tuning slider must
        // change neither the stored tuning nor slot 12.
        host.after("reverb", SeekBar.class).setProgress(900); Host.idle();
        assertFalse(model.modeOwned());
        assertNotNull(host.text(TextView.class, "Свой микс"));
        host.after("Мелодия", SeekBar.class).setProgress(1000); Host.idle();
        assertEquals(melody, model.modeTuning[0], 0);
        assertEquals(level, model.values[12], 0);
    }

    @Test public void journeyModeAdvancesWhilePlaying() {
        host.tap("Порог");
        float tempo = model.values[14];
        host.tap("Играть");
        // 300 s of looper time while playing should bring modeElapsed to within 1.5 of 300 and
        // lower the tempo, with the mode still owning the mix.
        Host.pass(Duration.ofSeconds(300));
        assertEquals(300, model.modeElapsed, 1.5);
        assertTrue(model.values[14] < tempo);
        assertTrue(model.modeOwned());
    }

    @Test public void paletteTrackMovesTheSeedIntoItsRange() {
        int theme = Math.round(model.values[15]);
        // NAMES is indexed by theme, then by track; slot 15 holds the theme index and is rounded
        // here.
        host.tap(MusicPalette.NAMES[theme][3]);
        assertEquals(3, MusicPalette.index(Math.round(model.values[36])));
        assertTrue(host.text(TextView.class, MusicPalette.NAMES[theme][3]).isSelected());
    }

    @Test public void paletteSeedKeepsItsOffsetWithinTheTarget() {
        // Worked cases: seed 104 860 moved to range 3 gives 314 575; the top seed 1 048 575 moved
        // to range 0 gives 104 856; 104 857 moved to range 9 gives 1 048 575; a negative seed of
        // −5 moved to range 9 gives 943 719.
        assertEquals(314_575, MusicPalette.seed(104_860, 3));
        assertEquals(104_856, MusicPalette.seed(1_048_575, 0));
        assertEquals(1_048_575, MusicPalette.seed(104_857, 9));
        assertEquals(943_719, MusicPalette.seed(-5, 9));
    }

    @Test public void themeAndCatalogModeFromTheScreen() {
        ImageView cover = host.after(null, ImageView.class);
        Bitmap before = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        host.tap("Ночь");
        assertEquals(4f, model.values[15], 0);
        assertEquals("Ночь", model.playbackTitle());
        assertNotNull(host.text(TextView.class, "Ночь"));
        assertNotEquals(before, ((BitmapDrawable) cover.getDrawable()).getBitmap());
        // Бодрость sets slots 10 and 19 to 0.5 each, in line with slot 10 being 1 − slot 19.
        host.tap("Бодрость");
        assertEquals(96f, model.values[14], 0);
        assertEquals(0.5f, model.values[10], 0);
        assertEquals(0.5f, model.values[19], 0);
    }
}
