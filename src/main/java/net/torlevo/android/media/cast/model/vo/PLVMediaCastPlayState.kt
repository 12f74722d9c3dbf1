/*
 * The three states that transport strings map to; unmapped strings become null.
 */
package net.torlevo.android.media.cast.model.vo

/**
 * 投屏播放状态。
 */
public enum class PLVMediaCastPlayState {
    PLAYING,
    PAUSED,
    STOPPED,
}
