/*
 * Shows a scrollable form for the pay-estimate settings and hands the edited settings back through
 * onSave. Each field is copied once from state.payConfig into its own remembered text state.
 * PayInputRow filters what the user types into those states, PayChoiceRow toggles the hour mode,
 * and the chips add or remove night-shift codes. Nothing is parsed until Save is tapped. Save then
 * turns each string into a number, falling back to a per-field default, and copies the result over
 * the current config.
 */
package com.hz.roster.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.hz.roster.android.data.AppState
import com.hz.roster.android.data.PayConfig

/**
 * 收入估算配置——时薪、工时制度、加班/节假日倍率、补贴与请假扣款，以及哪些班算夜班。
 */
@Composable
fun PayConfigPage(
    state: AppState,
    onBack: () -> Unit,
    onSave: (PayConfig) -> Unit,
) {
    // cfg is read again on every recomposition, but the remember calls below have no keys. They
    // take their starting text only on the first composition, so later changes to state.payConfig
    // do not refresh fields already on screen.
    val cfg = state.payConfig
    // A rate of zero or less shows as empty text, so PayInputRow shows its placeholder instead of
    // "0".
    val rate = remember { mutableStateOf(if (cfg.hourlyRate > 0) cfg.hourlyRate.trimNum() else "") }
    // trimNum drops a trailing ".0", so 174.0 is shown as "174" while 1.5 stays "1.5".
    val standard = remember { mutableStateOf(cfg.monthlyStandardHours.trimNum()) }
    val otMul = remember { mutableStateOf(cfg.otMultiplier.trimNum()) }
    val holMul = remember { mutableStateOf(cfg.holidayMultiplier.trimNum()) }
    val nightExtra = remember { mutableStateOf(cfg.nightExtraPerHour.trimNum()) }
    val breakMin = remember { mutableStateOf(cfg.breakMinutes.toString()) }
    val meal = remember { mutableStateOf(cfg.mealPerShift.toString()) }
    // Mode is held as the raw config value and changes only through the toggle row.
    val mode = remember { mutableStateOf(cfg.mode) }
    // Holds the codes of the shift templates counted as night shifts. Chips change it only with +
    // and -, and the whole value is saved as is.
    val nightCodes = remember { mutableStateOf(cfg.nightCodes) }
    // 病假比例以百分数显示，保存时再除以 100
    val sickRatio = remember { mutableStateOf((Math.round(cfg.sickPayRatio * 10000) / 100.0).trimNum()) }
    val penaltyDay = remember { mutableStateOf(cfg.leavePenaltyPerDay.trimNum()) }
    val penaltyRatio = remember { mutableStateOf(cfg.leavePenaltyRatio.trimNum()) }

    // The outer column fills the screen under the status bar. The inner column's weight(1f) gives
    // the form the space left under SubHead, so only the form scrolls and the header stays put.
    Column(Modifier.fillMaxSize().background(appBgVeil).statusBarsPadding()) {
        SubHead("工时与收入口径", onBack)

        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Text(
                "只填时薪就能算出预估收入，其余按法定默认值。",
                color = appInk3,
                fontSize = 11.5.sp,
                lineHeight = 17.sp,
            )
            Spacer(Modifier.height(14.dp))

            // 基础：时薪 + 工时制度
            PayGroup("基础") {
                // Every row here passes an empty unit because the unit is already in the label.
                // Each callback writes the accepted text back to its state, and the row then
                // recomposes with that value.
                PayInputRow("时薪（元/小时）", rate.value, unit = "") {
                    rate.value = it
                }
                PayDivider()
                // Any mode other than MODE_COMPREHENSIVE is labelled as the standard mode. Tapping
                // it always switches to comprehensive, and a second tap switches back to
                // MODE_STANDARD.
                PayChoiceRow(
                    "工时制度",
                    value = if (mode.value == PayConfig.MODE_COMPREHENSIVE) "综合计算工时制" else "标准工时制",
                    onClick = {
                        mode.value = if (mode.value == PayConfig.MODE_COMPREHENSIVE) PayConfig.MODE_STANDARD else PayConfig.MODE_COMPREHENSIVE
                    },
                )
            }
            Spacer(Modifier.height(6.dp))
            // The explanation below the group follows the unsaved mode state, so it changes as
            // soon as the row is tapped.
            Text(
                if (mode.value == PayConfig.MODE_COMPREHENSIVE)
                    "倒班人群多数是这种：周期内总工时超了才算加班，周末上班不额外算。"
                else
                    "工作日延长 1.5 倍、休息日 2 倍、法定节假日 3 倍。",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = appInk3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )

            Spacer(Modifier.height(18.dp))

            // 次区：加班 + 补贴
            PayGroup("加班与补贴") {
                // This text becomes monthlyStandardHours when saved.
                PayInputRow("标准工时（小时）", standard.value, unit = "") {
                    standard.value = it
                }
                PayDivider()
                PayInputRow("加班倍率（倍）", otMul.value, unit = "") {
                    otMul.value = it
                }
                PayDivider()
                PayInputRow("法定节假日（倍）", holMul.value, unit = "") {
                    holMul.value = it
                }
                PayDivider()
                PayInputRow("夜班补贴（元/时）", nightExtra.value, unit = "") {
                    nightExtra.value = it
                }
                PayDivider()
                PayInputRow("每班扣休息（分钟）", breakMin.value, unit = "") {
                    breakMin.value = it
                }
                PayDivider()
                PayInputRow("每班餐补（元）", meal.value, unit = "") {
                    meal.value = it
                }
            }

            Spacer(Modifier.height(18.dp))

            // 请假
            PayGroup("请假") {
                PayInputRow("病假工资比例（%）", sickRatio.value, unit = "") {
                    sickRatio.value = it
                }
                PayDivider()
                PayInputRow("每天额外扣款（元）", penaltyDay.value, unit = "") {
                    penaltyDay.value = it
                }
                PayDivider()
                PayInputRow("额外扣款倍数（日薪）", penaltyRatio.value, unit = "") {
                    penaltyRatio.value = it
                }
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "年假、调休照发工资；病假按上面的比例发；事假不发。「每天额外扣款」用于全勤奖这类固定扣除，不分假别。",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = appInk3,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )

            Spacer(Modifier.height(18.dp))

            // 哪些班算夜班
            Text(
                "哪些班算夜班",
                modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                color = appInk3,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Medium,
            )
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(appCard)
                    .padding(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first row holds the first four enabled templates in catalog order. Codes
                    // of disabled templates already in nightCodes get no chip, so they stay in the
                    // set and are saved unchanged.
                    state.catalog.filter { it.enabled }.take(4).forEach { tpl ->
                        PayChip(
                            label = tpl.name,
                            on = tpl.code in nightCodes.value,
                        ) {
                            // Tapping a chip flips membership: a present code is removed and an
                            // absent one is added. The next recomposition then redraws every
                            // chip's on/off look.
                            nightCodes.value = if (tpl.code in nightCodes.value) {
                                nightCodes.value - tpl.code
                            } else {
                                nightCodes.value + tpl.code
                            }
                        }
                    }
                }
                // The rest of the enabled templates go into one more Row after dropping the first
                // four. For example, 7 enabled templates give rows of 4 and 3.
                if (state.catalog.count { it.enabled } > 4) {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        state.catalog.filter { it.enabled }.drop(4).forEach { tpl ->
                            PayChip(
                                label = tpl.name,
                                on = tpl.code in nightCodes.value,
                            ) {
                                nightCodes.value = if (tpl.code in nightCodes.value) {
                                    nightCodes.value - tpl.code
                                } else {
                                    nightCodes.value + tpl.code
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "只影响夜班补贴那一项，不影响工时和提醒。",
                    color = appInk3,
                    fontSize = 11.sp,
                )
            }

            Spacer(Modifier.height(22.dp))

            // 保存按钮
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(appBrand)
                    .clickable {
                        // 无法解析的输入回落到各自的默认值
                        val r = rate.value.toDoubleOrNull() ?: 0.0
                        val s = standard.value.toDoubleOrNull() ?: 174.0
                        val o = otMul.value.toDoubleOrNull() ?: 1.5
                        val h = holMul.value.toDoubleOrNull() ?: 3.0
                        val n = nightExtra.value.toDoubleOrNull() ?: 0.0
                        // A decimal such as "30.5" fails toIntOrNull and is saved as 0 minutes.
                        val bm = breakMin.value.toIntOrNull() ?: 0
                        val mp = meal.value.toDoubleOrNull() ?: 0.0
                        // The percentage entered is turned back into a fraction, so "65.5" is
                        // stored as 0.655. Empty or unparsable text gives 70, which is stored as
                        // 0.7.
                        val sr = (sickRatio.value.toDoubleOrNull() ?: 70.0) / 100.0
                        val pd = penaltyDay.value.toDoubleOrNull() ?: 0.0
                        val pr = penaltyRatio.value.toDoubleOrNull() ?: 0.0
                        // copy keeps every PayConfig field not named below from the current cfg.
                        // This page only reports the new value and does not call onBack itself.
                        onSave(
                            cfg.copy(
                                hourlyRate = r,
                                mode = mode.value,
                                monthlyStandardHours = s,
                                otMultiplier = o,
                                holidayMultiplier = h,
                                nightExtraPerHour = n,
                                nightCodes = nightCodes.value,
                                breakMinutes = bm,
                                mealPerShift = mp,
                                sickPayRatio = sr,
                                leavePenaltyPerDay = pd,
                                leavePenaltyRatio = pr,
                            ),
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "保存",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(30.dp))
        }
    }
}

// ============================================================
// 子组件
// ============================================================

private fun Double.trimNum(): String = if (this == this.toLong().toDouble()) {
    // A value counts as whole when truncating it to Long and back gives the same Double. For
    // example, 3.0 prints as "3".
    this.toLong().toString()
} else {
    // Otherwise Kotlin's Double.toString is used, so 1.25 prints as "1.25".
    toString()
}

/**
 * Draws a small title and then a rounded card column that stacks the caller's rows. Callers place
 * PayDivider between the rows themselves.
 */
@Composable
private fun PayGroup(title: String, content: @Composable () -> Unit) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
        color = appInk3,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Medium,
    )
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(appCard),
    ) { content() }
}

/**
 * The hairline starts 14dp in, matching the horizontal padding of the rows, so it lines up with
 * the labels.
 */
@Composable
private fun PayDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 14.dp)
            .height(0.5.dp)
            .background(appInk3.copy(alpha = 0.12f)),
    )
}

/**
 * The label takes all width the field does not use, and the value field has a fixed 96dp width
 * with right-aligned text.
 */
@Composable
private fun PayInputRow(
    label: String,
    value: String,
    unit: String,
    onChange: (String) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = appInk,
            fontSize = 13.5.sp,
        )
        BasicTextField(
            value = value,
            onValueChange = { t ->
                if (t.all { it.isDigit() || it == '.' } && t.length <= 6) onChange(t)
            },
            modifier = Modifier.width(96.dp),
            textStyle = TextStyle(
                color = appInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            cursorBrush = SolidColor(appBrand),
            decorationBox = { inner ->
                if (value.isEmpty()) {
                    // While the value is empty this placeholder is drawn in place of the inner
                    // field, and inner() is not called.
                    Text(
                        text = "点此输入",
                        modifier = Modifier.fillMaxWidth(),
                        color = appInk3.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        textAlign = TextAlign.End,
                    )
                } else {
                    inner()
                }
            },
        )
        // The suffix and its spacer appear only for a non-empty unit, and every caller in this
        // file passes an empty unit.
        if (unit.isNotEmpty()) {
            Spacer(Modifier.width(8.dp))
            Text(unit, color = appInk3, fontSize = 11.5.sp)
        }
    }
}

/**
 * The whole row is one click target, and tapping it calls onClick with no value. The caller
 * decides what the next choice is.
 */
@Composable
private fun PayChoiceRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = appInk, fontSize = 13.5.sp)
        Text(value, color = appBrand, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.width(4.dp))
        Text("⇄", color = appInk3, fontSize = 13.sp)
    }
}

/**
 * A selected chip gets a light brand background and brand-coloured medium text. An unselected chip
 * uses appChip with appInk2 text.
 */
@Composable
private fun PayChip(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (on) appBrand.copy(alpha = 0.14f) else appChip)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        Text(
            label,
            color = if (on) appBrand else appInk2,
            fontSize = 12.sp,
            fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
        )
    }
}
