/*
 * Holds four MutableStateFlow values that start at null; the state use case writes them and
 * listeners collect them. A StateFlow does not emit when the new value equals the current one.
 */
package net.torlevo.android.media.cast.model.listener

import kotlinx.coroutines.flow.MutableStateFlow
import net.torlevo.android.media.cast.model.vo.PLVMediaCastPlayState

/**
 * 投屏状态，供监听方读取与订阅。
 *
 * 位置与时长以秒为单位；未获取过时为 null。
 */
public class PLVMediaCastListenerRegistry {
    public val playState: MutableStateFlow<PLVMediaCastPlayState?> = MutableStateFlow(null)
    public val currentPosition: MutableStateFlow<Long?> = MutableStateFlow(null)
    public val duration: MutableStateFlow<Long?> = MutableStateFlow(null)
    public val volume: MutableStateFlow<Int?> = MutableStateFlow(null)
}
