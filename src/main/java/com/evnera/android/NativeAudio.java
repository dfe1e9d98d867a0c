/*
 * Owns one native audio engine through an opaque long handle. The native library loads when the
 * class is first initialised. Each instance method passes the handle to its matching native call.
 * close destroys the engine once and zeroes the handle. exportWave is static and works without any
 * instance.
 */
package com.evnera.android;

final class NativeAudio implements AutoCloseable {
    static {
        System.loadLibrary("evnera");
    }

    /**
     * Field initialisers run before the constructor body, so the handle already exists when the
     * zero check below runs.
     */
    private long handle = nativeCreate();

    NativeAudio() {
        // A zero handle means the native side could not allocate the engine, so construction fails
        // instead of giving out an unusable object.
        if (handle == 0) {
            throw new IllegalStateException("Audio allocation failed");
        }
    }

    void set(int parameter, float value) {
        nativeSet(handle, parameter, value);
    }

    void drumDesign(int instrument, float brightness, float body, int kick, int snare, int hat) {
        nativeDrumDesign(handle, instrument, brightness, body, kick, snare, hat);
    }

    void musicalIntent(int style, float mood) {
        nativeMusicalIntent(handle, style, mood);
    }

    long musicStep() {
        return nativeMusicStep(handle);
    }

    void voiceDuck(float amount) {
        nativeVoiceDuck(handle, amount);
    }

    boolean start() {
        return nativeStart(handle);
    }

    void pause() {
        nativePause(handle);
    }

    boolean hasError() {
        return nativeHasError(handle);
    }

    @Override
    public void close() {
        // Zeroing the handle after destruction means a second close does nothing instead of
        // destroying the engine twice.
        if (handle != 0) {
            nativeDestroy(handle);
            handle = 0;
        }
    }

    /**
     * This static call receives every setting as an argument, including the settings array and the
     * drum and intent values, instead of reading them from a live engine.
     */
    static boolean exportWave(
            int descriptor,
            int seconds,
            float[] settings,
            int instrument,
            float brightness,
            float body,
            int kick,
            int snare,
            int hat,
            int musicalStyle,
            float mood) {
        return nativeExportWave(
                descriptor, seconds, settings, instrument, brightness, body, kick, snare, hat, musicalStyle, mood);
    }

    private static native long nativeCreate();

    private static native void nativeSet(long handle, int parameter, float value);

    private static native void nativeDrumDesign(
            long handle,
            int instrument,
            float brightness,
            float body,
            int kick,
            int snare,
            int hat);

    private static native void nativeMusicalIntent(long handle, int style, float mood);

    private static native boolean nativeStart(long handle);

    private static native long nativeMusicStep(long handle);

    private static native void nativePause(long handle);

    private static native boolean nativeHasError(long handle);

    private static native void nativeVoiceDuck(long handle, float amount);

    private static native boolean nativeExportWave(
            int descriptor,
            int seconds,
            float[] settings,
            int instrument,
            float brightness,
            float body,
            int kick,
            int snare,
            int hat,
            int musicalStyle,
            float mood);

    private static native void nativeDestroy(long handle);
}
