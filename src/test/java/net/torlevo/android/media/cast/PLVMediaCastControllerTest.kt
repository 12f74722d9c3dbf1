/*
 * Exercises PLVMediaCastController against a device whose media lasts 120 seconds, reading each
 * result through getOrThrow. It checks that every call also updates the shared listener registry.
 * The failure tests check the device's error code, the retry delay, and that argument checks throw
 * before any Result is returned.
 */
package net.torlevo.android.media.cast

import kotlinx.coroutines.runBlocking
import net.torlevo.android.common.libs.lang.Duration
import net.torlevo.android.common.libs.lang.di.DependScope
import net.torlevo.android.common.libs.lang.retry
import net.torlevo.android.media.cast.model.vo.PLVMediaCastDevice
import net.torlevo.android.media.cast.model.vo.PLVMediaCastException
import net.torlevo.android.media.cast.model.vo.PLVMediaCastPlayState
import net.torlevo.android.media.cast.usecase.PLVMediaCastUseCases
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Runs against the device stand-in in stubs/, with PLV_CAST_STUB_MEDIA_SECONDS=120 (pom.xml). */
class PLVMediaCastControllerTest {
    /**
     * transportStatesMapToPlayStates expects the use case it fetches from this scope to write into
     * controller.listenerRegistry.
     */
    private val scope = DependScope()
    private val controller = PLVMediaCastController(scope, PLVMediaCastDevice())
    private val registry = controller.listenerRegistry

    /**
     * Every test starts with the device stopped; a failed stop fails the setup.
     */
    @Before
    fun stopDevice() = runBlocking {
        controller.stop().getOrThrow()
    }

    @Test
    fun playPauseStopSetPlayState() = runBlocking {
        controller.play().getOrThrow()
        assertEquals(PLVMediaCastPlayState.PLAYING, registry.playState.value)
        controller.pause().getOrThrow()
        assertEquals(PLVMediaCastPlayState.PAUSED, registry.playState.value)
        controller.stop().getOrThrow()
        assertEquals(PLVMediaCastPlayState.STOPPED, registry.playState.value)
    }

    @Test
    fun seekThenPositionIsCached() = runBlocking {
        controller.seek(Duration.seconds(42)).getOrThrow()
        assertEquals(42L, controller.getCurrentPosition().getOrThrow().toSeconds())
        assertEquals(42L, registry.currentPosition.value)
    }

    @Test
    fun setVolumeThenVolumeIsCached() = runBlocking {
        controller.setVolume(30).getOrThrow()
        assertEquals(30, controller.getVolume().getOrThrow())
        assertEquals(30, registry.volume.value)
    }

    @Test
    fun durationIsTheMediaLength() = runBlocking {
        assertEquals(120L, controller.getDuration().getOrThrow().toSeconds())
        assertEquals(120L, registry.duration.value)
    }

    /**
     * Clearing the cached state forces getPlayState to ask the device, which reports PAUSED and
     * writes it back.
     */
    @Test
    fun playStateComesFromTheDevice() = runBlocking {
        controller.play().getOrThrow()
        controller.pause().getOrThrow()
        registry.playState.value = null
        assertEquals(PLVMediaCastPlayState.PAUSED, controller.getPlayState().getOrThrow())
        assertEquals(PLVMediaCastPlayState.PAUSED, registry.playState.value)
    }

    /**
     * TRANSITIONING has no mapping and clears the state to null, while the device, stopped in
     * setup, still reports STOPPED.
     */
    @Test
    fun transportStatesMapToPlayStates() {
        val useCase = scope.get(PLVMediaCastUseCases::class.java).updateMediaCastStateUseCase
        useCase.updateTransportInfo("NO_MEDIA_PRESENT")
        assertEquals(PLVMediaCastPlayState.STOPPED, registry.playState.value)
        useCase.updateTransportInfo("TRANSITIONING")
        assertNull(registry.playState.value)
        assertEquals(PLVMediaCastPlayState.STOPPED, runBlocking { controller.getPlayState().getOrThrow() })
    }

    /**
     * Pausing a stopped device is refused: the call must spend at least 1400 ms retrying, then
     * fail with code 701 and leave STOPPED cached. Seeking to 121 s, past the 120 s media, fails
     * with 711 and leaves the position at 0.
     */
    @Test
    fun refusedControlIsRetriedThenFailsWithTheDeviceCode() = runBlocking {
        val started = System.currentTimeMillis()
        val paused = controller.pause()
        assertTrue(System.currentTimeMillis() - started >= 1400)
        assertEquals(701, (paused.exceptionOrNull() as PLVMediaCastException).code)
        assertEquals(PLVMediaCastPlayState.STOPPED, registry.playState.value)

        val seek = controller.seek(Duration.seconds(121))
        assertEquals(711, (seek.exceptionOrNull() as PLVMediaCastException).code)
        assertEquals(0L, controller.getCurrentPosition().getOrThrow().toSeconds())
    }

    @Test
    fun retrySucceedsOnALaterTry() = runBlocking {
        var tries = 0
        // ++tries gives 1 and then 2, and both tries throw, each followed by a 1 ms wait; the
        // third try returns 3 inside the loop, before the extra final attempt would run.
        val result = retry(listOf(1L, 1L, 1L)) { if (++tries < 3) error("refused") else tries }
        assertEquals(3, result.getOrThrow())
    }

    @Test
    fun badInputThrowsAtOnce() {
        // assertThrows sees these exceptions directly, so they escape the call instead of being
        // wrapped in the returned Result.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { controller.seek(Duration.seconds(-1)) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { controller.setVolume(101) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { controller.setVolume(-1) } }
    }
}
