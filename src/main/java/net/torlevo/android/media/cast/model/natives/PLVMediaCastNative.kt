/*
 * Declares the JNI entry points of the plvmediacast library, which init loads the first time
 * PLVMediaCastNative is accessed; if the library is missing, that first access fails with
 * UnsatisfiedLinkError. @JvmStatic makes each function a static native method of the class.
 */
package net.torlevo.android.media.cast.model.natives

/**
 * 投屏原生接口（libplvmediacast）。
 *
 * 控制操作返回 0 表示成功，否则为设备的错误码；获取操作返回负值表示失败。
 * [nGetTransportInfo] 返回 UPnP 传输状态，如 PLAYING、PAUSED_PLAYBACK、STOPPED、NO_MEDIA_PRESENT。
 */
public object PLVMediaCastNative {
    init {
        System.loadLibrary("plvmediacast")
    }

    @JvmStatic
    public external fun nCastControlPlay(): Int

    @JvmStatic
    public external fun nCastControlPause(): Int

    @JvmStatic
    public external fun nStopCast(): Int

    @JvmStatic
    public external fun nCastControlSeek(seconds: Long): Int

    @JvmStatic
    public external fun nSetVolume(volume: Int): Int

    @JvmStatic
    public external fun nGetCurrentPosition(): Long

    @JvmStatic
    public external fun nGetDuration(): Long

    @JvmStatic
    public external fun nGetVolume(): Int

    @JvmStatic
    public external fun nGetTransportInfo(): String?
}
