package com.evnera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 3: the start, play and pause, and the controls outside the screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Host host = new Host();
    private final PlaybackService service = host.service;

    private final MediaSession session = Host.field(service, "mediaSession");
    /** What the system calls for media buttons and transport controls. */
    private final MediaSession.Callback media = Host.field(Host.field(session, "mCallback"), "mCallback");

    private void command(String action) { service.onStartCommand(new Intent(service, PlaybackService.class).setAction(action), 0, 1); Host.idle(); }

    @Test public void openingTheAppBindsTheServiceAndShowsItsTitle() throws Exception {
        assertEquals("", service.error);
        assertEquals(6, service.station.presets.length());
        assertTrue(Catalog.readAsset(host.activity, "track-library.json").contains("Прямой"));
        assertEquals("ic_evnera_notification", host.activity.getResources().getResourceEntryName(R.drawable.ic_evnera_notification));
        assertNotNull(host.text(TextView.class, service.model.playbackTitle()));
        assertNotNull(host.text(TextView.class, "На паузе"));
    }

    @Test public void playAndPauseFromTheScreen() {
        host.tap("Играть");
        assertTrue(service.playing);
        assertTrue(session.isActive());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(host.text(Button.class, "Пауза"));
        host.tap("Пауза");
        assertFalse(service.playing);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(host.text(Button.class, "Играть"));
    }

    @Test public void notificationAndMediaControls() {
        command(PlaybackService.PLAY);
        String first = service.model.playbackTitle();
        command(PlaybackService.NEXT);
        assertNotEquals(first, service.model.playbackTitle());
        assertNotNull(host.text(TextView.class, service.model.playbackTitle()));
        command(PlaybackService.PREVIOUS);
        assertEquals(first, service.model.playbackTitle());
        media.onSkipToNext();
        assertNotEquals(first, service.model.playbackTitle());
        media.onPause();
        assertFalse(service.playing);
        media.onPlay();
        assertTrue(service.playing);
        service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY)); Host.idle();
        assertFalse(service.playing);
        command(PlaybackService.STOP);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void focusLossPausesAndRegainResumes() {
        host.tap("Играть");
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); Host.idle();
        assertFalse(service.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); Host.idle();
        assertTrue(service.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); Host.idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); Host.idle();
        assertFalse(service.playing);
        assertNotNull(host.text(Button.class, "Играть"));
    }
}
