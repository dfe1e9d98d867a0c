/*
 * Holds the in-store announcement settings and the retail preset state, keeps both in private
 * SharedPreferences, and loads announcement texts and day-part curves from a bundled JSON catalog.
 * A playback loop calls poll with the current bar. Poll decides when a text is due, and
 * announcement picks it from user messages, a custom script or catalog templates. Retail presets
 * work as a snapshot pair: selectRetail records base parameters, and applyDay rewrites the live
 * Catalog values from that base with a time-of-day overlay. ApplyDay drops the preset once the
 * live values no longer match what it last applied. exportMix and importMix convert the whole mix
 * to and from a validated portable JSON form.
 */
package com.evnera.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StationModel {

    /**
     * Allowed venue names. normalize falls back to cafe for anything else, and importMix accepts a
     * retail preset id only if it equals one of these.
     */
    static final String[] VENUES = {"cafe", "shop", "showroom", "workspace", "hotel", "studio"};
    /**
     * Theme names, indexed by the rounded value of parameter 15 on export; importMix stores the
     * matched index back there.
     */
    static final String[] THEMES = {"keys", "lofi", "space", "minimal", "night", "desert", "dawn"};

    final JSONObject catalog;
    final JSONArray presets;
    final SharedPreferences preferences;
    JSONObject settings;
    /**
     * Id of the active retail preset. Empty means none is active, and applyDay then does nothing.
     */
    String retailId = "";

    /**
     * Scheduler state owned by poll. previous is the last bar seen, lastBoundary is the last
     * 32-bar block handled, nextDue is the earliest block start that may announce, and index is
     * the running sequence number shared with preview.
     */
    private long previous = -1, lastBoundary = -1, nextDue = 0, index = 0;
    private boolean active = false;
    /**
     * Serialized settings from the moment poll last armed; a mismatch means the settings changed
     * and the schedule restarts.
     */
    private String signature = "";
    /**
     * Retail snapshots of all 37 parameters. base is the preset as selected, and applied is what
     * applyDay last wrote into the live values. Both are null together when no preset is active.
     */
    private float[] retailBase, retailApplied;

    StationModel(Context context) throws Exception {
        catalog = new JSONObject(Catalog.readAsset(context, "commercial-presets.json"));
        presets = catalog.getJSONArray("presets");
        preferences = context.getSharedPreferences("evnera.station.v1", Context.MODE_PRIVATE);
        try {
            // Stored settings pass through normalize, so unknown keys are dropped and out-of-range
            // values repaired. Unparsable JSON falls back to the defaults.
            settings = normalize(new JSONObject(preferences.getString("settings", "{}")));
        } catch (Exception damaged) {
            settings = normalize(null);
        }
        retailId = preferences.getString("retailId", "");
        try {
            // A missing key yields an empty array, which readFloats rejects, so any absent or
            // malformed snapshot clears both snapshots together.
            retailBase = readFloats(new JSONArray(preferences.getString("retailBase", "[]")));
            retailApplied = readFloats(new JSONArray(preferences.getString("retailApplied", "[]")));
        } catch (Exception missing) { retailBase = retailApplied = null; }
    }

    /**
     * Collapses each run of control, whitespace and space characters into one space and drops
     * leading and trailing runs. It stops after limit code points, counting the inserted spaces.
     * For example, two spaces, a, a tab, b and two spaces become "a b". With limit 3, "ab cd"
     * gives "ab " because the gap space fills the last slot.
     */
    static String clean(String value, int limit) {
        if (value == null) return "";
        StringBuilder result = new StringBuilder();
        boolean space = false; int length = 0;
        for (int index = 0; index < value.length() && length < limit;) {
            int code = value.codePointAt(index); index += Character.charCount(code);
            boolean blank = code < 32 || code == 127 || Character.isWhitespace(code)
                    || Character.isSpaceChar(code);
            // A blank only marks a pending space, and only after some text, so leading blanks
            // vanish and a trailing run is never written.
            if (blank) { space = result.length() > 0; continue; }
            if (space && length < limit) { result.append(' '); length++; }
            space = false; if (length < limit) { result.appendCodePoint(code); length++; }
        }
        return result.toString();
    }

    /**
     * Clamps a finite value into [minimum, maximum], and NaN or infinity returns fallback. For
     * example, bound(200, 8, 128, 32) is 128 and bound(NaN, 8, 128, 32) is 32.
     */
    static double bound(double value, double minimum, double maximum, double fallback) {
        return Double.isFinite(value) ? Math.max(minimum, Math.min(maximum, value)) : fallback;
    }

    /**
     * Builds a fresh object holding only the known keys, each cleaned, clamped or defaulted, so a
     * null or partly invalid source still gives a complete settings object.
     */
    static JSONObject normalize(JSONObject source) {
        JSONObject value = source == null ? new JSONObject() : source;
        JSONObject result = new JSONObject();
        // Every value put is a boolean, string, array or finite number, so a JSONException from
        // put is not expected and is rethrown unchecked.
        try {
            result.put("enabled", value.optBoolean("enabled", false));
            result.put("voiceEnabled", value.optBoolean("voiceEnabled", false));
            result.put("brand", clean(value.optString("brand", ""), 80));
            String venue = value.optString("venue", "cafe");
            if (!Arrays.asList(VENUES).contains(venue)) venue = "cafe";
            result.put("venue", venue);
            result.put("offer", clean(value.optString("offer", ""), 280));
            result.put("customScript", clean(value.optString("customScript", ""), 600));
            JSONArray messages = new JSONArray();
            JSONArray incoming = value.optJSONArray("messages");
            Set<String> seen = new HashSet<>();
            // Keeps at most 12 messages, skipping any that are empty after cleaning or that
            // exactly repeat an earlier cleaned message.
            if (incoming != null) for (int i = 0; i < incoming.length() && messages.length() < 12; i++) {
                String message = clean(incoming.optString(i, ""), 600);
                if (!message.isEmpty() && seen.add(message)) messages.put(message);
            }
            result.put("messages", messages);
            // Rounding happens after clamping, so 200 becomes 128 and 7.6 becomes 8.
            result.put("intervalBars", Math.round(bound(value.optDouble("intervalBars", 32), 8, 128, 32)));
            result.put("daytimeAuto", value.optBoolean("daytimeAuto", true));
            result.put("voiceIdentifier", clean(value.optString("voiceIdentifier", ""), 160));
            result.put("voiceVolume", bound(value.optDouble("voiceVolume", 0.7), 0, 1, 0.7));
            return result;
        } catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    }

    /**
     * Writes every field through one editor and commits with apply, which returns before the write
     * reaches storage. Null snapshots are removed, so the constructor later reads them as absent.
     */
    void save() {
        SharedPreferences.Editor editor = preferences.edit()
                .putString("settings", settings.toString()).putString("retailId", retailId);
        if (retailBase != null) editor.putString("retailBase", floats(retailBase).toString());
        else editor.remove("retailBase");
        if (retailApplied != null) editor.putString("retailApplied", floats(retailApplied).toString());
        else editor.remove("retailApplied");
        editor.apply();
    }

    private static JSONArray floats(float[] values) {
        JSONArray result = new JSONArray(); for (float value : values) result.put(Double.valueOf(value));
        return result;
    }

    // A stored snapshot must hold exactly 37 finite parameter values.
    private static float[] readFloats(JSONArray values) throws Exception {
        // getDouble also throws for a non-numeric entry, which the constructor treats the same as
        // a wrong length.
        if (values.length() != Catalog.PARAMETER_COUNT) throw new Exception("snapshot");
        float[] result = new float[Catalog.PARAMETER_COUNT];
        for (int index = 0; index < result.length; index++) {
            result[index] = (float) values.getDouble(index);
            if (!Float.isFinite(result[index])) throw new Exception("snapshot");
        }
        return result;
    }

    // Compares all parameters except the first one (master level).
    private static boolean same(float[] first, float[] second) {
        // A missing snapshot never counts as equal. Both arrays need at least 37 entries.
        if (first == null || second == null) return false;
        for (int index = 1; index < Catalog.PARAMETER_COUNT; index++) if (first[index] != second[index]) return false;
        return true;
    }

    // 32-bit FNV-1a over code points.
    private static long hash(String value) {
        // A 32-bit value times the 24-bit prime fits in a long. The int cast keeps the low 32 bits
        // and toUnsignedLong makes the result non-negative, so the modulo in announcement is never
        // negative.
        long result = 2166136261L;
        for (int i = 0; i < value.length();) {
            int code = value.codePointAt(i); i += Character.charCount(code);
            result = Integer.toUnsignedLong((int) ((result ^ code) * 16777619L));
        }
        return result;
    }

    /**
     * Chooses a text for a sequence number. User messages come first, then the custom script as
     * the only template, then the catalog list for the venue. When an offer is set, every sequence
     * with remainder 2 switches to the catalog offer list instead.
     */
    String announcement(long sequence) {
        // Trailing sentence punctuation is stripped so the prefix ends with exactly one period,
        // e.g. "Mira!" gives "Mira. ".
        String brand = settings.optString("brand").replaceAll("[.!?]+$", "");
        String prefix = brand.isEmpty() ? "" : brand + ". ";
        JSONArray templates = settings.optJSONArray("messages");
        String custom = settings.optString("customScript");
        String offer = settings.optString("offer");
        if (templates == null || templates.length() == 0) {
            templates = !custom.isEmpty() ? new JSONArray().put(custom)
                    : catalog.optJSONObject("announcements").optJSONArray(
                    offer.isEmpty() || sequence % 3 != 2 ? settings.optString("venue", "cafe") : "offer");
        }
        // In catalog offer mode, offer turns 2, 5 and 8 become 0, 1 and 2, so the offer list is
        // walked entry by entry rather than every third entry.
        if (settings.optJSONArray("messages").length() == 0 && custom.isEmpty()
                && !offer.isEmpty() && sequence % 3 == 2) sequence /= 3;
        // The brand and venue hash fixes a starting offset, and the sequence steps from it. With 4
        // templates, hash % 4 = 3 and sequence 6, the pick is (3 + 2) % 4 = 1.
        int pick = (int) ((hash(settings.optString("brand") + "|" + settings.optString("venue"))
                % templates.length() + sequence % templates.length()) % templates.length());
        // {brand} becomes the prefix, which is empty when no brand is set, and {offer} becomes the
        // raw offer text.
        return templates.optString(pick).replace("{brand}", prefix).replace("{offer}", offer);
    }

    /**
     * Called per bar during playback; returns a text when an announcement is due, otherwise null.
     */
    String poll(long bar, boolean playing) {
        String key = settings.toString();
        // Stopping or disabling clears active, so the next enabled call re-arms instead of firing
        // at once.
        if (!playing || !settings.optBoolean("enabled") || !settings.optBoolean("voiceEnabled")) {
            active = false; previous = bar; return null;
        }
        // Re-arms on first use, after any settings change, or when bar moves backwards. The first
        // announcement then waits at least intervalBars * 8 bars.
        if (!active || !signature.equals(key) || previous < 0 || bar < previous) {
            active = true; signature = key; previous = bar; lastBoundary = bar / 32;
            nextDue = bar + settings.optInt("intervalBars", 32) * 8L; return null;
        }
        previous = bar;
        long boundary = bar / 32;
        if (boundary == lastBoundary) return null;
        lastBoundary = boundary;
        // Fires only within the first two bars of a 32-bar block, and only when that block starts
        // at or after nextDue. Armed at bar 10 with intervalBars 32, nextDue is 266, so the block
        // at 288 fires if bar 288 or 289 is seen, and nextDue then becomes 544. A block whose
        // first two bars are skipped is still marked handled and never fires.
        if (bar - boundary * 32 > 1 || boundary * 32 < nextDue) return null;
        nextDue = boundary * 32 + settings.optInt("intervalBars", 32) * 8L;
        return announcement(index++);
    }

    /**
     * Produces the next announcement outside the schedule, advancing the index shared with poll.
     */
    String preview() {
        if (!settings.optString("offer").isEmpty() && settings.optString("customScript").isEmpty()
                && settings.optJSONArray("messages").length() == 0)
            index += (2 - index % 3 + 3) % 3;
        return announcement(index++);
    }

    /**
     * Forces the next enabled poll to re-arm. index is kept, so the rotation continues.
     */
    void reset() { active = false; previous = lastBoundary = -1; }

    void selectRetail(JSONObject preset, Catalog catalog) {
        catalog.applyRetailRecipe(preset); retailId = preset.optString("id");
        // Both snapshots start equal to the applied recipe, which lets the applyDay call below
        // pass its match check.
        retailBase = catalog.values.clone(); retailApplied = retailBase.clone();
        try { settings.put("venue", preset.optString("venue")); } catch (Exception ignored) { }
        applyDay(catalog); save();
    }

    boolean applyDay(Catalog catalog) {
        // Returns true only when the overlay actually changed the live values.
        if (retailBase == null || retailApplied == null || retailId.isEmpty()) return false;
        // Any difference outside the master level means the values were edited since the last
        // apply, so the preset is dropped and the drop is saved.
        if (!same(catalog.values, retailApplied)) {
            retailId = ""; retailBase = retailApplied = null; save(); return false;
        }
        // The modifiers are a tempo factor, a layer level factor and a warmth offset; the default
        // leaves the base unchanged.
        double[] mods = {1, 1, 0};
        if (settings.optBoolean("daytimeAuto", true)) {
            Calendar now = Calendar.getInstance();
            // Fractional hour, e.g. 14:30:00 gives 14.5.
            mods = dayOverlay(now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0
                    + now.get(Calendar.SECOND) / 3600.0);
        }
        // The base replaces all live values except the master level, which keeps its current
        // setting.
        float level = catalog.values[0]; System.arraycopy(retailBase, 0, catalog.values, 0, Catalog.PARAMETER_COUNT);
        catalog.values[0] = level;
        catalog.values[14] = Catalog.sanitize(14, (float) (retailBase[14] * mods[0]));
        // Parameter 9 mirrors parameter 14, which exportMix writes as tempo; importMix does the
        // same.
        catalog.values[9] = catalog.values[14];
        for (JSONObject layer : catalog.layers) {
            int levelIndex = layer.optInt("levelParameter"), warmthIndex = layer.optInt("warmthParameter");
            catalog.values[levelIndex] = Catalog.sanitize(levelIndex, (float) (retailBase[levelIndex] * mods[1]));
            catalog.values[warmthIndex] = Catalog.sanitize(warmthIndex, (float) (retailBase[warmthIndex] + mods[2]));
        }
        // Parameter 10 is kept at 1 minus parameter 19, as in importMix. The new applied snapshot
        // is what the next call compares against.
        catalog.values[10] = 1 - catalog.values[19]; boolean changed = !same(catalog.values, retailApplied);
        retailApplied = catalog.values.clone(); return changed;
    }

    /**
     * Returns tempo, intensity and warmth for an hour by easing between the two catalog day parts
     * around it.
     */
    double[] dayOverlay(double hour) {
        // Wraps any hour into [0, 24), so -1 becomes 23 and 25 becomes 1.
        hour = (hour % 24 + 24) % 24; JSONArray parts = catalog.optJSONArray("dayParts");
        for (int index = 1; index < parts.length(); index++) {
            JSONObject first = parts.optJSONObject(index - 1), second = parts.optJSONObject(index);
            // Parts are walked in stored order, so their at values must ascend. The first part at
            // or after the hour closes the segment.
            if (hour > second.optDouble("at")) continue;
            double progress = (hour - first.optDouble("at")) / (second.optDouble("at") - first.optDouble("at"));
            // Smoothstep easing. Going from at 6 with tempo 0.9 to at 10 with tempo 1.1, hour 8
            // gives progress 0.5, smooth 0.5 and tempo 1.0.
            double smooth = progress * progress * (3 - 2 * progress); double[] output = new double[3];
            String[] keys = {"tempo", "intensity", "warmth"};
            for (int key = 0; key < keys.length; key++) output[key] = first.optDouble(keys[key])
                    + (second.optDouble(keys[key]) - first.optDouble(keys[key])) * smooth;
            return output;
        }
        // Past the last part, or with fewer than two parts, the overlay is neutral.
        return new double[]{1, 1, 0};
    }

    /**
     * Builds the portable form that importMix reads back; balance is always written as 0.6.
     */
    JSONObject exportMix(Catalog catalog) throws Exception {
        JSONObject song = new JSONObject(), composition = new JSONObject(), drums = new JSONObject();
        // Parameter 15 must round to a valid THEMES index, or this throws.
        song.put("schemaVersion", 1); song.put("theme", THEMES[Math.round(catalog.values[15])]);
        song.put("tempo", catalog.values[14]); song.put("balance", 0.6);
        composition.put("scale", Math.round(catalog.values[34])); composition.put("tonic", Math.round(catalog.values[35]));
        composition.put("seed", Math.round(catalog.values[36])); song.put("composition", composition);
        JSONArray layers = new JSONArray();
        for (JSONObject layer : catalog.layers) {
            JSONObject entry = new JSONObject(); entry.put("level", catalog.values[layer.optInt("levelParameter")]);
            entry.put("complexity", catalog.values[layer.optInt("complexityParameter")]);
            entry.put("warmth", catalog.values[layer.optInt("warmthParameter")]); layers.put(entry);
        }
        song.put("layers", layers);
        drums.put("mode", catalog.drumMode); drums.put("x", catalog.drumX); drums.put("y", catalog.drumY);
        drums.put("kick", catalog.drumMasks[0]); drums.put("snare", catalog.drumMasks[1]);
        drums.put("hat", catalog.drumMasks[2]); song.put("drums", drums);
        JSONObject intent = new JSONObject(); intent.put("style", catalog.intent.style);
        intent.put("mood", catalog.intent.mood); song.put("intent", intent);
        song.put("station", settings);
        JSONObject retail = new JSONObject(); retail.put("preset", retailId);
        retail.put("daytimeAuto", settings.optBoolean("daytimeAuto", true));
        // The retail block is written only when a preset is active.
        if (!retailId.isEmpty()) song.put("retail", retail); return song;
    }

    /**
     * Reads key as a JSON number within [minimum, maximum]. A missing key, a numeric string, NaN
     * or an out-of-range value throws, with the key as the message.
     */
    private static double checked(JSONObject object, String key, double minimum, double maximum) throws Exception {
        Object raw = object.get(key);
        if (!(raw instanceof Number)) throw new Exception(key);
        double value = ((Number) raw).doubleValue();
        if (!Double.isFinite(value) || value < minimum || value > maximum) throw new Exception(key);
        return value;
    }

    private static int checkedInt(JSONObject object, String key, int minimum, int maximum) throws Exception {
        double value = checked(object, key, minimum, maximum);
        // Rejects fractional numbers such as 2.5, while 3.0 passes.
        if (value != Math.rint(value)) throw new Exception(key);
        return (int) value;
    }

    /**
     * Accepts a file wrapped under portableMix or bare. Every field is validated into a copy of
     * the values before catalog, settings or preferences change, so a rejected file leaves the
     * current mix untouched.
     */
    void importMix(JSONObject file, Catalog catalog) throws Exception {
        JSONObject song = file.optJSONObject("portableMix"); if (song == null) song = file;
        if (checkedInt(song, "schemaVersion", 1, 1) != 1) throw new Exception("schema");
        int theme = Arrays.asList(THEMES).indexOf(song.getString("theme")); if (theme < 0) throw new Exception("theme");
        // balance is only validated; its value is not used.
        checked(song, "balance", 0, 1);
        float[] values = catalog.values.clone(); values[15] = theme;
        // Tempo must lie within 35 to 110 and is mirrored into parameter 9. Parameters 5 and 16
        // are zeroed.
        values[14] = (float) checked(song, "tempo", 35, 110); values[9] = values[14]; values[5] = 0; values[16] = 0;
        JSONObject composition = song.getJSONObject("composition");
        values[34] = checkedInt(composition, "scale", 0, 9); values[35] = checkedInt(composition, "tonic", -1, 11);
        values[36] = checkedInt(composition, "seed", 0, 1048575);
        // Exactly 8 layers are required, matched by position to catalog.layers.
        JSONArray layers = song.getJSONArray("layers"); if (layers.length() != 8) throw new Exception("layers");
        for (int index = 0; index < 8; index++) {
            JSONObject entry = layers.getJSONObject(index), layer = catalog.layers[index];
            values[layer.optInt("levelParameter")] = (float) checked(entry, "level", 0, 1);
            values[layer.optInt("complexityParameter")] = (float) checked(entry, "complexity", 0, 1);
            values[layer.optInt("warmthParameter")] = (float) checked(entry, "warmth", 0, 1);
        }
        values[10] = 1 - values[19];
        JSONObject drums = song.getJSONObject("drums");
        int mode = checkedInt(drums, "mode", 0, 2), kick = checkedInt(drums, "kick", 0, 65535),
                snare = checkedInt(drums, "snare", 0, 65535), hat = checkedInt(drums, "hat", 0, 65535);
        float x = (float) checked(drums, "x", 0, 1), y = (float) checked(drums, "y", 0, 1);
        // Intent may sit in the song or at the top level of the file. Without either, a default
        // MusicalIntent is used.
        JSONObject rawIntent = song.optJSONObject("intent"); if (rawIntent == null) rawIntent = file.optJSONObject("intent");
        MusicalIntent intent = rawIntent == null ? new MusicalIntent()
                : new MusicalIntent(checkedInt(rawIntent, "style", 0, 4), (float) checked(rawIntent, "mood", 0, 1));
        // Imported station settings are normalized, and announcements are always switched off, so
        // loading a file never starts voice playback.
        JSONObject station = normalize(song.optJSONObject("station")); station.put("enabled", false);
        station.put("voiceEnabled", false);
        System.arraycopy(values, 0, catalog.values, 0, Catalog.PARAMETER_COUNT);
        catalog.intent = intent; catalog.drumMode = mode; catalog.drumX = x; catalog.drumY = y;
        catalog.drumMasks[0] = kick; catalog.drumMasks[1] = snare; catalog.drumMasks[2] = hat;
        JSONObject retail = song.optJSONObject("retail");
        String retailSelection = retail == null ? "" : clean(retail.optString("preset"), 40);
        // A retail preset is kept only if its id equals a venue name; otherwise no preset is
        // active.
        if (!Arrays.asList(VENUES).contains(retailSelection)) retailSelection = "";
        if (retail != null) station.put("daytimeAuto", retail.optBoolean("daytimeAuto", station.optBoolean("daytimeAuto", true)));
        // Snapshots are cleared, so applyDay does nothing until a preset is selected again. reset
        // makes poll re-arm with the new settings.
        settings = station; retailId = retailSelection; retailBase = retailApplied = null;
        reset(); save(); catalog.save();
    }
}
