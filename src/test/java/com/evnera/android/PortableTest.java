/*
 * Checks the portable mix, WAV export and the state kept across a restart, with files in a
 * temporary folder. pick stands in for the system document picker: it taps the button, checks the
 * request's MIME type and returns the file as the result. Tests for exports that finish later wait
 * for the final toast with awaitToast. The restart test closes and reopens the service and screen
 * on the same Host, then compares the state.
 */
package com.evnera.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 14 to 16: the portable mix, WAV export and the state kept across restarts. */
@RunWith(RobolectricTestRunner.class)
public class PortableTest {
    @Rule public final TemporaryFolder folder = new TemporaryFolder();
    private final Host host = new Host();

    /** Taps the button, then answers the document picker with the file, as the system would. */
    private void pick(String button, File file, String type) {
        // The tap must start the picker for a result; its request is taken and its MIME type
        // checked before the file Uri is returned with RESULT_OK.
        host.tap(button);
        ShadowActivity screen = shadowOf(host.activity);
        Intent request = screen.getNextStartedActivityForResult().intent;
        assertEquals(type, request.getType());
        screen.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))); Host.idle();
    }

    private static void awaitToast(String text) throws InterruptedException {
        // Sleeps in real time between idles so that work not driven by the looper can finish and
        // post its toast. After 400 rounds of 50 ms, about 20 s, the assertion below fails showing
        // the latest toast.
        for (int i = 0; i < 400 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) { Thread.sleep(50); Host.idle(); }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test public void exportedMixImportsBack() throws Exception {
        Catalog model = host.service.model; File file = folder.newFile("mix.json");
        host.tap("Ночь"); host.tap("Джаз");
        host.find("Малый", CheckBox.class, box -> true).performClick(); Host.idle();
        host.text(Switch.class, "Объявления включены").setChecked(true); host.tap("Сохранить объявления");
        // The file carries the tempo once; import mirrors it into slot 9.
        float[] values = model.values.clone(); values[9] = values[14]; int snare = model.drumMasks[1];
        pick("Экспорт микса", file, "application/json");
        assertEquals("Микс сохранён", ShadowToast.getTextOfLatestToast());
        assertEquals("night", new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("theme"));
        // Theme, style and drum pattern are changed so that the import has something to undo.
        host.tap("Рассвет"); host.tap("Амбиент"); host.tap("Шаффл");
        pick("Импорт микса", file, "application/json");
        assertArrayEquals(values, model.values, 1e-6f);
        assertEquals(1, model.intent.style);
        assertEquals(snare, model.drumMasks[1]);
        // Announcements were saved as on before the export, yet the station reports them off after
        // the import.
        assertFalse(host.service.station.settings.optBoolean("enabled"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Загружен микс: Ночь"));
    }

    @Test public void refusedFilesLeaveTheMixUntouched() throws Exception {
        Catalog model = host.service.model; StationModel station = host.service.station;
        File bad = folder.newFile("bad.json"); Files.write(bad.toPath(), "{not json".getBytes(StandardCharsets.UTF_8));
        float[] values = model.values.clone(); String settings = station.settings.toString();
        pick("Импорт микса", bad, "application/json");
        assertEquals("Файл отклонён, микс не изменён", ShadowToast.getTextOfLatestToast());
        JSONObject[] files = new JSONObject[4];
        // Four fresh exports are each broken in one field below: an unknown schema version, tempo
        // 200, a fractional scale of 2.5 and a missing eighth layer.
        for (int i = 0; i < files.length; i++) files[i] = station.exportMix(model);
        files[0].put("schemaVersion", 2);
        files[1].put("tempo", 200);
        files[2].getJSONObject("composition").put("scale", 2.5);
        files[3].getJSONArray("layers").remove(7);
        for (JSONObject file : files) {
            // fail throws AssertionError, which catch (Exception) does not take, so a file that is
            // accepted still fails the test.
            try { station.importMix(file, model); fail(file.toString()); } catch (Exception refused) { }
            assertArrayEquals(values, model.values, 0);
            assertEquals(settings, station.settings.toString());
        }
    }

    @Test public void waveExportWritesTheAskedLength() throws Exception {
        File file = folder.newFile("mix.wav");
        host.tap("30 с");
        pick("Сохранить WAV", file, "audio/wav");
        awaitToast("WAV сохранён. В файл включена только композиция.");
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // 16-bit samples at 44 100 Hz, 2 bytes each, for 30 s: 30 × 44 100 × 2 = 2 646 000 data
        // bytes after the 44-byte header.
        assertEquals(44 + 30 * 44100 * 2, wav.capacity());
        assertEquals("RIFF", new String(wav.array(), 0, 4, StandardCharsets.US_ASCII));
        // Standard RIFF layout: offset 4 holds the file size minus 8, offset 24 the sample rate,
        // 34 the bits per sample and 40 the data size.
        assertEquals(wav.capacity() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(30 * 44100 * 2, wav.getInt(40));
        // A peak above 1000 shows that the file holds sound, not silence.
        short peak = 0; for (int i = 44; i < wav.capacity(); i += 2) peak = (short) Math.max(peak, wav.getShort(i));
        assertTrue(peak > 1000);
    }

    @Test public void secondWaveExportIsRefusedWhileOneRuns() throws Exception {
        // Ten minutes keeps the first export running when the second pick arrives, and /dev/null
        // discards the output.
        host.tap("10 мин");
        pick("Сохранить WAV", new File("/dev/null"), "audio/wav");
        pick("Сохранить WAV", new File("/dev/null"), "audio/wav");
        assertEquals("Дождись окончания текущего экспорта", ShadowToast.getTextOfLatestToast());
        // Waits for the first export to finish so it does not outlast the test.
        awaitToast("WAV сохранён. В файл включена только композиция.");
    }

    @Test public void stateComesBackAfterARestart() throws Exception {
        host.tap("Поток"); host.tap("Минимал"); host.tap("Перкуссия"); host.tap("Пентатоника"); host.tap("15 мин");
        host.after("master", SeekBar.class).setProgress(600); Host.idle();
        host.input("Бренд").setText("Мира"); host.tap("Сохранить объявления");
        host.tap("Режимы прослушивания", "Глубина");
        float[] values = host.service.model.values.clone();
        // close and open replace the service and the activity on the same Host, so the model is
        // read again from host.service below.
        host.close(); host.open();
        Catalog model = host.service.model;
        assertArrayEquals(values, model.values, 0);
        assertEquals("depth", model.selectedModeId);
        assertTrue(model.modeOwned());
        assertEquals(2, model.drumMode);
        assertEquals(4, model.intent.style);
        assertEquals(15, model.timerMinutes);
        assertEquals("Мира", host.service.station.settings.getString("brand"));
        assertEquals("Мира", host.input("Бренд").getText().toString());
    }
}
