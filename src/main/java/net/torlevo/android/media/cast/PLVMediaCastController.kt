/*
 * Wraps native cast calls in suspending operations bound to one device, each returning a Result
 * through withRetry. Control calls check the native return code, and play, pause and stop then
 * write the new play state into listenerRegistry. Query calls validate the native value, pass it
 * to the state-update use case and convert it for the caller. getPlayState hands the native
 * transport info to that use case and then reads its answer back from listenerRegistry.
 */
package net.torlevo.android.media.cast

import net.torlevo.android.common.libs.lang.Duration
import net.torlevo.android.common.libs.lang.retry
import net.torlevo.android.common.libs.lang.di.DependScope
import net.torlevo.android.media.cast.model.listener.PLVMediaCastListenerRegistry
import net.torlevo.android.media.cast.model.natives.PLVMediaCastNative
import net.torlevo.android.media.cast.model.vo.PLVMediaCastDevice
import net.torlevo.android.media.cast.model.vo.PLVMediaCastException
import net.torlevo.android.media.cast.model.vo.PLVMediaCastPlayState
import net.torlevo.android.media.cast.usecase.PLVMediaCastUseCases

/**
 * 投屏会话控制器。
 *
 * 所有操作均为挂起函数，失败时按 [200, 400, 800] 的退避间隔重试。
 * 控制操作（play/pause/stop/seek/setVolume）要求原生调用返回 0，否则抛出异常；
 * 获取操作（getCurrentPosition/getDuration/getVolume）要求原生调用返回非负值，否则抛出异常。
 * [listenerRegistry] 持有当前播放状态。
 * [device] 为当前控制绑定的目标投屏设备。
 */
public class PLVMediaCastController
public constructor(
    dependScope: DependScope,
    public val device: PLVMediaCastDevice,
) {
    // Used only by the getters, to push each freshly fetched value into shared cast state before
    // it is returned.
    private val useCases: PLVMediaCastUseCases =
        dependScope.get(PLVMediaCastUseCases::class.java)

    public val listenerRegistry: PLVMediaCastListenerRegistry =
        dependScope.get(PLVMediaCastListenerRegistry::class.java)

    public suspend fun play(): Result<Unit> = withRetry {
        val ret = PLVMediaCastNative.nCastControlPlay()
        when {
            ret != 0 -> throw PLVMediaCastException.failCastControl(ret)
        }
        // Runs only after the native call returned 0 in the same attempt, so a failed attempt
        // never changes the play state.
        listenerRegistry.playState.value = PLVMediaCastPlayState.PLAYING
    }

    public suspend fun pause(): Result<Unit> = withRetry {
        val ret = PLVMediaCastNative.nCastControlPause()
        when {
            ret != 0 -> throw PLVMediaCastException.failCastControl(ret)
        }
        listenerRegistry.playState.value = PLVMediaCastPlayState.PAUSED
    }

    public suspend fun stop(): Result<Unit> = withRetry {
        val ret = PLVMediaCastNative.nStopCast()
        when {
            ret != 0 -> throw PLVMediaCastException.failStopCast(ret)
        }
        listenerRegistry.playState.value = PLVMediaCastPlayState.STOPPED
    }

    public suspend fun seek(position: Duration): Result<Unit> {
        val seconds = position.toSeconds()
        // Checked outside withRetry, so a negative position throws IllegalArgumentException to the
        // caller instead of being returned as a failed Result.
        require(seconds >= 0) { "seek position must be >= 0" }
        // Unlike play, pause and stop, seek leaves listenerRegistry.playState unchanged.
        return withRetry {
            val ret = PLVMediaCastNative.nCastControlSeek(seconds)
            when {
                ret != 0 -> throw PLVMediaCastException.failCastControl(ret)
            }
        }
    }

    public suspend fun setVolume(volume: Int): Result<Unit> {
        // Both bounds throw before any native call. For example, 101 fails here, while 0 and 100
        // are accepted.
        require(volume >= 0) { "Volume must be >= 0" }
        require(volume <= 100) { "Volume must be <= 100" }

        return withRetry {
            val ret = PLVMediaCastNative.nSetVolume(volume)
            when {
                ret != 0 -> throw PLVMediaCastException.failCastControl(ret)
            }
        }
    }

    public suspend fun getCurrentPosition(): Result<Duration> = withRetry {
        val time = PLVMediaCastNative.nGetCurrentPosition()
        when {
            // The negative native value is narrowed to Int so it can serve as the error code.
            time < 0 -> throw PLVMediaCastException.failCastControl(time.toInt())
        }
        // If the native call returns 75, state is updated with 75 and the Result holds
        // Duration.seconds(75).
        useCases.updateMediaCastStateUseCase.updateCurrentPosition(time)
        Duration.seconds(time)
    }

    public suspend fun getDuration(): Result<Duration> = withRetry {
        val duration = PLVMediaCastNative.nGetDuration()
        when {
            duration < 0 -> throw PLVMediaCastException.failCastControl(duration.toInt())
        }
        useCases.updateMediaCastStateUseCase.updateDuration(duration)
        Duration.seconds(duration)
    }

    public suspend fun getPlayState(): Result<PLVMediaCastPlayState> = withRetry {
        val ret = PLVMediaCastNative.nGetTransportInfo()
        // There is no return-code check here, so any native value is passed straight to the use
        // case.
        useCases.updateMediaCastStateUseCase.updateTransportInfo(ret)
        // A null play state is reported as STOPPED.
        listenerRegistry.playState.value ?: PLVMediaCastPlayState.STOPPED
    }

    public suspend fun getVolume(): Result<Int> = withRetry {
        val volume = PLVMediaCastNative.nGetVolume()
        when {
            volume < 0 -> throw PLVMediaCastException.failCastControl(volume)
        }
        useCases.updateMediaCastStateUseCase.updateVolume(volume)
        volume
    }

    // Every public operation routes its native work through this block, so a single schedule
    // governs all retries.
    private suspend fun <T> withRetry(
        block: suspend () -> T,
    ): Result<T> = retry(
        listOf(200L, 400L, 800L),
        block,
    )
}
