/*
 * Fetches a migration pack from a peer endpoint on the IO dispatcher, parses it, and then either
 * applies it at once or holds it for confirmation. Every outcome is reported through status. When
 * the current state already has data, the parsed state goes to pendingImport instead of
 * onImported, so this function does not overwrite it directly.
 */
package com.hz.roster.android

import androidx.compose.runtime.MutableState
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.MigrationPack
import com.hz.roster.android.transfer.LocalTransfer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPeerPack(
    ep: LocalTransfer.Endpoint,
    busy: MutableState<Boolean>,
    state: AppState,
    onImported: (AppState) -> Unit,
    pendingImport: MutableState<AppState?>,
    status: MutableState<String?>
) {
    val r = withContext(Dispatchers.IO) {
        LocalTransfer.fetch(ep)
    }
    // Busy is cleared before the result is inspected, so it resets after a fetch failure, a parse
    // failure or a successful import.
    busy.value = false
    val pack = r.getOrNull()
    if (pack != null) {
        val parsed = MigrationPack.parse(pack)
        val st = parsed.state
        if (parsed.ok && st != null) {
            if (state.hasData) {
                pendingImport.value = st
                status.value = "已收到数据，等你确认是否覆盖"
            } else {
                onImported(st)
                status.value = "已自动恢复：" + st.days.size + " 天排班 · " + st.catalog.size + " 种班型 · " + st.countdowns.size + " 个倒数日"
            }
        } else {
            status.value = parsed.err ?: "数据包无法识别"
        }
    }
    // A fetch error shows its message, or a same-WiFi hint when the message is null.
    r.exceptionOrNull()?.let {
        status.value = "接收失败：" + (it.message ?: "请确认两台手机在同一 WiFi")
    }
}
