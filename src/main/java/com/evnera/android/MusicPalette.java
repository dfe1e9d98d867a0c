/*
 * Divides seeds in the range 0 to 1,048,575 into ten contiguous track ranges of almost equal size.
 * index finds the range a seed falls in, and seed moves a seed into another range while keeping
 * its offset. NAMES holds seven rows of ten titles, one per track index. The ceilDiv range starts
 * line up exactly with the integer division in index.
 */
package com.evnera.android;

final class MusicPalette {
    private static final int SEED_COUNT = 1_048_576;
    private static final int TRACK_COUNT = 10;

    static final String[][] NAMES =
            new String[][] {
                {
                    "Тихий рояль",
                    "Бархатные молоточки",
                    "Электрический свет",
                    "Камерный звон",
                    "Деревянные клавиши",
                    "Щипковые клавиши",
                    "Мягкий орган",
                    "Клавиши в облаке",
                    "Близкий рояль",
                    "Стеклянные струны"
                },
                {
                    "Тёплое пиано",
                    "Тёмные электроклавиши",
                    "Рояль на ленте",
                    "Деревянный грув",
                    "Тихая гитара",
                    "Сухие клавиши",
                    "Светлый джаз",
                    "Облачные аккорды",
                    "Камерный бит",
                    "Сумеречные клавиши"
                },
                {
                    "Орбитальный фон",
                    "Шёлковые слои",
                    "Глубокая дымка",
                    "Дыхание света",
                    "Плывущие обертоны",
                    "Низкое облако",
                    "Звёздная пыль",
                    "Тёплая сфера",
                    "Холодный горизонт",
                    "Воздушная дуга"
                },
                {
                    "Мягкие щипки",
                    "Короткие струны",
                    "Электрический узор",
                    "Пружинный грув",
                    "Сухой перезвон",
                    "Пиано по кругу",
                    "Медные клавиши",
                    "Деревянный мотор",
                    "Тонкие щипки",
                    "Пульсирующий шёлк"
                },
                {
                    "Ночной покров",
                    "Низкий бархат",
                    "Туманная глубина",
                    "Сонные клавиши",
                    "Тёплая темнота",
                    "Дальняя сфера",
                    "Мягкое послезвучие",
                    "Глубокий шёлк",
                    "Тихое облако",
                    "Ночной воздух"
                },
                {
                    "Длинная струна",
                    "Мягкий нейлон",
                    "Деревянные капли",
                    "Песочные клавиши",
                    "Близкие струны",
                    "Короткий перебор",
                    "Рояль в дюнах",
                    "Звонкая струна",
                    "Тёмное дерево",
                    "Песчаный воздух"
                },
                {
                    "Воздушные клавиши",
                    "Жемчужный свет",
                    "Облачный рассвет",
                    "Ранний рояль",
                    "Тонкий воздух",
                    "Светлый покров",
                    "Плывущий шёлк",
                    "Тихие искры",
                    "Тёплое утро",
                    "Дальний свет"
                }
            };

    static int index(int seed) {
        // Clamping keeps out-of-range and negative seeds inside the ten tracks. The product is at
        // most 10,485,750, so it fits in an int.
        int clamped = Math.max(0, Math.min(SEED_COUNT - 1, seed));
        // For example, 104,857 maps to track 0 and 104,858 to track 1, because 1,048,580 /
        // 1,048,576 is 1.
        return clamped * TRACK_COUNT / SEED_COUNT;
    }

    // Moves the seed into the target track's range, keeping its offset within the current track.
    static int seed(int current, int track) {
        int target = Math.max(0, Math.min(TRACK_COUNT - 1, track));
        // A negative seed counts as offset 0 in track 0.
        int previous = Math.max(0, current);
        // The offset is measured from the first seed of the current track. For example, 104,860 is
        // in track 1, which starts at 104,858, so its offset is 2.
        int local = previous - ceilDiv(index(current) * SEED_COUNT, TRACK_COUNT);
        int first = ceilDiv(SEED_COUNT * target, TRACK_COUNT);
        // The ranges hold either 104,857 or 104,858 seeds. Capping at last stops a large offset,
        // or a seed above the top of the range, from spilling into the next track. For track 3,
        // first is 314,573 and last is 419,430, so the example seed becomes 314,575.
        int last = ceilDiv(SEED_COUNT * (target + 1), TRACK_COUNT) - 1;
        return Math.min(SEED_COUNT - 1, Math.min(last, first + local));
    }

    /**
     * This rounds up only for a non-negative value and a positive divisor, and every caller here
     * passes these.
     */
    private static int ceilDiv(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }
}
