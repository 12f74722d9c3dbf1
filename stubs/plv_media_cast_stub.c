/* Stand-in for the cast device's native library (libplvmediacast): not a real device. It plays one
 * UPnP renderer in memory. Its media is PLV_CAST_STUB_MEDIA_SECONDS seconds long (unset or 0: no
 * media). Controls answer 0 or a UPnP error code: 701 transition not available, 711 seek past the
 * end. Getters answer -1 with no media. */
#include <jni.h>
#include <stdlib.h>

#define FN(type, name) JNIEXPORT type JNICALL \
    Java_net_torlevo_android_media_cast_model_natives_PLVMediaCastNative_##name

enum { STOPPED, PLAYING, PAUSED_PLAYBACK };
static const char *const STATE_NAMES[] = { "STOPPED", "PLAYING", "PAUSED_PLAYBACK" };

static int state = STOPPED;
static jlong position;
static jint volume = 50;

static jlong media_seconds(void) {
    const char *seconds = getenv("PLV_CAST_STUB_MEDIA_SECONDS");
    return seconds ? atoll(seconds) : 0;
}

FN(jint, nCastControlPlay)(JNIEnv *env, jclass cls) {
    if (media_seconds() <= 0) return 701;
    state = PLAYING;
    return 0;
}

FN(jint, nCastControlPause)(JNIEnv *env, jclass cls) {
    if (state != PLAYING) return 701;
    state = PAUSED_PLAYBACK;
    return 0;
}

FN(jint, nStopCast)(JNIEnv *env, jclass cls) {
    state = STOPPED;
    position = 0;
    return 0;
}

FN(jint, nCastControlSeek)(JNIEnv *env, jclass cls, jlong seconds) {
    if (seconds > media_seconds()) return 711;
    position = seconds;
    return 0;
}

FN(jint, nSetVolume)(JNIEnv *env, jclass cls, jint value) {
    volume = value;
    return 0;
}

FN(jlong, nGetCurrentPosition)(JNIEnv *env, jclass cls) {
    return media_seconds() > 0 ? position : -1;
}

FN(jlong, nGetDuration)(JNIEnv *env, jclass cls) {
    return media_seconds() > 0 ? media_seconds() : -1;
}

FN(jint, nGetVolume)(JNIEnv *env, jclass cls) {
    return media_seconds() > 0 ? volume : -1;
}

FN(jstring, nGetTransportInfo)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, media_seconds() > 0 ? STATE_NAMES[state] : "NO_MEDIA_PRESENT");
}
