/*
 * Holds a whole number of seconds; seconds() is the only way to build one, since the constructor
 * is private.
 */
package net.torlevo.android.common.libs.lang

/**
 * 时长，精度为秒。
 */
public class Duration
private constructor(
    private val seconds: Long,
) {
    public fun toSeconds(): Long = seconds

    public companion object {
        public fun seconds(seconds: Long): Duration = Duration(seconds)
    }
}
