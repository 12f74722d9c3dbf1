/*
 * Runs block at most delays.size + 1 times; with delays [100, 200], three failures wait 300 ms in
 * all and return the third failure.
 */
package net.torlevo.android.common.libs.lang

import kotlinx.coroutines.delay

/**
 * 执行 [block]，抛出异常时依次等待 [delays] 中的间隔后重试；间隔用完仍失败则返回最后一次的失败。
 */
public suspend fun <T> retry(
    delays: List<Long>,
    block: suspend () -> T,
): Result<T> {
    for (wait in delays) {
        val result = runCatching { block() }
        if (result.isSuccess) return result
        delay(wait)
    }
    return runCatching { block() }
}
