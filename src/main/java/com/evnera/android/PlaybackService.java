/*
 * Runs generative music as a bound and started service. It owns the catalog model, the native
 * audio engine and the station model, and pushes model values into the engine. It keeps audio
 * focus, a wake lock, the media session and the notification in step with playback. UI code binds
 * through LocalBinder, calls the control methods and registers observers; notification and media
 * buttons end in play, pause or changeTheme. State lives on the main-thread handler, which also
 * runs a one-second tick for timers and retries, and a station tick that may speak announcements
 * over ducked music.
 */
package com.evnera.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PlaybackService extends Service {
    /**
     * Intent actions used by the notification buttons; onStartCommand maps each to play, pause, a
     * theme or mode step, or a full stop.
     */
    public static final String PLAY = "com.evnera.android.PLAY";
    public static final String PAUSE = "com.evnera.android.PAUSE";
    public static final String NEXT = "com.evnera.android.NEXT";
    public static final String PREVIOUS = "com.evnera.android.PREVIOUS";
    public static final String STOP = "com.evnera.android.STOP";

    interface Observer { void changed(); }
    /**
     * In-process binding hands clients the service object itself, so they call its package-private
     * methods directly.
     */
    final class LocalBinder extends Binder { PlaybackService service() { return PlaybackService.this; } }

    private final LocalBinder binder = new LocalBinder();
    private final ArrayList<Observer> observers = new ArrayList<>();
    /**
     * The main-looper handler receives focus changes, session callbacks and re-posted speech
     * events, and runs the ticks and the debounced save, so the fields below need no locking among
     * those paths.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    Catalog model; private NativeAudio audio; private AudioManager audioManager; private AudioFocusRequest focusRequest;
    private MediaSession mediaSession; private PowerManager.WakeLock wakeLock; private Bitmap artwork;
    private static final String CHANNEL = "evnera.playback"; private static final int NOTIFICATION = 11;
    /**
     * revision is bumped whenever a whole composition, theme, mode or import replaces the values,
     * so a reader can spot that change without comparing values. resumeOnFocus records that a
     * transient focus loss interrupted playback.
     */
    boolean playing = false; int revision = 0; private boolean foreground = false; private boolean resumeOnFocus = false;
    private boolean destroyed = false;
    private boolean preparedModeSession = false;
    /**
     * duck scales the master while another app holds ducking focus. deadline is the sleep-timer
     * end in elapsedRealtime milliseconds, with 0 meaning no timer. lastModeClock is the instant
     * mode time was last measured.
     */
    private float duck = 1.0f; private long deadline = 0; private long lastModeClock = SystemClock.elapsedRealtime();
    private long lastModeSave = 0;
    String error = "";
    /**
     * Debounced save: callers remove it and re-post it 350 ms ahead, so a burst of slider moves
     * ends in a single model.save about 350 ms after the last change.
     */
    private final Runnable persist = () -> { if (model != null) model.save(); };
    /**
     * PauseCleanup gets the main handler for delayed work, a live view of playing, a way to pause
     * the native output and a way to drop the wake lock; play and pause report focus grants,
     * denials and pauses to it.
     */
    private final PauseCleanup cleanup = new PauseCleanup(new PauseCleanup.Scheduler() {
        @Override public void cancel(Runnable r) { handler.removeCallbacks(r); }
        @Override public void after(long ms, Runnable r) { handler.postDelayed(r, ms); }
    }, () -> playing, () -> { if (audio != null) audio.pause(); }, this::releaseWake);

    /**
     * An audio-becoming-noisy broadcast, such as headphones unplugging, pauses for good: the sleep
     * timer is cleared and focus is given up.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { pause(false); }
    };
    /**
     * Runs every second until destroy. It advances mode time, renews the wake lock after 300000
     * ms, and retries a failed native output, pausing if the retry fails.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            checkpointMode();
            if (playing && SystemClock.elapsedRealtime() - lastWakeRenewal > 300000L) holdWake();
            if (playing && audio.hasError() && !audio.start()) {
                pause(false); error = "Аудиовыход недоступен. Нажми Play, чтобы повторить."; notifyObservers();
            }
            // While a timer runs, the master is recomputed each second so the last 15 seconds fade
            // out; at or past the deadline it pauses instead. Observers are told either way so a
            // countdown can refresh.
            if (playing && deadline > 0) {
                if (SystemClock.elapsedRealtime() >= deadline) pause(false);
                else updateMaster(); notifyObservers();
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Polls the station with the engine's music step and speaks a returned message only while the
     * master is above zero. Polling runs every 100 ms while music plays or speech is active,
     * otherwise every second.
     */
    private final Runnable stationTick = new Runnable() {
        @Override public void run() {
            if (destroyed) return;
            if (station != null && audio != null) {
                String message = station.poll(audio.musicStep(), playing);
                if (message != null && model.values[0] > 0f) speak(message, false);
            }
            handler.postDelayed(this, playing || activeSpeech != null ? 100 : 1000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        // If any core object fails to build, including by a LinkageError, the service stays alive
        // with only an error message set. model or audio then stays null, which every entry point
        // checks.
        try {
            model = new Catalog(this); audio = new NativeAudio(); station = new StationModel(this);
        } catch (Exception | LinkageError e) {
            error = "Не удалось подготовить звук. Переустанови сборку."; return;
        }
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Evnera:Audio");
        // Not reference counted, so one release drops the lock however many renewing acquires came
        // before.
        wakeLock.setReferenceCounted(false);
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Focus events arrive on the main handler. The service ducks by scaling its own master, so
        // the system is told not to pause it when ducked.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes).setOnAudioFocusChangeListener(this::focusChanged, handler).setWillPauseWhenDucked(false).build();
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Музыка Тише", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Фоновое воспроизведение и управление музыкой"); channel.setShowBadge(false);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Media buttons and system transport controls reach the same play, pause and step methods
        // the notification uses.
        mediaSession = new MediaSession(this, "Тише");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setSessionActivity(contentIntent());
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(false); }
            @Override public void onStop() { pause(false); stopSelf(); }
            @Override public void onSkipToNext() { changeTheme(1); }
            @Override public void onSkipToPrevious() { changeTheme(-1); }
        }, handler);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The first push of all stored values sends master as 0 because playing is still false.
        applyAll(); updateMetadata(); updatePlayback(); handler.post(tick); prepareSpeech();
        handler.post(stationTick);
    }

    @Override public IBinder onBind(Intent intent) { return binder; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent, or after a failed onCreate, nothing starts, and a missing engine also
        // stops the service. START_NOT_STICKY keeps the system from recreating the service after
        // it is killed.
        if (intent == null || model == null || audio == null) { if (audio == null) stopSelf(); return START_NOT_STICKY; }
        String action = intent.getAction();
        if (PLAY.equals(action)) play(); else if (PAUSE.equals(action)) pause(false);
        else if (NEXT.equals(action)) changeTheme(1); else if (PREVIOUS.equals(action)) changeTheme(-1);
        else if (STOP.equals(action)) { pause(false); stopSelf(); }
        return START_NOT_STICKY;
    }
    void observe(Observer observer) { observers.add(observer); observer.changed(); }
    void removeObserver(Observer observer) { observers.remove(observer); }
    /**
     * Iterates a copy so an observer may add or remove observers from inside changed.
     */
    private void notifyObservers() { for (Observer observer : new ArrayList<>(observers)) observer.changed(); }

    /**
     * Index 0 is the master and goes through effectiveMaster, so duck, pause and sleep fade still
     * apply. If the change ends mode ownership, metadata and observers refresh. A master change
     * also cuts any speech. The save is debounced.
     */
    void parameter(int index, float value) {
        if (model == null || audio == null) return;
        checkpointMode();
        boolean owned = model.modeOwned(); model.set(index, value);
        audio.set(index, index == 0 ? effectiveMaster() : model.values[index]);
        if (owned && !model.modeOwned()) { updateMetadata(); updatePlayback(); notifyObservers(); }
        if (index == 0) { cancelVoice(); updateMaster(); }
        handler.removeCallbacks(persist); handler.postDelayed(persist, 350);
    }
    /**
     * Writes the same value to index 17 and then to 24, 26, 28 and 30, each through parameter.
     */
    void movement(float value) {
        parameter(17, value);
        for (int i : new int[]{24,26,28,30}) parameter(i, value);
    }
    /**
     * Rebuilds the basic composition from the rounded value at index 36 and the current headphone
     * setting, so only the chosen goal or mood differs.
     */
    void basicGoal(String id) {
        if (model == null || audio == null || !model.hasBasicGoal(id)) return;
        checkpointMode(); model.basicGoalId = id;
        model.applyBasic(Math.round(model.values[36]), model.basicHeadphones()); publishBasic();
    }
    void basicMood(String id) {
        if (model == null || audio == null || !model.hasBasicMood(id)) return;
        checkpointMode(); model.basicMoodId = id;
        model.applyBasic(Math.round(model.values[36]), model.basicHeadphones()); publishBasic();
    }
    void basicHeadphones(boolean enabled) {
        if (model == null || audio == null) return;
        checkpointMode(); model.setBasicHeadphones(enabled); publishBasic();
    }
    /**
     * Uses a new seed from nextBasicSeed, so the goal, mood and headphone choices stay while the
     * composition changes.
     */
    void newBasicComposition() {
        if (model == null || audio == null) return;
        checkpointMode();
        model.applyBasic(model.nextBasicSeed(), model.basicHeadphones()); publishBasic();
    }
    /**
     * Shared finish for changes that replace the composition. It bumps revision, resends every
     * value, saves at once rather than debounced, and refreshes session, notification and
     * observers.
     */
    private void publishBasic() { revision++; applyAll(); model.save(); updateMetadata(); updatePlayback(); notifyObservers(); }
    void theme(int value) {
        if (model == null || audio == null) return;
        checkpointMode();
        // The theme is clamped to 0 through 6, so 9 becomes 6 and -2 becomes 0.
        model.applyTheme(Math.max(0, Math.min(6, value))); revision++; applyAll(); model.save();
        updateMetadata(); updatePlayback(); notifyObservers();
    }
    void mode(int index) {
        if (model == null || audio == null) return;
        checkpointMode();
        model.applyMode(index); revision++; applyAll(); model.save();
        updateMetadata(); updatePlayback(); notifyObservers();
    }
    /**
     * Steps through sound modes when a mode owns playback, otherwise through the seven themes,
     * wrapping both ways. With 4 modes, index 0 and step -1 gives (0 - 1 + 4) % 4 = 3. Theme 6
     * with step 1 gives (6 + 1 + 7) % 7 = 0. An unknown selected id steps from index 0.
     */
    private void changeTheme(int step) {
        if (model == null) return;
        if (model.modeOwned()) {
            int index = 0; for (int i = 0; i < model.soundModes.length; i++)
                if (model.soundModes[i].optString("id").equals(model.selectedModeId)) index = i;
            soundMode(model.soundModes[
                    (index + step + model.soundModes.length) % model.soundModes.length
            ].optString("id"));
        } else theme((Math.round(model.values[15]) + step + 7) % 7);
    }
    void soundMode(String id) {
        if (model == null || audio == null || !model.hasSoundMode(id)) return;
        checkpointMode();
        model.selectSoundMode(id); publishBasic();
    }
    /**
     * Tuning applies only while a mode owns playback.
     */
    void modeTuning(int index, float value) {
        if (model == null || audio == null || !model.modeOwned()) return;
        checkpointMode();
        model.setModeTuning(index, value); publishTuning();
    }
    void modeHeadphones(boolean on) {
        if (model == null || audio == null || !model.modeOwned()) return;
        checkpointMode(); model.setModeHeadphones(on); publishTuning();
    }
    void resetModeTuning() {
        if (model == null || audio == null || !model.modeOwned()) return;
        checkpointMode();
        model.resetModeTuning(); publishTuning();
    }
    void newModeComposition() {
        if (model == null || audio == null) return;
        checkpointMode(); model.newModeComposition(); publishTuning();
    }
    void selectMusicPalette(int slot) {
        if (model == null || audio == null) return;
        checkpointMode(); model.selectMusicPalette(slot); publishTuning();
    }
    void flushModeState() {
        checkpointMode();
        if (model != null) model.save();
    }
    /**
     * Resends every value and debounces the save. Unlike publishBasic, it skips the revision bump,
     * the metadata refresh and the immediate save.
     */
    private void publishTuning() {
        applyAll(); handler.removeCallbacks(persist); handler.postDelayed(persist, 350); notifyObservers();
    }
    /**
     * Called first by nearly every control method and by each tick, so mode progress follows real
     * time. The clock moves even while paused, and play resets it too, so a 90-second pause adds
     * nothing. While playing, elapsed milliseconds become seconds for advanceMode. The engine is
     * refreshed only when the mode or the station's day changes something.
     */
    private void checkpointMode() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = Math.max(0, now - lastModeClock); lastModeClock = now;
        if (!playing || model == null || audio == null) return;
        if (model.advanceMode(elapsed / 1000.0)) applyAll();
        if (station != null && station.applyDay(model)) applyAll();
        // Model and station are saved at most once per 5000 ms from here, so the one-second tick
        // does not write every second.
        if (now - lastModeSave >= 5000) {
            model.save(); if (station != null) station.save(); lastModeSave = now;
        }
    }
    /**
     * Rejects modes outside 0 to 2 and non-finite coordinates, clamps x and y into 0 to 1, and
     * keeps the low 16 bits of each mask, so 0x12345 is stored as 0x2345.
     */
    void drumDesign(int mode, float x, float y, int kick, int snare, int hat) {
        if (model == null || audio == null || mode < 0 || mode > 2 || !Float.isFinite(x) || !Float.isFinite(y)) return;
        model.drumMode = mode; model.drumX = Math.max(0, Math.min(1, x));
        model.drumY = Math.max(0, Math.min(1, y));
        model.drumMasks[0] = kick & 0xffff; model.drumMasks[1] = snare & 0xffff;
        model.drumMasks[2] = hat & 0xffff; applyDrums(); handler.removeCallbacks(persist); handler.postDelayed(persist, 350);
    }
    private void applyDrums() {
        audio.drumDesign(model.drumMode, model.drumX, model.drumY, model.drumMasks[0], model.drumMasks[1], model.drumMasks[2]);
    }
    void musicalIntent(int style, float mood) {
        if (model == null || audio == null || style < 0 || style > 4 || !Float.isFinite(mood)) return;
        model.intent = new MusicalIntent(style, mood); audio.musicalIntent(model.intent.style, model.intent.mood);
        handler.removeCallbacks(persist); handler.postDelayed(persist, 350); notifyObservers();
    }
    /**
     * Sends parameter indices 0 through 36, with the master through effectiveMaster, then the
     * drums and the musical intent. After any bulk change the engine then matches the model in
     * full.
     */
    private void applyAll() {
        for (int p = 0; p < Catalog.PARAMETER_COUNT; p++) audio.set(p, p == 0 ? effectiveMaster() : model.values[p]);
        applyDrums();
        audio.musicalIntent(model.intent.style, model.intent.mood);
    }
    /**
     * This is the master sent to the engine: 0 while paused, otherwise stored master times duck
     * times a fade over the last 15 seconds. With master 0.8, duck 0.22 and 6000 ms left, the fade
     * is 0.4 and the result is 0.0704.
     */
    private float effectiveMaster() {
        float sleepFade = deadline > 0 ? Math.min(1f, Math.max(0f, (deadline - SystemClock.elapsedRealtime()) / 15000f)) : 1f;
        return playing ? model.values[0] * duck * sleepFade : 0f;
    }
    private void updateMaster() { if (audio != null) audio.set(0, effectiveMaster()); }
    /**
     * The deadline is armed only while playing; when paused it is cleared, and play arms it later
     * from timerMinutes. 30 minutes sets it 1,800,000 ms ahead, and 0 turns the timer off.
     */
    void timer(int minutes) { if (model == null) return; model.timerMinutes = minutes; deadline = playing && minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60000L : 0; model.save(); updateMaster(); notifyObservers(); }
    /**
     * Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and exactly 1000 ms
     * gives 1.
     */
    long remainingSeconds() { return deadline > 0 ? Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000) : 0; }
    private void startForegroundPlayer() {
        Notification notification = notification();
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICATION, notification);
        foreground = true;
    }
    void play() {
        if (model == null || audio == null || playing) return;
        if (model.modeOwned() && !preparedModeSession) {
            // Draw a fresh composition once per service session.
            model.newModeComposition(); preparedModeSession = true; applyAll(); model.save(); updateMetadata();
        }
        // Foreground starts before the focus request. The PLAY button starts the service through
        // getForegroundService, and the platform requires startForeground soon after that, even if
        // playback is then refused.
        error = ""; startForegroundPlayer();
        // On denied focus there is no resume and no timer, the engine goes silent, and the service
        // leaves the foreground with an error shown.
        if (audioManager.requestAudioFocus(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            resumeOnFocus = false; deadline = 0; updateMaster(); cleanup.focusDenied();
            error = "Сейчас звук занят другим приложением."; updatePlayback(); leaveForeground(); notifyObservers(); return;
        }
        cleanup.playGranted();
        // Resetting lastModeClock keeps paused time out of mode progress. A timer set while paused
        // starts now, while a deadline kept through a transient loss is left alone.
        playing = true; duck = 1f; resumeOnFocus = false; lastModeClock = SystemClock.elapsedRealtime();
        if (model.timerMinutes > 0 && deadline == 0)
            deadline = SystemClock.elapsedRealtime() + model.timerMinutes * 60000L;
        updateMaster(); holdWake();
        // If the native output won't start, the steps above are undone: playing goes off, the
        // timer is cleared, the wake lock is released and focus is given up.
        if (!audio.start()) {
            playing = false; deadline = 0; updateMaster(); releaseWake();
            audioManager.abandonAudioFocusRequest(focusRequest); cleanup.paused();
            error = "Аудиовыход недоступен. Нажми Play, чтобы повторить."; leaveForeground();
        }
        mediaSession.setActive(playing); updatePlayback(); notifyObservers();
    }
    /**
     * temporary is true only for a transient focus loss. resumeOnFocus survives repeated transient
     * losses, so a second loss while already paused still resumes. A permanent pause clears the
     * sleep timer; a temporary one keeps it, so regain can check whether it expired.
     */
    void pause(boolean temporary) {
        if (audio == null) return;
        checkpointMode(); cancelVoice(); if (station != null) station.reset();
        resumeOnFocus = temporary && (playing || resumeOnFocus); playing = false;
        if (!temporary) deadline = 0; updateMaster(); cleanup.paused();
        if (!temporary) {
            // A transient loss keeps the focus request so playback can resume on regain.
            audioManager.abandonAudioFocusRequest(focusRequest);
        }
        updatePlayback(); leaveForeground(); model.save(); notifyObservers();
    }
    // Android's wake-lock timeout is a leak guard, not a pause countdown.
    // Re-acquire a bounded wake lock on the existing checkpoint so a long
    // session cannot silently time out after ten minutes.
    private long lastWakeRenewal = 0;
    /**
     * Each acquire restarts the 600000 ms timeout. The tick renews after 300000 ms, leaving five
     * minutes of margin.
     */
    private void holdWake() {
        if (wakeLock != null) {
            wakeLock.acquire(600000L);
            lastWakeRenewal = SystemClock.elapsedRealtime();
        }
    }
    private void releaseWake() { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); }
    /**
     * On regain, a session paused by a transient loss resumes, unless its sleep timer ran out
     * meanwhile, in which case it pauses for good. Otherwise regain only lifts ducking. A ducking
     * loss drops the master to 22 percent.
     */
    private void focusChanged(int change) {
        if (change == AudioManager.AUDIOFOCUS_GAIN) {
            duck = 1f;
            if (resumeOnFocus) {
                resumeOnFocus = false;
                if (deadline > 0 && SystemClock.elapsedRealtime() >= deadline) pause(false); else play();
            } else updateMaster();
        } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) { duck = 0.22f; updateMaster(); }
        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pause(true);
        else if (change == AudioManager.AUDIOFOCUS_LOSS) pause(false);
    }
    /**
     * STOP_FOREGROUND_DETACH keeps the notification on screen; it is then posted again to show the
     * paused, dismissible state.
     */
    private void leaveForeground() { if (foreground) { stopForeground(STOP_FOREGROUND_DETACH); foreground = false; } if (mediaSession != null && model != null) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification()); }
    /**
     * Each action gets its own request code from its string hash. PLAY uses a foreground-service
     * start, and play then calls startForeground.
     */
    private PendingIntent action(String action) { Intent intent = new Intent(this, PlaybackService.class).setAction(action); int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE; if (PLAY.equals(action)) return PendingIntent.getForegroundService(this, action.hashCode(), intent, flags); return PendingIntent.getService(this, action.hashCode(), intent, flags); }
    private PendingIntent contentIntent() { return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    /**
     * Rebuilt from current state on every call: ongoing only while playing, the middle button
     * toggles between pause and play, and the skip labels name modes or themes. Swiping it away
     * sends STOP.
     */
    private Notification notification() {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_evnera_notification).setLargeIcon(artwork)
                .setContentTitle(model.playbackTitle())
                .setContentText(playing ? "Тише · играет локально" : "Тише · на паузе")
                .setContentIntent(contentIntent()).setDeleteIntent(action(STOP)).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT).setOngoing(playing).setShowWhen(false).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, model.modeOwned() ? "Предыдущий режим" : "Предыдущая тема", action(PREVIOUS)).build())
                .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Пауза" : "Играть", action(playing ? PAUSE : PLAY)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, model.modeOwned() ? "Следующий режим" : "Следующая тема", action(NEXT)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0,1,2)).build();
    }
    /**
     * Redraws 768-pixel artwork from the rounded theme at index 15 and the model accent; the
     * notification reuses this bitmap.
     */
    private void updateMetadata() {
        artwork = CoverArt.render(Math.round(model.values[15]), model.accent(), 768);
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, model.playbackTitle())
                .putString(MediaMetadata.METADATA_KEY_ARTIST, "Тише · локальная генеративная музыка")
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Тише").putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork).putBitmap(MediaMetadata.METADATA_KEY_ART, artwork).build());
    }
    /**
     * Position is unknown and speed is 1 or 0. The notification is refreshed here only in the
     * foreground, since leaveForeground posts its own.
     */
    private void updatePlayback() {
        if (mediaSession == null) return;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP;
        mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(actions).setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1f : 0f, SystemClock.elapsedRealtime()).build());
        if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification());
    }

    /**
     * speechSerial keeps every station utterance id unique. activeSpeech holds the only id allowed
     * to restore the music level.
     */
    private TextToSpeech speech; private boolean speechReady = false; private long speechSerial = 0;
    private String activeSpeech = null; String voiceStatus = "Голос системы подготавливается";
    StationModel station;

    /**
     * The init status is re-posted to the handler and ignored after destroy. Speech counts as
     * ready only if init succeeded and an offline voice was set.
     */
    private void prepareSpeech() {
        speech = new TextToSpeech(this, status -> handler.post(() -> {
            if (destroyed || speech == null) return;
            speechReady = status == TextToSpeech.SUCCESS && selectOfflineVoice();
            voiceStatus = speechReady ? "Системный голос · работает офлайн"
                    : "Установи системный голос без загрузки из сети";
            notifyObservers();
        }));
        // Completion and errors both go through finishSpeech. The silent prelude reports here too,
        // but its id never matches activeSpeech.
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { finishSpeech(id); }
            @Override public void onError(String id) { finishSpeech(id); }
        });
    }
    /**
     * A voice matching the saved voiceIdentifier wins outright. Otherwise the first offline voice
     * by name is taken, then replaced by the first Russian-language one if any.
     */
    private boolean selectOfflineVoice() {
        if (speech == null || speech.getVoices() == null) return false;
        String requested = station.settings.optString("voiceIdentifier");
        Voice selected = null;
        for (Voice voice : offlineVoices()) {
            if (voice.getName().equals(requested)) { selected = voice; break; }
            if (selected == null || (!selected.getLocale().getLanguage().equals("ru")
                    && voice.getLocale().getLanguage().equals("ru"))) selected = voice;
        }
        return selected != null && speech.setVoice(selected) == TextToSpeech.SUCCESS;
    }
    /**
     * Keeps voices that need no network and are not flagged notInstalled, sorted by name so the
     * fallback choice stays stable.
     */
    ArrayList<Voice> offlineVoices() {
        ArrayList<Voice> voices = new ArrayList<>();
        if (speech != null && speech.getVoices() != null) for (Voice voice : speech.getVoices())
            if (!voice.isNetworkConnectionRequired()
                    && (voice.getFeatures() == null || !voice.getFeatures().contains("notInstalled"))) voices.add(voice);
        voices.sort((a, b) -> a.getName().compareTo(b.getName()));
        return voices;
    }
    /**
     * Callbacks from cancelled or replaced utterances carry a different id and change nothing.
     */
    private void finishSpeech(String id) {
        handler.post(() -> { if (id.equals(activeSpeech)) { activeSpeech = null; if (audio != null) audio.voiceDuck(1f); } });
    }
    void cancelVoice() {
        activeSpeech = null; if (speech != null) speech.stop(); if (audio != null) audio.voiceDuck(1f);
    }
    private void speak(String text, boolean preview) {
        // Master volume gates every voice, including previews; finishSpeech
        // restores the music level once the utterance ends.
        if (!speechReady || speech == null || model == null || model.values[0] <= 0f
                || text == null || text.isEmpty()) return;
        // A station message never interrupts one already playing, while a preview cuts it off.
        if (!preview && activeSpeech != null) return;
        cancelVoice();
        // The voice is chosen again before each utterance, so a changed voiceIdentifier takes
        // effect.
        if (!selectOfflineVoice()) { voiceStatus = "Офлайн-голос недоступен"; return; }
        activeSpeech = "evnera-station-" + (++speechSerial);
        // Music is ducked to 0.28 while the voice speaks. Voice volume is master times
        // voiceVolume, which defaults to 0.7, so a master of 0.8 gives 0.56.
        audio.voiceDuck(0.28f);
        Bundle options = new Bundle();
        options.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
                model.values[0] * (float) station.settings.optDouble("voiceVolume", 0.7));
        // The 300 ms silence flushes anything still queued, and the utterance is queued behind it.
        speech.playSilentUtterance(300, TextToSpeech.QUEUE_FLUSH, "evnera-prelude");
        if (speech.speak(text, TextToSpeech.QUEUE_ADD, options, activeSpeech) != TextToSpeech.SUCCESS)
            cancelVoice();
    }

    /**
     * The else binds to the inner if: without a ready voice the status shows as a toast, otherwise
     * the preview text is spoken.
     */
    void previewStation() { if (station != null) if (!speechReady) Toast.makeText(this, voiceStatus, Toast.LENGTH_LONG).show();
        else speak(station.preview(), true); }
    /**
     * New settings are normalized, the station is reset and saved, and any day change is applied
     * to the engine at once.
     */
    void stationSettings(JSONObject settings) {
        if (station == null) return;
        cancelVoice(); station.settings = StationModel.normalize(settings); station.reset(); station.save();
        if (station.applyDay(model)) applyAll(); notifyObservers();
    }
    void retailPreset(JSONObject preset) {
        if (station == null || model == null) return; checkpointMode();
        cancelVoice(); station.selectRetail(preset, model); publishBasic();
    }
    JSONObject exportPortable() throws Exception { return station.exportMix(model); }
    void importPortable(JSONObject portable) throws Exception {
        // The import replaces the mix, then pauses for good and resends everything, so the
        // imported mix waits for the next play.
        station.importMix(portable, model); pause(false); applyAll(); revision++; model.save();
        updateMetadata(); notifyObservers();
    }
    /**
     * Swiping the app away stops the service only when nothing is playing.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { if (!playing) stopSelf(); }
    /**
     * Mode time is committed while playing is still known. Clearing the handler stops both ticks,
     * the debounced save and any PauseCleanup work, so the explicit saves here take the pending
     * save's place.
     */
    @Override public void onDestroy() {
        checkpointMode();
        destroyed = true; handler.removeCallbacksAndMessages(null); if (model != null) model.save();
        if (station != null) station.save(); cancelVoice();
        if (speech != null) { speech.shutdown(); speech = null; }
        if (audioManager != null && focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
        if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); }
        // Covers the case where onCreate returned early and never registered the receiver.
        try { unregisterReceiver(noisy); } catch (IllegalArgumentException ignored) { }
        if (audio != null) audio.close(); releaseWake();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION); super.onDestroy();
    }
}
