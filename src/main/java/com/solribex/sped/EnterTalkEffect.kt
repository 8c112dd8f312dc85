/*
 * Adapts a plain callback into a suspending effect that never uses the coroutine scope it
 * receives.
 */
package com.solribex.sped

import kotlinx.coroutines.CoroutineScope

internal class EnterTalkEffect(
    private val onEnterTalk: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onEnterTalk()
    }
}
