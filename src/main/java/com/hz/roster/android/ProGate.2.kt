package com.hz.roster.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** PRO 锁定提示框 */
@Composable
fun ProLockDialog(title: String, onDismiss: () -> Unit, onUnlock: () -> Unit) {
    // The dialog never hides itself, so the caller must remove it in both callbacks. Back press,
    // outside tap and the cancel button all go through onDismiss; only the confirm button reaches
    // onUnlock.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("「$title」是 PRO 功能", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "升级 PRO 可解锁以下功能：",
                    fontSize = 13.sp, color = Slate500
                )
                // The same list shows for every title, in this order, one bulleted line each.
                val features = listOf(
                    "排班 + 导出 Excel",
                    "历史归档",
                    "查看节假日",
                    "数据本地备份（含 SMS 收入）",
                    "Windows 桌面版 + SMS 对账助手",
                    "服务器排班与云端加密快照"
                )
                features.forEach { f ->
                    Text("· $f", fontSize = 13.sp, color = appText)
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "功能全部开放，不限次数",
                    fontSize = 12.sp, color = Slate400
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onUnlock) {
                // Confirm does not unlock anything itself; it only calls onUnlock.
                Text("如何解锁", fontSize = 14.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", fontSize = 14.sp, color = Slate500)
            }
        },
        containerColor = appDialogBg
    )
}
