/*
 * DependScope builds this class through its DependScope constructor, so the use case writes into
 * the registry that any other get on the same scope returns.
 */
package net.torlevo.android.media.cast.usecase

import net.torlevo.android.common.libs.lang.di.DependScope
import net.torlevo.android.media.cast.model.listener.PLVMediaCastListenerRegistry

/**
 * 投屏用例集合。
 */
public class PLVMediaCastUseCases
public constructor(
    dependScope: DependScope,
) {
    public val updateMediaCastStateUseCase: PLVUpdateMediaCastStateUseCase =
        PLVUpdateMediaCastStateUseCase(dependScope.get(PLVMediaCastListenerRegistry::class.java))
}
