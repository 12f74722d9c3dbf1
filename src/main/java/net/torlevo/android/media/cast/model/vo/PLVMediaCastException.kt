/*
 * Keeps the native return code in code; only the two factories build it, e.g. failCastControl(701)
 * gives the message "cast control failed, code: 701".
 */
package net.torlevo.android.media.cast.model.vo

/**
 * 投屏操作失败，[code] 为原生调用返回的错误码。
 */
public class PLVMediaCastException
private constructor(
    public val code: Int,
    message: String,
) : Exception(message) {
    public companion object {
        public fun failCastControl(code: Int): PLVMediaCastException =
            PLVMediaCastException(code, "cast control failed, code: $code")

        public fun failStopCast(code: Int): PLVMediaCastException =
            PLVMediaCastException(code, "stop cast failed, code: $code")
    }
}
