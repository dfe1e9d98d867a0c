/*
 * Draws a square cover image in memory for a theme number and accent colour. The canvas is scaled
 * so every shape is placed in a fixed 768 by 768 space, whatever the bitmap size. The layers are
 * drawn in order: a diagonal background gradient, a radial accent glow, a motif chosen by theme,
 * then a thin accent frame on top. One Paint is reused for every layer, so its shader, style and
 * stroke width must be reset between layers.
 */
package com.evnera.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

final class CoverArt {
    static Bitmap render(int theme, int accent, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // For example, size 384 gives a scale of 0.5, so the 768-unit rectangles exactly fill the
        // bitmap. Size must be positive because createBitmap rejects zero.
        float scale = size / 768f;
        canvas.scale(scale, scale);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(
                new LinearGradient(
                        0f,
                        0f,
                        768f,
                        768f,
                        new int[] {Color.rgb(14, 23, 25), darken(accent, 0.32f), Color.rgb(9, 12, 22)},
                        null,
                        Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, 768f, 768f, paint);
        paint.setShader(
                new RadialGradient(
                        380f,
                        300f,
                        420f,
                        new int[] {alpha(accent, 110), alpha(accent, 0)},
                        null,
                        Shader.TileMode.CLAMP));
        canvas.drawRect(0f, 0f, 768f, 768f, paint);
        // The shader must be cleared here, because a Paint with a shader ignores its colour and
        // every later setColor fill would show the glow instead.
        paint.setShader(null);

        // Theme 5 draws six stacked wave bands, each 59 units lower and more opaque, with alpha
        // running from 50 to 175, then a disc above them.
        if (theme == 5) {
            for (int i = 0; i < 6; i++) {
                Path wave = new Path();
                float y = 390f + i * 59f;
                // Each band is closed through points below and beside the canvas (y 810, x -50 and
                // 820), so the whole area under the curve is filled with no gaps at the edges.
                wave.moveTo(-50f, y + 90f);
                wave.cubicTo(170f, y - 110f, 420f, y + 120f, 820f, y - 35f);
                wave.lineTo(820f, 810f);
                wave.lineTo(-50f, 810f);
                wave.close();
                paint.setColor(alpha(accent, 50 + i * 25));
                canvas.drawPath(wave, paint);
            }
            paint.setColor(alpha(accent, 185));
            canvas.drawCircle(537f, 210f, 67f, paint);
        } else if (theme == 6) {
            // Theme 6 draws seven bars 72 units apart with a white dot on each top. The tops step
            // through 215, 247 and 279 by i % 3, and the bottoms alternate between 530 and 440 by
            // i % 2. For example, i = 1 gives x 242, top 247 and bottom 440.
            for (int i = 0; i < 7; i++) {
                float x = 170f + i * 72f;
                float y = 215f + (i % 3) * 32f;
                paint.setColor(alpha(accent, 50 + i * 12));
                canvas.drawRoundRect(x, y, x + 22f, 530f - (i % 2) * 90f, 11f, 11f, paint);
                paint.setColor(alpha(Color.WHITE, 150));
                canvas.drawCircle(x + 11f, y, 4f, paint);
            }
            paint.setColor(alpha(accent, 75));
            canvas.drawCircle(384f, 500f, 162f, paint);
        } else if (theme == 0 || theme == 1) {
            paint.setColor(alpha(accent, 100));
            canvas.drawRoundRect(160f, 310f, 608f, 500f, 32f, 32f, paint);
            for (int i = 0; i < 8; i++) {
                paint.setColor(alpha(accent, 130 + (i % 3) * 30));
                canvas.drawRoundRect(174f + i * 54f, 326f, 220f + i * 54f, 478f, 9f, 9f, paint);
                if (i % 7 != 2 && i % 7 != 6) {
                    paint.setColor(Color.rgb(20, 27, 28));
                    canvas.drawRoundRect(205f + i * 54f, 326f, 236f + i * 54f, 411f, 6f, 6f, paint);
                }
            }
            if (theme == 1) {
                paint.setColor(alpha(accent, 180));
                canvas.drawCircle(384f, 205f, 67f, paint);
                paint.setColor(Color.rgb(31, 34, 35));
                canvas.drawCircle(384f, 205f, 20f, paint);
            }
        } else if (theme == 3) {
            // Theme 3 strokes six rings with radii 70 to 230 whose alpha rises from 50 to 185. The
            // style goes back to FILL before the centre dot so that the dot is solid.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            for (int i = 0; i < 6; i++) {
                paint.setColor(alpha(accent, 50 + i * 27));
                canvas.drawCircle(385f, 385f, 70f + i * 32f, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(accent);
            canvas.drawCircle(385f, 385f, 11f, paint);
        } else {
            paint.setColor(alpha(accent, 180));
            canvas.drawCircle(384f, 350f, theme == 4 ? 112f : 148f, paint);
            paint.setColor(darken(accent, 0.22f));
            canvas.drawCircle(423f, 319f, theme == 4 ? 105f : 140f, paint);
            for (int i = 0; i < 42; i++) {
                float x = 80f + (i * 131) % 615f;
                float y = 65f + (i * 79) % 610f;
                paint.setColor(alpha(accent, 65 + (i % 5) * 25));
                canvas.drawCircle(x, y, i % 4 == 0 ? 2.4f : 1.2f, paint);
            }
        }

        // The frame is drawn last and inset 32 units so that it sits over every motif. It is
        // stroked, which leaves the Paint in STROKE style.
        paint.setColor(alpha(accent, 100));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.4f);
        canvas.drawRoundRect(32f, 32f, 736f, 736f, 28f, 28f, paint);
        return bitmap;
    }

    /**
     * Each channel is scaled by amount, so red 200 at 0.32 becomes 64. Color.rgb makes the result
     * fully opaque.
     */
    private static int darken(int color, float amount) {
        return Color.rgb(
                Math.round(Color.red(color) * amount),
                Math.round(Color.green(color) * amount),
                Math.round(Color.blue(color) * amount));
    }

    /**
     * The alpha byte is replaced with value while the RGB bits are kept. The callers here pass 0
     * to 185, so the shift stays within the top byte.
     */
    private static int alpha(int color, int value) {
        return (value << 24) | (color & 0x00_ff_ff_ff);
    }
}
