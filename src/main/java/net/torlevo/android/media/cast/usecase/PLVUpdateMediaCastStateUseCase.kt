/*
 * Each of the four setters writes one registry StateFlow, which notifies its collectors; no value
 * is checked or converted except the transport string.
 */
package net.torlevo.android.media.cast.usecase

import net.torlevo.android.media.cast.model.listener.PLVMediaCastListenerRegistry
import net.torlevo.android.media.cast.model.vo.PLVMediaCastPlayState

/**
 * 把设备返回的状态写入 [PLVMediaCastListenerRegistry]。
 */
public class PLVUpdateMediaCastStateUseCase
public constructor(
    private val listenerRegistry: PLVMediaCastListenerRegistry,
) {
    public fun updateCurrentPosition(seconds: Long) {
        listenerRegistry.currentPosition.value = seconds
    }

    public fun updateDuration(seconds: Long) {
        listenerRegistry.duration.value = seconds
    }

    public fun updateVolume(volume: Int) {
        listenerRegistry.volume.value = volume
    }

    /**
     * [transportState] 为 UPnP 传输状态；无法对应的状态（如 TRANSITIONING）写入 null。
     */
    public fun updateTransportInfo(transportState: String?) {
        // Matching is exact and case-sensitive, so "playing" or a null state becomes null, while
        // both STOPPED and NO_MEDIA_PRESENT give STOPPED.
        listenerRegistry.playState.value = when (transportState) {
            "PLAYING" -> PLVMediaCastPlayState.PLAYING
            "PAUSED_PLAYBACK" -> PLVMediaCastPlayState.PAUSED
            "STOPPED", "NO_MEDIA_PRESENT" -> PLVMediaCastPlayState.STOPPED
            else -> null
        }
    }
}
