/*
 * Stand-in for the device's audio engine (library "evnera" behind NativeAudio). It plays no sound:
 * it holds what the app sends, counts bars at the set tempo on android.os.SystemClock's clock
 * while started, and renders a plain WAV (a tone at the binaural carrier plus the kick pattern)
 * for exportWave. The real renderer is not rebuilt here.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define PARAMETERS 37
#define RATE 44100

typedef struct {
    float values[PARAMETERS];
    int drumMode, kick, snare, hat, style;
    float drumX, drumY, mood, duck;
    int started;
    double bars;
    jlong clock;
} Engine;

/* The service's own clock, so bars follow Robolectric's controllable time under test. */
static jlong now(JNIEnv *env) {
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    jmethodID elapsed = (*env)->GetStaticMethodID(env, clock, "elapsedRealtime", "()J");
    jlong result = (*env)->CallStaticLongMethod(env, clock, elapsed);
    (*env)->DeleteLocalRef(env, clock);
    return result;
}

/* Adds the bars played since the last look, at the tempo that held meanwhile (4 beats a bar). */
static void advance(JNIEnv *env, Engine *engine) {
    jlong time = now(env);
    if (engine->started) engine->bars += (time - engine->clock) / 60000.0 * engine->values[14] / 4.0;
    engine->clock = time;
}

static Engine *engine(jlong handle) { return (Engine *) (intptr_t) handle; }

JNIEXPORT jlong JNICALL Java_com_evnera_android_NativeAudio_nativeCreate(JNIEnv *env, jclass type) {
    Engine *created = calloc(1, sizeof(Engine));
    if (!created) return 0;
    created->values[14] = 64; created->duck = 1; created->mood = 0.5f;
    return (jlong) (intptr_t) created;
}

JNIEXPORT void JNICALL Java_com_evnera_android_NativeAudio_nativeSet(JNIEnv *env, jclass type, jlong handle, jint parameter, jfloat value) {
    if (parameter < 0 || parameter >= PARAMETERS) return;
    if (parameter == 14) advance(env, engine(handle));
    engine(handle)->values[parameter] = value;
}

JNIEXPORT void JNICALL Java_com_evnera_android_NativeAudio_nativeDrumDesign(JNIEnv *env, jclass type, jlong handle, jint instrument, jfloat brightness, jfloat body, jint kick, jint snare, jint hat) {
    Engine *e = engine(handle);
    e->drumMode = instrument; e->drumX = brightness; e->drumY = body; e->kick = kick; e->snare = snare; e->hat = hat;
}

JNIEXPORT void JNICALL Java_com_evnera_android_NativeAudio_nativeMusicalIntent(JNIEnv *env, jclass type, jlong handle, jint style, jfloat mood) {
    engine(handle)->style = style; engine(handle)->mood = mood;
}

JNIEXPORT jboolean JNICALL Java_com_evnera_android_NativeAudio_nativeStart(JNIEnv *env, jclass type, jlong handle) {
    advance(env, engine(handle)); engine(handle)->started = 1;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_evnera_android_NativeAudio_nativeMusicStep(JNIEnv *env, jclass type, jlong handle) {
    advance(env, engine(handle));
    return (jlong) engine(handle)->bars;
}

JNIEXPORT void JNICALL Java_com_evnera_android_NativeAudio_nativePause(JNIEnv *env, jclass type, jlong handle) {
    advance(env, engine(handle)); engine(handle)->started = 0;
}

JNIEXPORT jboolean JNICALL Java_com_evnera_android_NativeAudio_nativeHasError(JNIEnv *env, jclass type, jlong handle) {
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_evnera_android_NativeAudio_nativeVoiceDuck(JNIEnv *env, jclass type, jlong handle, jfloat amount) {
    engine(handle)->duck = amount;
}

JNIEXPORT void JNICALL Java_com_evnera_android_NativeAudio_nativeDestroy(JNIEnv *env, jclass type, jlong handle) {
    free(engine(handle));
}

static int writeAll(int descriptor, const void *data, size_t size) {
    const char *bytes = data;
    while (size > 0) {
        ssize_t written = write(descriptor, bytes, size);
        if (written <= 0) return 0;
        bytes += written; size -= (size_t) written;
    }
    return 1;
}

static void little(uint8_t *at, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) at[i] = (uint8_t) (value >> (8 * i));
}

/* Mono 16-bit PCM: the carrier tone (parameter 7) at the master level (parameter 0), and a
 * decaying 55 Hz kick on each set bit of the kick mask, stepped in sixteenths at the tempo. */
JNIEXPORT jboolean JNICALL Java_com_evnera_android_NativeAudio_nativeExportWave(JNIEnv *env, jclass type, jint descriptor, jint seconds, jfloatArray settings, jint instrument, jfloat brightness, jfloat body, jint kick, jint snare, jint hat, jint musicalStyle, jfloat mood) {
    if (seconds <= 0 || (*env)->GetArrayLength(env, settings) < PARAMETERS) return JNI_FALSE;
    float values[PARAMETERS];
    (*env)->GetFloatArrayRegion(env, settings, 0, PARAMETERS, values);
    uint32_t frames = (uint32_t) seconds * RATE, data = frames * 2;
    uint8_t header[44];
    memcpy(header, "RIFF", 4); little(header + 4, 36 + data, 4); memcpy(header + 8, "WAVEfmt ", 8);
    little(header + 16, 16, 4); little(header + 20, 1, 2); little(header + 22, 1, 2);
    little(header + 24, RATE, 4); little(header + 28, RATE * 2, 4); little(header + 32, 2, 2);
    little(header + 34, 16, 2); memcpy(header + 36, "data", 4); little(header + 40, data, 4);
    if (!writeAll(descriptor, header, sizeof header)) return JNI_FALSE;
    double step = 60.0 / (values[14] > 0 ? values[14] : 64) / 4.0, tone = values[7], level = values[0];
    int16_t buffer[4096];
    for (uint32_t frame = 0; frame < frames;) {
        uint32_t count = frames - frame < 4096 ? frames - frame : 4096;
        for (uint32_t i = 0; i < count; i++, frame++) {
            double t = (double) frame / RATE, local = fmod(t, step);
            double sample = 0.3 * sin(2 * M_PI * tone * t);
            if (kick & (1 << ((int) (t / step) % 16))) sample += 0.6 * exp(-local * 18) * sin(2 * M_PI * 55 * local);
            buffer[i] = (int16_t) lrint(fmax(-1, fmin(1, sample * level)) * 32767);
        }
        if (!writeAll(descriptor, buffer, count * 2)) return JNI_FALSE;
    }
    return JNI_TRUE;
}
