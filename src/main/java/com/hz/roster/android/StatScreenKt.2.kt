package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.WorkPay

// ── 工资 ─────────────────────────────────────────────────────────

@Composable
private fun PayCard(state: AppState, year: Int, month: Int, onOpenConfig: () -> Unit = {}) {
    val cfg = state.payConfig
    // 按月汇总工时与收入
    val sum = remember(state, year, month) { WorkPay.monthly(state, year, month) }
    // 没有任何有班日 → 不展示工资卡
    if (sum.days.isEmpty()) return
    // Holiday hours are left out before comparing with the standard, so a negative value is a
    // shortfall. For example, 180 total − 8 holiday − 168 standard = 4 overtime hours.
    val over = sum.totalHours - sum.holidayHours - sum.standardHours

    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(appCard).padding(16.dp),
    ) {
        // 标题行：右侧按是否设过时薪标注口径（预估 / 只统计工时）+ 设置入口
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("工时与收入", color = appInk, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Text(if (cfg.hasRate) "预估" else "只统计工时", color = appInk3, fontSize = 10.5.sp)
            Spacer(Modifier.width(8.dp))
            Box(
                Modifier.clip(RoundedCornerShape(6.dp)).background(appChip)
                    .clickable { onOpenConfig() }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            ) { Text("设置", color = appInk2, fontSize = 10.5.sp) }
        }
        Spacer(Modifier.height(12.dp))
        // 两个平级 KPI：总工时 · 预估收入
        Row(verticalAlignment = Alignment.Top) {
            // Both KPI columns share weight 1f, so each takes half the width.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(formatHours(sum.totalHours), color = appInk, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(3.dp))
                    Text("h", color = appInk3, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
                }
                Text("总工时", color = appInk3, fontSize = 11.sp)
            }
            Column(Modifier.weight(1f)) {
                if (cfg.hasRate) {
                    // 高亮数字为基础工资（正常 + 加班 + 法定）；有补贴时另列含补贴合计与餐补 / 夜班拆分。
                    val basePay = sum.regularPay + sum.overtimePay + sum.holidayPay
                    // Either allowance being positive switches the caption and adds the
                    // total-with-allowances line below.
                    val hasExtras = sum.nightPay > 0 || sum.mealPay > 0
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text("¥", color = appInk2, fontSize = 14.sp, modifier = Modifier.padding(bottom = 3.dp))
                        // "%,.0f" rounds to whole yuan and groups thousands by the default locale,
                        // so 12345.6 shows as "12,346".
                        Text(
                            "%,.0f".format(basePay),
                            color = appBrand, fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Text(if (hasExtras) "工资（工时 + 加班）" else "预估收入", color = appInk3, fontSize = 11.sp)
                    if (hasExtras) {
                        Spacer(Modifier.height(5.dp))
                        // totalPay is shown apart from the highlighted base figure, which leaves
                        // out meal and night pay.
                        Text("含补贴 ¥%,.0f".format(sum.totalPay), color = appInk, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text("餐补 ¥%,.0f · 夜班 ¥%,.0f".format(sum.mealPay, sum.nightPay), color = appInk3, fontSize = 10.sp)
                    }
                } else {
                    // 未设时薪：只统计工时，不算收入。
                    Text("未设置时薪", color = appInk3, fontSize = 13.sp)
                    Spacer(Modifier.height(4.dp))
                    Text("设置后可预估收入", color = appInk3, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // 总工时 vs 标准工时线（正常工时 = 总工时 − 法定，对 standardHours）
        val ratio = if (sum.standardHours > 0) ((sum.totalHours - sum.holidayHours) / sum.standardHours).toFloat().coerceIn(0f, 1f) else 0f
        // The bar fills (total − holiday) / standard, clamped to 0..1, so overtime never overflows
        // the track. With 180, 8 and 168 the ratio is 1.02, which is drawn as 1. A zero standard
        // gives an empty bar instead of a division by zero.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(appInk3.copy(alpha = 0.15f))) {
            Box(
                Modifier.fillMaxWidth(ratio).height(6.dp).clip(RoundedCornerShape(3.dp))
                    .background(if (over > 0) appBrand else appInk3.copy(alpha = 0.45f)),
            )
        }
        Spacer(Modifier.height(6.dp))
        // Exactly zero is treated as short and reads "还差 0h". The shortfall is negated so it
        // always prints as a positive number.
        val over1 = if (over > 0) "标准 ${formatHours(sum.standardHours)}h · 已超 ${formatHours(over)}h（按 ${cfg.otMultiplier} 倍计）"
                    else "标准 ${formatHours(sum.standardHours)}h · 还差 ${formatHours(-over)}h"
        Text(over1, color = if (over > 0) appBrand else appInk3, fontSize = 10.5.sp)

        // 该月分解 —— 仅在有加班 / 法定 / 夜班 / 假期时出现；否则只剩上面的 KPI + 进度条。
        val hasMoreInfo = sum.overtimeHours > 0 || sum.holidayHours > 0 || sum.nightHours > 0 ||
            sum.leaveDays > 0
        // The meal allowance alone does not open the breakdown. A month with only meals and
        // regular hours shows just the KPIs and the bar.
        if (hasMoreInfo) {
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(appChip))
        Spacer(Modifier.height(12.dp))
        // 正常工时
        if (sum.regularHours > 0) PayLine("正常", sum.regularHours, if (cfg.hasRate) sum.regularPay else null, appInk2)
        // Without an hourly rate, null is passed in place of the amount for every line.
        if (sum.overtimeHours > 0) PayLine("加班 ×${cfg.otMultiplier}", sum.overtimeHours, if (cfg.hasRate) sum.overtimePay else null, appBrand)
        if (sum.holidayHours > 0) PayLine("法定 ×${cfg.holidayMultiplier}", sum.holidayHours, if (cfg.hasRate) sum.holidayPay else null, Color(0xFFD4A017))
        // This is gated on the configured night rate, not on hours, so the line also appears with
        // 0 night hours.
        if (cfg.nightExtraPerHour > 0) {
            PayLine("夜班 ${formatHours(cfg.nightExtraPerHour)}元/h", sum.nightHours, if (cfg.hasRate) sum.nightPay else null, appInk2)
        }
        // 餐补 —— 按班次计
        if (cfg.mealPerShift > 0 && sum.mealShifts > 0) {
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(5.dp).clip(CircleShape).background(Color(0xFF3E9E7A)))
                Spacer(Modifier.width(8.dp))
                // The per-shift amount goes through formatHours even though it is money.
                Text("餐补 ${sum.mealShifts} 班 × ¥${formatHours(cfg.mealPerShift)}", modifier = Modifier.weight(1f), color = appInk2, fontSize = 12.sp)
                Text("¥%,.0f".format(sum.mealPay), color = appInk, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
        // 请假：不计工时，逐条列出日期、假别和该天的钱数。
        if (sum.leaveDays > 0) {
            // Leave never carries an amount on this line. The per-day amounts follow below.
            PayLine("请假 ${sum.leaveDays} 天（不计工时）", sum.leaveHours, null, appInk3)
            // Leave days are listed in the order of sum.days.
            sum.days.filter { it.isLeave }.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(start = 13.dp, top = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${d.date.monthValue}/${d.date.dayOfMonth}", color = appInk3, fontSize = 11.sp)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        leaveName(d.leaveType), modifier = Modifier.weight(1f),
                        color = if (d.leavePay > 0) appInk2 else appInk3, fontSize = 11.sp,
                    )
                    // A day with zero leave pay reads "不发" instead of ¥0.
                    Text(
                        if (d.leavePay > 0) "¥%,.0f".format(d.leavePay) else "不发",
                        color = if (d.leavePay > 0) appInk2 else appInk3, fontSize = 11.sp,
                    )
                }
            }
            // 请假扣款合计，仅在设了时薪时显示。
            if (cfg.hasRate && sum.leaveDeduction > 0) {
                // The deduction is shown with a minus sign and the danger colour. The value itself
                // is positive.
                Row(Modifier.fillMaxWidth().padding(start = 13.dp, top = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("请假合计扣款", modifier = Modifier.weight(1f), color = appInk3, fontSize = 11.sp)
                    Text("−¥%,.0f".format(sum.leaveDeduction), color = appDanger, fontSize = 11.5.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        }   // ── 分解 ──
    }
}
