/*
 * Disposal result that stops the transfer server held in the shared state when the effect is
 * disposed; if no server is held, it does nothing.
 */
package com.hz.roster.android

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.hz.roster.android.transfer.LocalTransfer

internal class ServerStopEffect(private val serverState: MutableState<LocalTransfer.Server?>) : DisposableEffectResult {
    override fun dispose() {
        // 关掉正在开着的传输服务
        serverState.value?.stop()
    }
}
