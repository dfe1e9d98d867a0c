/*
 * Immutable pair of a style index into TITLES and a mood level.
 */
package com.evnera.android;

final class MusicalIntent {
    static final String STORAGE_KEY = "evnera.musical-intent.v1";
    static final String[] TITLES = {"Авто", "Джаз", "Лоу-фай", "Амбиент", "Пентатоника"};

    final int style;
    final float mood;

    MusicalIntent() {
        this(0, 0.5f);
    }

    MusicalIntent(int style, float mood) {
        this.style = style >= 0 && style < TITLES.length ? style : 0;
        // A mood of NaN or infinity becomes 0.5, and a finite mood is clamped to the range 0 to 1.
        this.mood = Float.isFinite(mood) ? Math.max(0, Math.min(1, mood)) : 0.5f;
    }
}
