/*
 * Checks store announcements and retail presets. Some tests go through the screen with a
 * Robolectric TextToSpeech whose voice list and init result are supplied by voiceReady. Others
 * call StationModel directly with hand-built settings. The spoken text and the engine parameters
 * are read back from the TextToSpeech shadow. poll, announcement and dayOverlay are checked with
 * worked inputs.
 */
package com.evnera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;

import java.time.Duration;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Jobs 12 and 13: store announcements and retail presets. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private final Host host = new Host();
    private final PlaybackService service = host.service;
    private final StationModel station = service.station;
    /**
     * This is the last TextToSpeech built while Host was opening, so it is read only after the
     * host field is set.
     */
    private final TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();

    /** A Russian offline voice, and the engine's init reported as the system would report it. */
    private void voiceReady() {
        // The voice is added before the init callback runs, so it is already there when the
        // service handles SUCCESS.
        ShadowTextToSpeech.addVoice(new Voice("ru-RU-local", new Locale("ru", "RU"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet()));
        shadowOf(speech).getOnInitListener().onInit(TextToSpeech.SUCCESS); Host.idle();
    }

    private void fill(String brand, String interval) {
        host.text(Switch.class, "Объявления включены").setChecked(true);
        host.text(Switch.class, "Голос включён").setChecked(true);
        host.input("Бренд").setText(brand);
        host.input("Интервал, тактов (8–128)").setText(interval);
        host.tap("Сохранить объявления");
    }

    @Test public void savedAnnouncementIsSpokenOverDuckedMusic() {
        voiceReady();
        assertEquals("Системный голос · работает офлайн", service.voiceStatus);
        host.tap("ru-RU-local");
        fill("Мира!", "8");
        assertEquals("ru-RU-local", station.settings.optString("voiceIdentifier"));
        assertTrue(station.settings.optBoolean("enabled"));
        host.tap("Играть");
        // With an 8-bar interval nothing is spoken in the first 200 s, but something is by 300 s.
        // The brand typed as Мира! is expected to open the text as "Мира. ".
        Host.pass(Duration.ofSeconds(200));
        assertNull(shadowOf(speech).getLastSpokenText());
        Host.pass(Duration.ofSeconds(100));
        assertTrue(shadowOf(speech).getLastSpokenText().startsWith("Мира. "));
        // The volume passed to the engine is master × 0.7, and playback must go on through the
        // announcement.
        assertEquals(service.model.values[0] * 0.7f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 1e-6);
        assertTrue(service.playing);
    }

    @Test public void previewSpeaksAtOnceOnlyWithAVoice() {
        host.tap("Прослушать");
        assertNull(shadowOf(speech).getLastSpokenText());
        voiceReady();
        host.input("Предложение").setText("кофе за полцены");
        fill("", "32");
        host.tap("Прослушать");
        assertTrue(shadowOf(speech).getLastSpokenText().endsWith(": кофе за полцены."));
    }

    @Test public void retailPresetFromTheScreen() {
        // Turning off the time-of-day switch and saving is why applyDay returns false at the end.
        host.text(Switch.class, "Подстраивать под время суток").setChecked(false);
        host.tap("Сохранить объявления");
        host.tap("Готовые решения для бизнеса", "Отель");
        assertEquals("hotel", station.retailId);
        assertEquals(58f, service.model.values[14], 0);
        assertEquals("hotel", station.settings.optString("venue"));
        assertTrue(host.text("Готовые решения для бизнеса", Button.class, "Отель").isSelected());
        // A mixer change keeps the preset id, but saving announcements clears it and deselects the
        // button.
        host.after("reverb", SeekBar.class).setProgress(900); Host.idle();
        assertEquals("hotel", station.retailId);
        host.tap("Сохранить объявления");
        assertEquals("", station.retailId);
        assertFalse(host.text("Готовые решения для бизнеса", Button.class, "Отель").isSelected());
        assertFalse(station.applyDay(service.model));
    }

    @Test public void normalizeCleansLimitsAndDeduplicates() throws Exception {
        // The first message has doubled spaces and a tab and collapses into a duplicate of the
        // second; the third is blank; twenty more push the list past the cap of 12.
        JSONArray messages = new JSONArray().put("  Скидки\tна  кофе ").put("Скидки на кофе").put("\n");
        for (int i = 0; i < 20; i++) messages.put("Сообщение " + i);
        JSONObject settings = StationModel.normalize(new JSONObject().put("venue", "bar").put("brand", "x".repeat(100))
                .put("intervalBars", 200).put("voiceVolume", -3).put("messages", messages).put("extra", 1));
        // Venue bar becomes cafe, the brand is cut to 80 characters, the interval is clamped to
        // 128, a negative volume is raised to 0 and the unknown key is dropped.
        assertEquals("cafe", settings.getString("venue"));
        assertEquals(80, settings.getString("brand").length());
        assertEquals(128, settings.getInt("intervalBars"));
        assertEquals(0, settings.getDouble("voiceVolume"), 0);
        assertEquals(12, settings.getJSONArray("messages").length());
        assertEquals("Скидки на кофе", settings.getJSONArray("messages").getString(0));
        assertEquals("Сообщение 0", settings.getJSONArray("messages").getString(1));
        assertFalse(settings.has("extra"));
        // Null settings give the default interval of 32; clean cuts to the given length without
        // trimming, so "ab cd" at 3 keeps its trailing space.
        assertEquals(32, StationModel.normalize(null).getInt("intervalBars"));
        assertEquals("ab ", StationModel.clean("ab cd", 3));
    }

    @Test public void pollRearmsOnChangeAndFiresInTheFirstTwoBarsOfADueBlock() throws Exception {
        station.settings = StationModel.normalize(new JSONObject().put("enabled", true).put("voiceEnabled", true).put("intervalBars", 8));
        // Expected pattern with an 8-bar interval: nothing at bars 10, 64, 130 and 159, and an
        // announcement at 96 and 161. After the brand changes, bars 224 and 256 stay silent, and
        // false as the second argument gives null.
        assertNull(station.poll(10, true));
        assertNull(station.poll(64, true));
        assertTrue(station.poll(96, true) != null);
        assertNull(station.poll(130, true));
        assertNull(station.poll(159, true));
        assertTrue(station.poll(161, true) != null);
        station.settings.put("brand", "Мира");
        assertNull(station.poll(224, true));
        assertNull(station.poll(256, true));
        assertNull(station.poll(300, false));
        assertNull(station.poll(320, true));
    }

    @Test public void offerTakesEveryThirdTurnWalkingTheOfferList() throws Exception {
        station.settings = StationModel.normalize(new JSONObject().put("offer", "чай в подарок"));
        JSONArray offers = station.catalog.getJSONObject("announcements").getJSONArray("offer");
        // Turns 0 and 1 skip the offer, while turns 2 and 5 carry it with different offer texts.
        // The cycle repeats after 3 × offers.length turns.
        assertFalse(station.announcement(0).contains("чай в подарок"));
        assertFalse(station.announcement(1).contains("чай в подарок"));
        assertTrue(station.announcement(2).contains("чай в подарок"));
        assertTrue(station.announcement(5).contains("чай в подарок"));
        assertNotEquals(station.announcement(2), station.announcement(5));
        assertEquals(station.announcement(2), station.announcement(2 + 3 * offers.length()));
        // Once own messages are set, turn 2 speaks one of them; with no brand the {brand}
        // placeholder adds nothing.
        station.settings.put("messages", new JSONArray().put("{brand}Своё"));
        assertEquals("Своё", station.announcement(2));
    }

    @Test public void dayOverlayEasesAndWraps() {
        // At hour 8 the first two factors are 0.95 and 0.925, and at hour 6 the first is 0.9.
        // Hours wrap by 24, so −16 matches 8 and 25 matches 1.
        assertEquals(0.95, station.dayOverlay(8)[0], 1e-9);
        assertEquals(0.925, station.dayOverlay(8)[1], 1e-9);
        assertEquals(station.dayOverlay(8)[2], station.dayOverlay(-16)[2], 1e-9);
        assertEquals(station.dayOverlay(1)[0], station.dayOverlay(25)[0], 1e-9);
        assertEquals(0.9, station.dayOverlay(6)[0], 1e-9);
    }
}
