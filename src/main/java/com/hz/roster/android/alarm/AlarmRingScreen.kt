package com.hz.roster.android.alarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/** 响铃全屏：走动的时钟 + 提醒名 / 班次 / 触发时刻，「停止响铃」与「5 分钟后再响」。 */
@Composable
fun AlarmRingScreen(
    label: String,
    shift: String,
    time: String,
    now: LocalTime,
    onStop: () -> Unit,
    onSnooze: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF1C1B22)).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(now.format(DateTimeFormatter.ofPattern("HH:mm:ss")), color = Color.White, fontSize = 56.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Text(label, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        if (shift.isNotBlank()) Text(shift, color = Color(0xFFD0CCE0), fontSize = 18.sp)
        // time 是 triggerAt 的 ISO 文本，和通知一样把 "T" 换成空格
        if (time.isNotBlank()) Text(time.replace("T", " "), color = Color(0xFFD0CCE0), fontSize = 16.sp)
        Spacer(Modifier.height(48.dp))
        Button(onClick = onStop, modifier = Modifier.fillMaxWidth().height(56.dp)) { Text("停止响铃", fontSize = 18.sp) }
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onSnooze, modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text("5 分钟后再响", color = Color.White, fontSize = 18.sp)
        }
    }
}
