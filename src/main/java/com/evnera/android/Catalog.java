/*
 * Loads the parameter catalog, listening profiles, listening modes and drum presets from JSON
 * assets, checks that their counts and IDs match the fixed array sizes, and restores the saved mix
 * from SharedPreferences. Every mix lives in the flat values array of PARAMETER_COUNT floats, and
 * set and sanitize keep each slot in its range. Two recipe paths fill that array as a whole: the
 * Basic goal/mood recipe (applyBasic) and the listening-mode recipe (applySoundMode). Each recipe
 * keeps a snapshot of what it wrote. reconcileMode and basicIsCustom compare the live values with
 * those snapshots, so any later manual change turns the scene into a custom mix. save writes all
 * of this state back in one editor.
 */
package com.evnera.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds mutable state with no synchronization, so callers are expected to use one instance from a
 * single thread.
 */
final class Catalog {
    /**
     * Must equal the catalog's parameterCount and the length of its parameters array, or the
     * constructor throws.
     */
    static final int PARAMETER_COUNT = 37;
    /**
     * Order matches modeTuning slots: 0 melody, 1 rhythm, 2 warmth, 3 nature; applySoundMode reads
     * the slots by these positions.
     */
    private static final String[] TUNING_KEYS = { "melody", "rhythm", "warmth", "nature" };
    /**
     * Copy of values taken by applySoundMode; null means no mode recipe owns the current mix.
     */
    private float[] modeSnapshot;
    final SharedPreferences preferences;
    /**
     * True when any "p<index>" key existed before loading, which tells restoreModeSelection
     * whether to preserve an existing user mix.
     */
    final boolean hadSavedMix;
    /**
     * The values slots are kept inside the ranges set by sanitize; the defaults slots are the raw
     * catalog defaults, used as the base for every recipe.
     */
    final float[] values = new float[PARAMETER_COUNT], defaults = new float[PARAMETER_COUNT];
    final String[] parameterKeys = new String[PARAMETER_COUNT];
    /**
     * Fixed sizes define the expected asset shapes; themes, layers, goals and moods are checked
     * against them during loading.
     */
    final JSONObject[] modes = new JSONObject[4], themes = new JSONObject[7], layers = new JSONObject[8], basicGoals = new JSONObject[5], basicMoods = new JSONObject[4];
    /**
     * tonics has one extra leading slot for the theme-driven label, then twelve tonic names from
     * the catalog.
     */
    final String[] scaleTitles = new String[10], tonics = new String[13];
    final JSONObject[] soundModes = new JSONObject[8];
    String selectedModeId = "gather";
    /**
     * Four 0..1 tuning sliders for the selected listening mode, always written through unit.
     */
    final float[] modeTuning = new float[4];
    boolean modeHeadphones = false;
    /**
     * Seconds played in the current mode; for journey modes it drives the keyframe position in
     * modeFrame.
     */
    double modeElapsed = 0.0;
    /**
     * True only while the live values still match modeSnapshot; reconcileMode clears it.
     */
    private boolean modeConfigured = false;
    MusicalIntent intent = new MusicalIntent();
    int timerMinutes;
    String basicGoalId, basicMoodId;
    /**
     * Set by applyBasic; without it basicIsCustom always reports a custom mix.
     */
    private boolean basicConfigured;
    /**
     * Values written by the last Basic recipe, compared from index 1 so master volume is ignored.
     */
    private float[] basicSnapshot;
    private final JSONObject listeningProfiles, listeningModes;
    /**
     * Each drumMasks entry is a 16-bit step mask for kick, snare and hat; drumMode is clamped to
     * 0..2 and drumX/drumY to 0..1 on restore.
     */
    int drumMode = 0; float drumX = 0.35F, drumY = 0.45F; final int[] drumMasks = { 0x1111, 0x1010, 0x5555 }; JSONArray drumPresets = new JSONArray();

    Catalog(Context context) throws Exception {
        // hadSavedMix is computed before any value is loaded, so it reflects only what was stored,
        // not the defaults.
        preferences = context.getSharedPreferences("evnera.mix.v1", Context.MODE_PRIVATE);
        boolean savedMix = false;
        for (int index = 0; index < values.length; index++) {
            if (preferences.contains("p" + index)) savedMix = true;
        }
        hadSavedMix = savedMix;
        // A mismatch between the asset and PARAMETER_COUNT aborts construction rather than loading
        // a partial mix.
        JSONObject root = new JSONObject(readAsset(context, "product-catalog.json"));
        if (root.getInt("parameterCount") != values.length) throw new IllegalStateException("Catalog/core mismatch");
        JSONArray parameterArray = root.getJSONArray("parameters");
        if (parameterArray.length() != values.length) throw new IllegalStateException("Incomplete catalog");
        for (int index = 0; index < values.length; index++) {
            JSONObject parameter = parameterArray.getJSONObject(index);
            // Parameters must be listed in ID order, because the array position is used as the
            // parameter index everywhere.
            if (parameter.getInt("id") != index) throw new IllegalStateException("Parameter IDs");
            float fallback = (float) parameter.getDouble("default");
            defaults[index] = fallback;
            parameterKeys[index] = parameter.getString("key");
            try {
                // Stored values pass through sanitize, so a stored NaN or out-of-range number is
                // clamped instead of reaching the audio core.
                values[index] = sanitize(index, preferences.getFloat("p" + index, fallback));
            } catch (ClassCastException ignored) {
                // Reset only an invalid/corrupt saved value; other preferences survive independently.
                values[index] = sanitize(index, fallback);
            }
        }
        JSONArray array = root.getJSONArray("modes");
        // Only the first four modes are read and their count is not checked, so the asset must
        // provide at least four.
        for (int index = 0; index < modes.length; index++) modes[index] = array.getJSONObject(index);
        array = root.getJSONArray("themes");
        if (array.length() != themes.length) throw new IllegalStateException("Theme count");
        for (int index = 0; index < themes.length; index++) themes[index] = array.getJSONObject(index);
        array = root.getJSONArray("layers");
        if (array.length() != layers.length) throw new IllegalStateException("Layer count");
        for (int index = 0; index < layers.length; index++) layers[index] = array.getJSONObject(index);
        array = root.getJSONArray("scales");
        for (int index = 0; index < scaleTitles.length; index++) scaleTitles[index] = array.getJSONObject(index).getString("title");
        JSONArray tonicArray = root.getJSONArray("tonics");
        // Slot 0 is the label for following the theme's own tonic; catalog tonics fill slots 1 to
        // 12.
        tonics[0] = "По музыкальной теме";
        for (int index = 0; index < 12; index++) tonics[index + 1] = tonicArray.getString(index);
        // Timer minutes are clamped to 0..180; a value stored with another type resets to 0.
        try { timerMinutes = Math.max(0, Math.min(180, preferences.getInt("timerMinutes", 0))); }
        catch (ClassCastException ignored) { timerMinutes = 0; }
        listeningProfiles = new JSONObject(readAsset(context, "listening-profiles.json"));
        if (listeningProfiles.getInt("schemaVersion") != 1) throw new IllegalStateException("Listening profiles schema");
        JSONArray goalArray = listeningProfiles.getJSONArray("goals");
        if (goalArray.length() != basicGoals.length) throw new IllegalStateException("Basic goal count");
        for (int index = 0; index < basicGoals.length; index++) basicGoals[index] = goalArray.getJSONObject(index);
        JSONArray moodArray = listeningProfiles.getJSONArray("moods");
        if (moodArray.length() != basicMoods.length) throw new IllegalStateException("Basic mood count");
        for (int index = 0; index < basicMoods.length; index++) basicMoods[index] = moodArray.getJSONObject(index);
        // Stored goal and mood IDs fall back to the profile defaults when they are missing, have
        // the wrong type, or are no longer in the lists.
        basicGoalId = storedString("basicGoal", listeningProfiles.getString("defaultGoal"));
        basicMoodId = storedString("basicMood", listeningProfiles.getString("defaultMood"));
        if (find(basicGoals, basicGoalId) == null) basicGoalId = listeningProfiles.getString("defaultGoal");
        if (find(basicMoods, basicMoodId) == null) basicMoodId = listeningProfiles.getString("defaultMood");
        try { basicConfigured = preferences.getBoolean("basicConfigured", false); } catch (ClassCastException ignored) { basicConfigured = false; }
        if (basicConfigured) {
            try {
                // The snapshot is stored as a JSON array string; a wrong length or any non-finite
                // entry leaves basicSnapshot null.
                JSONArray snapshotArray = new JSONArray(storedString("basicSnapshot", ""));
                if (snapshotArray.length() == values.length) {
                    float[] restored = new float[values.length];
                    boolean valid = true;
                    for (int index = 0; index < restored.length; index++) {
                        restored[index] = (float) snapshotArray.getDouble(index);
                        if (!Float.isFinite(restored[index])) valid = false;
                    }
                    if (valid) basicSnapshot = restored;
                }
            } catch (Exception ignored) { /* A missing baseline makes any saved mix a tuned scene. */ }
        }
        listeningModes = new JSONObject(readAsset(context, "listening-modes.json"));
        if (listeningModes.getInt("schemaVersion") != 1) throw new IllegalStateException("Listening modes schema");
        JSONArray modeArray = listeningModes.getJSONArray("modes");
        if (modeArray.length() != soundModes.length) throw new IllegalStateException("Listening mode count");
        // Mode IDs are checked by position, because restoreModeSelection maps goals onto these
        // exact IDs.
        String[] expectedModeOrder = { "gather", "flow", "energize", "unwind", "sleep", "depth", "space", "threshold" };
        for (int index = 0; index < soundModes.length; index++) {
            soundModes[index] = modeArray.getJSONObject(index);
            if (!expectedModeOrder[index].equals(soundModes[index].getString("id"))) throw new IllegalStateException("Listening mode ID");
        }
        JSONObject trackCatalog = new JSONObject(readAsset(context, "track-library.json"));
        if (trackCatalog.getInt("schemaVersion") != 1) throw new IllegalStateException("Track library schema");
        drumPresets = trackCatalog.getJSONObject("drums").getJSONArray("presets");
        // At least four presets are required for the corners of the drum palette.
        if (drumPresets.length() < 4) throw new IllegalStateException("Drum palette needs four corners");
        for (int presetIndex = 0; presetIndex < drumPresets.length(); presetIndex++) {
            JSONObject preset = drumPresets.getJSONObject(presetIndex); preset.getString("id"); preset.getString("name");
            JSONArray steps = preset.getJSONArray("steps"); if (steps.length() != 3) throw new IllegalStateException("Drum tracks");
            for (int track = 0; track < 3; track++) {
                JSONArray row = steps.getJSONArray(track); if (row.length() != 16) throw new IllegalStateException("Drum step count");
                // Each track's mask sets bit n when step n has a velocity above zero; for example,
                // non-zero velocities only at steps 0 and 4 give mask 0b10001 = 17, which must
                // equal the preset's stored mask.
                int mask = 0; for (int step = 0; step < 16; step++) { int velocity = row.getInt(step); if (velocity < 0 || velocity > 100) throw new IllegalStateException("Drum velocity"); if (velocity > 0) mask |= 1 << step; }
                if (preset.getJSONArray("masks").getInt(track) != mask) throw new IllegalStateException("Drum mask mismatch");
            }
        }
        // Math.max/min pass NaN through, so non-finite coordinates are caught afterwards and reset
        // to 0.5; masks are cut to 16 bits; on a parse error only drumMode is reset, and any
        // fields already assigned keep their values.
        try { JSONObject saved = new JSONObject(storedString("drumDesign.v1", "{}")); drumMode = Math.max(0, Math.min(2, saved.optInt("mode", 0))); drumX = Math.max(0f, Math.min(1f, (float) saved.optDouble("x", 0.35))); drumY = Math.max(0f, Math.min(1f, (float) saved.optDouble("y", 0.45))); if (!Float.isFinite(drumX)) drumX = 0.5f; if (!Float.isFinite(drumY)) drumY = 0.5f; String[] masksKeys = { "kick", "snare", "hat" }; for (int track = 0; track < 3; track++) drumMasks[track] = saved.optInt(masksKeys[track], drumMasks[track]) & 0xFFFF; } catch (Exception ignored) { drumMode = 0; }
        try {
            JSONObject saved = new JSONObject(storedString(MusicalIntent.STORAGE_KEY, "{}"));
            // A missing or unreadable intent falls back to the default MusicalIntent.
            intent = new MusicalIntent(saved.optInt("style", 0), (float) saved.optDouble("mood", 0.5));
        } catch (Exception ignored) { intent = new MusicalIntent(); }
        // Tuning defaults are loaded for the initial selectedModeId first, so modeTuning is filled
        // even when restore returns early.
        resetModeTuningValues();
        // Runs last because it reads the loaded values, the Basic state and hadSavedMix, and may
        // overwrite values with a mode recipe.
        restoreModeSelection();
    }

    /**
     * Returns the fallback when the key holds a non-string value, so a wrongly typed preference
     * never aborts loading.
     */
    private String storedString(String key, String fallback) {
        try { return preferences.getString(key, fallback); }
        catch (ClassCastException ignored) { return fallback; }
    }

    /**
     * Linear search by "id"; returns null when nothing matches, and callers either test for that
     * or rely on IDs already checked.
     */
    private static JSONObject find(JSONObject[] options, String id) {
        for (JSONObject option : options) if (option.optString("id").equals(id)) return option;
        return null;
    }

    /**
     * Non-finite input becomes 0 before clamping, so it lands on the range's lower bound; for
     * example, NaN for index 7 gives 80. Slots 15, 34, 35 and 36 are whole numbers: 6.7 for index
     * 15 becomes 6. Slot 35 allows -1, and slot 36 stops at 1_048_575, one below the default seed
     * modulus. All other slots are clamped to 0..1.
     */
    static float sanitize(int index, float value) {
        if (!Float.isFinite(value)) value = 0f;
        if (index == 7) return Math.max(80f, Math.min(400f, value));
        if (index == 8) return Math.max(0.5f, Math.min(40f, value));
        if (index == 9) return Math.max(30f, Math.min(220f, value));
        if (index == 14) return Math.max(35f, Math.min(110f, value));
        if (index == 15) return Math.round(Math.max(0f, Math.min(6f, value)));
        if (index == 34) return Math.round(Math.max(0f, Math.min(9f, value)));
        if (index == 35) return Math.round(Math.max(-1f, Math.min(11f, value)));
        if (index == 36) return Math.round(Math.max(0f, Math.min(1_048_575f, value)));
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Every setter write goes through reconcileMode, so changing a value away from the mode
     * snapshot immediately ends mode ownership.
     */
    void set(int index, float value) {
        values[index] = sanitize(index, value);
        // Warmth and brightness are one axis.
        if (index == 19) values[10] = 1f - values[19];
        reconcileMode();
    }

    boolean hasBasicGoal(String id) { return find(basicGoals, id) != null; }
    boolean hasBasicMood(String id) { return find(basicMoods, id) != null; }
    /**
     * Headphone use counts as on only when there is some binaural level and slot 16 rounds to 0,
     * the same pairing the recipes write.
     */
    boolean basicHeadphones() { return values[5] > 0f && Math.round(values[16]) == 0; }

    String basicSummary() {
        if (basicIsCustom()) return "Твой сохранённый микс";
        return find(basicGoals, basicGoalId).optString("title") + " · " + find(basicMoods, basicMoodId).optString("title");
    }

    // Any parameter changed after the one-tap recipe turns it into an advanced/custom scene.
    boolean basicIsCustom() {
        // Starting at index 1 lets master volume change without turning the recipe into a custom
        // mix; exact float comparison means any change counts.
        if (!basicConfigured || basicSnapshot == null) return true;
        for (int index = 1; index < values.length; index++) if (values[index] != basicSnapshot[index]) return true;
        return false;
    }

    /**
     * Advances the seed by a fixed step modulo the profile's modulus; for example, seed 1_048_000
     * + 7919 = 1_055_919, and 1_055_919 % 1_048_576 = 7_343.
     */
    int nextBasicSeed() {
        JSONObject algorithm = listeningProfiles.optJSONObject("algorithm");
        int modulus = algorithm.optInt("seedModulus", 1_048_576);
        int step = algorithm.optInt("seedStep", 7919);
        return (Math.round(values[36]) + step) % modulus;
    }

    /**
     * Builds a full parameter array from the defaults plus the selected goal and mood, without
     * touching values; applyBasic decides what is committed.
     */
    private float[] basicParameters(int seed, boolean wantsHeadphones) {
        JSONObject goal = find(basicGoals, basicGoalId), mood = find(basicMoods, basicMoodId);
        JSONObject algorithm = listeningProfiles.optJSONObject("algorithm"), binaural = listeningProfiles.optJSONObject("binaural");
        // The seed is clamped into 0..modulus-1 so that the divisions below never see a negative
        // value.
        int safeSeed = Math.max(0, Math.min(algorithm.optInt("seedModulus", 1_048_576) - 1, seed));
        float[] next = defaults.clone();
        JSONArray themeChoices = mood.optJSONObject("themes").optJSONArray(basicGoalId);
        JSONArray scaleChoices = mood.optJSONArray("scales"), tonicChoices = mood.optJSONArray("tonics");
        // Theme, scale and tonic each use the seed divided by its own divisor, so a single seed
        // gives different picks; for seed 100 with divisors 1, 7 and 31 the quotients are 100, 14
        // and 3, taken modulo each list's length.
        next[15] = themeChoices.optInt((safeSeed / algorithm.optInt("themeDivisor", 1)) % themeChoices.length());
        JSONObject themeScaleChoices = mood.optJSONObject("themeScales");
        // When theme 1 was chosen and the mood defines "lofi" theme scales, those replace the
        // mood's normal scale list.
        if (next[15] == 1 && themeScaleChoices != null && themeScaleChoices.optJSONArray("lofi") != null) scaleChoices = themeScaleChoices.optJSONArray("lofi");
        next[34] = scaleChoices.optInt((safeSeed / algorithm.optInt("scaleDivisor", 7)) % scaleChoices.length());
        next[35] = tonicChoices.optInt((safeSeed / algorithm.optInt("tonicDivisor", 31)) % tonicChoices.length());
        next[36] = safeSeed;
        next[14] = sanitize(14, (float) (goal.optDouble("tempo", 64) + mood.optDouble("tempoOffset", 0)));
        float melodicComplexity = sanitize(17, (float) (goal.optDouble("complexity", 0.36) + mood.optDouble("complexityOffset", 0)));
        float warmth = sanitize(19, (float) mood.optDouble("warmth", 0.78));
        next[17] = melodicComplexity;
        JSONObject levels = goal.optJSONObject("levels"), themeLevels = goal.optJSONObject("themeLevels");
        JSONObject lofiLevels = next[15] == 1 && themeLevels != null ? themeLevels.optJSONObject("lofi") : null;
        for (JSONObject layer : layers) {
            String key = layer.optString("key");
            // Under theme 1, per-layer "lofi" levels override the goal levels, and any missing key
            // falls back to the goal level and then to 0.
            double level = lofiLevels == null ? levels.optDouble(key, 0) : lofiLevels.optDouble(key, levels.optDouble(key, 0));
            next[layer.optInt("levelParameter")] = sanitize(layer.optInt("levelParameter"), (float) level);
            // Musical layers share the melodic complexity; the other layers get the algorithm's
            // fixed nature complexity.
            next[layer.optInt("complexityParameter")] = layer.optBoolean("musical") ? melodicComplexity : (float) algorithm.optDouble("natureComplexity", 0.12);
            next[layer.optInt("warmthParameter")] = warmth;
        }
        // Brightness is written as the inverse of warmth, the same link set() keeps between slots
        // 10 and 19.
        next[10] = 1f - warmth;
        // Binaural beats are headphone-only.
        next[5] = wantsHeadphones ? (float) binaural.optDouble("level", 0.06) : 0f;
        next[8] = (float) binaural.optDouble("beat", 6);
        // Standard MIDI-to-frequency conversion with A4 = 440 Hz at note 69; tonic 0 with octave
        // base 48 gives 440 * 2^(-21/12) ≈ 130.8 Hz.
        next[7] = (float) (440.0 * Math.pow(2.0, (next[35] + binaural.optInt("carrierMidiOctave", 48) - 69f) / 12.0));
        // Slot 9 mirrors the tempo in slot 14.
        next[9] = next[14];
        next[16] = 0f;
        return next;
    }

    void applyBasic(int seed, boolean wantsHeadphones) {
        // A Basic recipe replaces the mode's ownership.
        modeConfigured = false;
        float masterVolume = values[0];
        float[] next = basicParameters(seed, wantsHeadphones);
        System.arraycopy(next, 0, values, 0, values.length);
        // The user's master volume survives the recipe; it is restored before the snapshot so both
        // agree.
        values[0] = masterVolume;
        basicConfigured = true;
        basicSnapshot = values.clone();
    }

    void setBasicHeadphones(boolean wantsHeadphones) {
        // Must be read before the set calls below, because those calls change values and would
        // make the mix look custom.
        boolean wasCustom = basicIsCustom();
        set(5, wantsHeadphones ? (float) listeningProfiles.optJSONObject("binaural").optDouble("level", 0.06) : 0f);
        if (wantsHeadphones) {
            JSONObject binaural = listeningProfiles.optJSONObject("binaural");
            set(8, (float) binaural.optDouble("beat", 6));
            set(16, 0f);
            set(7, (float) (440.0 * Math.pow(2.0, (Math.max(0, values[35]) + binaural.optInt("carrierMidiOctave", 48) - 69f) / 12.0)));
        }
        // A mix that was still the recipe gets a fresh snapshot, so toggling headphones alone does
        // not make it custom.
        if (!wasCustom) basicSnapshot = values.clone();
    }

    /**
     * Slot 15 is rounded to pick the theme; sanitize keeps it within 0..6, matching the seven
     * themes.
     */
    JSONObject theme() { return themes[Math.round(values[15])]; }
    String title() { return theme().optString("title", "Тише"); }
    int accent() { return Color.parseColor(theme().optString("accent", "#B6C7A1")); }

    /**
     * Only layers 3 to 6 take theme levels; nature sources use their current value when the theme
     * omits them.
     */
    void applyTheme(int index) {
        modeConfigured = false;
        set(15, index);
        JSONObject theme = themes[index];
        set(14, (float) theme.optDouble("tempo", 64));
        JSONObject levels = theme.optJSONObject("levels");
        if (levels != null) for (int layerIndex = 3; layerIndex <= 6; layerIndex++) {
            JSONObject layer = layers[layerIndex];
            set(layer.optInt("levelParameter"), (float) levels.optDouble(layer.optString("key"), 0));
        }
        JSONObject nature = theme.optJSONObject("nature");
        if (nature != null) {
            set(1, (float) nature.optDouble("noise", values[1]));
            set(2, (float) nature.optDouble("rain", values[2]));
            set(3, (float) nature.optDouble("ocean", values[3]));
            set(10, (float) nature.optDouble("brightness", values[10]));
            set(19, 1f - values[10]);
        }
    }

    /**
     * Starts from the catalog defaults, then applies only the parameters that the mode's "values"
     * object names by key.
     */
    void applyMode(int index) {
        modeConfigured = false;
        float master = values[0];
        System.arraycopy(defaults, 0, values, 0, values.length);
        JSONObject changedParameters = modes[index].optJSONObject("values");
        if (changedParameters != null) for (int parameterIndex = 0; parameterIndex < values.length; parameterIndex++) {
            if (changedParameters.has(parameterKeys[parameterIndex])) set(parameterIndex, (float) changedParameters.optDouble(parameterKeys[parameterIndex], values[parameterIndex]));
        }
        set(19, 1f - values[10]);
        // Master volume is carried over from before the reset to defaults.
        values[0] = master;
    }

    void save() {
        // Runs first so the stored "configured" flag matches the values being written.
        reconcileMode();
        SharedPreferences.Editor editor = preferences.edit();
        for (int index = 0; index < values.length; index++) editor.putFloat("p" + index, values[index]);
        editor.putString("basicGoal", basicGoalId).putString("basicMood", basicMoodId).putBoolean("basicConfigured", basicConfigured);
        if (basicSnapshot != null) { JSONArray saved = new JSONArray(); for (float value : basicSnapshot) saved.put(Double.valueOf(value)); editor.putString("basicSnapshot", saved.toString()); }
        // Mode state is stored as one versioned JSON string; restoreModeSelection ignores any
        // version other than 1.
        try { JSONObject modeState = new JSONObject(); modeState.put("version", 1); modeState.put("mode", selectedModeId); modeState.put("headphones", modeHeadphones); modeState.put("elapsed", modeElapsed); modeState.put("configured", modeConfigured); JSONArray tuning = new JSONArray(); for (float value : modeTuning) tuning.put(value); modeState.put("tuning", tuning); if (modeSnapshot != null) { JSONArray snapshot = new JSONArray(); for (float value : modeSnapshot) snapshot.put(value); modeState.put("snapshot", snapshot); } editor.putString("modeState.v1", modeState.toString()); } catch (Exception ignored) {}
        try { JSONObject drums = new JSONObject(); drums.put("mode", drumMode); drums.put("x", drumX); drums.put("y", drumY); drums.put("kick", drumMasks[0]); drums.put("snare", drumMasks[1]); drums.put("hat", drumMasks[2]); editor.putString("drumDesign.v1", drums.toString()); } catch (Exception ignored) {}
        try { JSONObject saved = new JSONObject(); saved.put("style", intent.style); saved.put("mood", intent.mood); editor.putString(MusicalIntent.STORAGE_KEY, saved.toString()); } catch (Exception ignored) {}
        // apply() commits the whole batch asynchronously, so every key above is written together.
        editor.putInt("timerMinutes", timerMinutes).apply();
    }

    JSONObject soundMode() { return find(soundModes, selectedModeId); }
    boolean hasSoundMode(String id) { return find(soundModes, id) != null; }
    /**
     * Recomputes ownership before answering, so edits made since the last check are taken into
     * account.
     */
    boolean modeOwned() { reconcileMode(); return modeConfigured; }
    String modeTitle() { return modeOwned() ? soundMode().optString("title") : "Свой микс"; }
    /**
     * A mix that is not owned gets a fixed notice, a journey mode gets its own line, and any other
     * mode shows its "detail" text.
     */
    String modeSummary() { return !modeOwned() ? "Точные настройки сохранены. Выбери режим, чтобы собрать новый звук." : isJourney() ? "Музыка развивается по ходу" : soundMode().optString("detail"); }
    String playbackTitle() { return modeOwned() ? soundMode().optString("title") : title(); }
    /**
     * A mode counts as a journey when it has a positive duration; modeFrame then varies the mix
     * over modeElapsed.
     */
    boolean isJourney() { return soundMode().optDouble("duration", 0) > 0; }
    boolean rhythmEnabled() { return soundMode().optDouble("drumsMax", 0) > 0 || soundMode().optDouble("pulseMax", 0) > 0; }
    String rhythmTitle() { return isJourney() ? "Пульсация" : "Ритм"; }

    void selectSoundMode(String id) {
        // Reselecting the mode that already owns the mix does nothing, so the current composition
        // is not rerolled.
        if (!hasSoundMode(id) || (modeOwned() && selectedModeId.equals(id))) return;
        selectedModeId = id; modeElapsed = 0; resetModeTuningValues(); newModeCompositionForSelection();
    }

    /**
     * Clamps to 0..1 and maps NaN or infinity to the midpoint 0.5.
     */
    private static float unit(double value) { return (float) (Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : 0.5); }

    // If the user changes any live mix control, the saved recipe stops claiming authorship.
    private void reconcileMode() {
        if (!modeConfigured) return;
        if (modeSnapshot == null) { modeConfigured = false; return; }
        // Compares from index 1 onward so master volume changes never release ownership.
        for (int index = 1; index < values.length; index++) if (values[index] != modeSnapshot[index]) { modeConfigured = false; return; }
    }

    private void resetModeTuningValues() {
        // The local name hides the defaults field; this reads the selected mode's "defaultTuning",
        // with 0.5 for any missing key.
        JSONObject defaults = soundMode().optJSONObject("defaultTuning");
        for (int index = 0; index < modeTuning.length; index++) modeTuning[index] = unit(defaults.optDouble(TUNING_KEYS[index], 0.5));
    }

    private void restoreModeSelection() {
        String encoded = storedString("modeState.v1", null);
        if (encoded != null) {
            try {
                JSONObject stored = new JSONObject(encoded);
                // A wrong version or an unknown mode abandons restore and leaves the constructor's
                // default selection in place.
                if (stored.getInt("version") != 1 || !hasSoundMode(stored.getString("mode"))) return;
                selectedModeId = stored.getString("mode"); resetModeTuningValues();
                // After this point the mode stays selected even if a later check fails, but
                // modeConfigured stays false.
                JSONArray tuning = stored.getJSONArray("tuning"); if (tuning.length() != modeTuning.length) return;
                for (int index = 0; index < modeTuning.length; index++) modeTuning[index] = unit(tuning.getDouble(index));
                modeHeadphones = stored.optBoolean("headphones", false);
                // Elapsed time is clamped to 0..315_360_000 seconds, and non-finite values become
                // 0.
                double elapsed = stored.optDouble("elapsed", 0); modeElapsed = Double.isFinite(elapsed) ? Math.max(0, Math.min(315_360_000, elapsed)) : 0;
                JSONArray saved = stored.optJSONArray("snapshot");
                if (saved != null && saved.length() == values.length) {
                    float[] snapshot = new float[values.length]; boolean valid = true;
                    for (int index = 0; index < values.length; index++) { snapshot[index] = (float) saved.getDouble(index); if (!Float.isFinite(snapshot[index])) valid = false; }
                    if (valid) modeSnapshot = snapshot;
                }
                // The stored flag is trusted only until reconcileMode compares the restored
                // snapshot with the loaded values.
                modeConfigured = stored.optBoolean("configured", false); reconcileMode(); return;
            } catch (Exception ignored) { modeConfigured = false; return; }
        }
        // Existing Basic users keep their personal mix.
        if (hadSavedMix && basicIsCustom()) return;
        // Users with a saved Basic recipe get the mode matching their goal and a regenerated mix
        // from their current seed; new users get the asset's default mode with seed 1.
        if (hadSavedMix) switch (basicGoalId) {
            case "sleep": selectedModeId = "sleep"; break;
            case "relax": selectedModeId = "unwind"; break;
            case "flow": selectedModeId = "flow"; break;
            case "energize": selectedModeId = "energize"; break;
            default: selectedModeId = "gather"; break;
        } else selectedModeId = listeningModes.optString("defaultMode", "gather");
        modeHeadphones = false; modeElapsed = 0; resetModeTuningValues();
        applySoundMode(hadSavedMix ? Math.round(values[36]) : 1);
    }

    /**
     * Steps the seed by the modes' own step and modulus and rebuilds the recipe for the newly
     * selected mode.
     */
    private void newModeCompositionForSelection() { int step = listeningModes.optInt("seedStep", 7919); int mod = listeningModes.optInt("seedModulus", 1_048_576); applySoundMode((Math.round(values[36]) + step) % mod); }
    /**
     * Tuning changes only apply while a mode owns the mix; they rebuild with the same seed, so
     * only the slider's effect changes.
     */
    void setModeTuning(int index, float value) { if (!modeOwned() || index < 0 || index >= modeTuning.length) return; modeTuning[index] = unit(value); applySoundMode(Math.round(values[36])); }
    void setModeHeadphones(boolean enabled) { if (!modeOwned()) return; modeHeadphones = enabled; applySoundMode(Math.round(values[36])); }
    void resetModeTuning() { if (!modeOwned()) return; resetModeTuningValues(); applySoundMode(Math.round(values[36])); }

    void newModeComposition() {
        int next = (Math.round(values[36]) + listeningModes.optInt("seedStep", 7919)) % listeningModes.optInt("seedModulus", 1_048_576);
        // With no owning mode, only the seed slot changes, keeping the user's custom mix otherwise
        // intact.
        if (modeOwned()) applySoundMode(next); else set(36, next);
    }

    void selectMusicPalette(int index) {
        int seed = MusicPalette.seed(Math.round(values[36]), index);
        if (modeOwned()) applySoundMode(seed); else set(36, seed);
    }

    /**
     * Returns true only when a journey mode was rebuilt for the new elapsed time; non-positive or
     * non-finite steps are ignored.
     */
    boolean advanceMode(double seconds) { if (!modeOwned() || !Double.isFinite(seconds) || seconds <= 0) return false; modeElapsed += seconds; if (isJourney()) { applySoundMode(Math.round(values[36])); return true; } return false; }

    private double[] modeFrame(JSONObject mode) {
        // Without a timeline every multiplier is 1 and the beat is the binaural default; rows are
        // tempo, melody, pad, motion and beat.
        double[] result = { 1, 1, 1, 1, listeningModes.optJSONObject("binaural").optDouble("beat", 6) };
        double duration = mode.optDouble("duration", 0); JSONArray frames = mode.optJSONArray("keyframes");
        if (duration <= 0 || frames == null || frames.length() < 2) return result;
        // Phase is the position within one cycle; duration 600 and elapsed 900 give 300 / 600 =
        // 0.5.
        double phase = Math.max(0, modeElapsed) % duration / duration; String[] keys = { "tempo", "melody", "pad", "motion", "beat" };
        for (int index = 1; index < frames.length(); index++) {
            JSONObject previous = frames.optJSONObject(index - 1), next = frames.optJSONObject(index);
            if (phase > next.optDouble("at")) continue;
            // Linear progress between the two keyframes is eased with smoothstep; a raw mix of
            // 0.25 becomes 0.0625 * 2.5 = 0.15625.
            double mix = Math.max(0, Math.min(1, (phase - previous.optDouble("at")) / (next.optDouble("at") - previous.optDouble("at")))); mix = mix * mix * (3 - 2 * mix);
            for (int row = 0; row < keys.length; row++) result[row] = previous.optDouble(keys[row]) + (next.optDouble(keys[row]) - previous.optDouble(keys[row])) * mix;
            return result;
        }
        // When the phase is past the last keyframe's "at", the first keyframe's values are used.
        JSONObject first = frames.optJSONObject(0); for (int row = 0; row < keys.length; row++) result[row] = first.optDouble(keys[row]); return result;
    }

    private void applySoundMode(int seed) {
        JSONObject mode = soundMode(); JSONObject binaural = listeningModes.optJSONObject("binaural"); double[] frame = modeFrame(mode);
        // Builds from the defaults like the Basic recipe, but keeps master volume from the current
        // values.
        int safeSeed = Math.max(0, Math.min(listeningModes.optInt("seedModulus", 1_048_576) - 1, seed)); float[] next = defaults.clone();
        next[0] = values[0]; next[15] = mode.optInt("theme"); next[34] = mode.optInt("scale"); next[36] = safeSeed;
        // The tonic comes from the seed divided by 127, modulo the list length; seed 1000 gives 7,
        // and with three tonics that is index 1.
        JSONArray tonicChoices = mode.optJSONArray("tonics"); next[35] = tonicChoices.optInt((safeSeed / 127) % tonicChoices.length());
        next[14] = sanitize(14, (float) (mode.optDouble("tempo") * frame[0])); next[9] = next[14]; next[16] = 0f;
        JSONObject max = mode.optJSONObject("natureMax"), levels = mode.optJSONObject("levels"); double melody = modeTuning[0], rhythm = modeTuning[1], warmth = modeTuning[2], nature = modeTuning[3];
        // Entries are matched to layers by position, so the layers must be ordered noise, rain,
        // ocean, pad, melody, bass, drums, pulse; melody tuning 0.5 gives a melody factor of 0.65
        // + 0.35 = 1.0.
        double[] composed = { max.optDouble("noise") * nature, max.optDouble("rain") * nature, max.optDouble("ocean") * nature, levels.optDouble("pad") * frame[2], levels.optDouble("melody") * (0.65 + 0.7 * melody) * frame[1], levels.optDouble("bass") * (0.75 + 0.5 * rhythm), mode.optDouble("drumsMax", 0) * rhythm, mode.optDouble("pulseMax", 0) * rhythm * frame[3] };
        double[] complexity = { 0.12, 0.12, 0.12, unit((0.25 + 0.55 * melody) * frame[3]), unit((0.15 + 0.75 * melody) * frame[3]), unit(0.2 + 0.65 * rhythm), unit(0.2 + 0.75 * rhythm), rhythm };
        // Every level, complexity and warmth goes through unit, so tuning or keyframe values above
        // 1 are clipped.
        for (int index = 0; index < layers.length; index++) { JSONObject layer = layers[index]; next[layer.optInt("levelParameter")] = unit(composed[index]); next[layer.optInt("complexityParameter")] = unit(complexity[index]); next[layer.optInt("warmthParameter")] = unit(warmth); }
        next[17] = unit(complexity[4]); next[10] = unit(1 - warmth); next[5] = modeHeadphones ? (float) binaural.optDouble("level", 0.055) : 0f;
        next[8] = (float) frame[4]; next[7] = (float) (440.0 * Math.pow(2.0, (next[35] + binaural.optInt("carrierMidiOctave", 48) - 69f) / 12.0));
        // Written in one copy rather than through set, so reconcileMode cannot release ownership
        // midway; the new snapshot then makes the mode own the mix.
        System.arraycopy(next, 0, values, 0, values.length); modeSnapshot = values.clone(); modeConfigured = true;
    }


    void applyRetailRecipe(JSONObject preset) {
        // Starts from the preset's mode and tuning, with headphones off and elapsed time reset.
        selectedModeId = preset.optString("mode", "flow"); modeElapsed = 0; modeHeadphones = false; resetModeTuningValues(); JSONObject tuning = preset.optJSONObject("tuning");
        for (int index = 0; index < modeTuning.length; index++) modeTuning[index] = unit(tuning.optDouble(TUNING_KEYS[index], modeTuning[index]));
        // The mode recipe is built first, then tempo, with its mirror in slot 9, is overridden
        // from the preset.
        applySoundMode(Math.round(values[36])); values[14] = sanitize(14, (float) preset.optDouble("tempo", values[14])); values[9] = values[14];
        // Scales every layer level by the preset's intensity and clips the result to 0..1.
        double intensity = preset.optDouble("intensity", 1); for (JSONObject layer : layers) { int parameter = layer.optInt("levelParameter"); values[parameter] = unit(values[parameter] * intensity); }
        // Clearing ownership and the snapshot leaves the result as a custom mix that mode controls
        // will not rebuild; binaural is forced off.
        modeConfigured = false; modeSnapshot = null; values[5] = 0f;
    }

    static String readAsset(Context context, String name) throws Exception {
        // Reads the whole asset into memory and decodes it as UTF-8 only at the end, so multibyte
        // characters split across reads decode correctly.
        try (InputStream input = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }
}
