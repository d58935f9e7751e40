/*
 * Holds serializable pay settings (hourly rate, hours mode, overtime multipliers, night, meal,
 * break and leave parameters) plus two derived flags.
 */
package com.hz.roster.android.data

import kotlinx.serialization.Serializable

/** 薪资配置：综合工时制 / 标准工时制。 */
@Serializable
data class PayConfig(
    val hourlyRate: Double = 0.0,
    // "comprehensive" or "standard"
    val mode: String = MODE_COMPREHENSIVE,

    /** 月度标准工时。 */
    val monthlyStandardHours: Double = 174.0,

    // 加班倍率预设：[工作日1.5, 休息日2.0, 法定节假日3.0]
    val otMultiplier: Double = 1.5,
    val restMultiplier: Double = 2.0,
    val holidayMultiplier: Double = 3.0,

    // 夜班补贴：每夜班工时额外补贴（元/小时）
    val nightExtraPerHour: Double = 0.0,
    // 哪些班次码算夜班
    val nightCodes: Set<String> = emptySet(),

    // 单次休息扣除时长（分钟）
    val breakMinutes: Int = 0,

    /** 餐补：每班次餐费（元/次）。 */
    val mealPerShift: Double = 0.0,

    // 病假天数工价系数（0.7 = 日工资×70%）
    val sickPayRatio: Double = 0.7,

    // 事假扣款：每天扣款金额
    val leavePenaltyPerDay: Double = 0.0,

    /** 事假扣款比例。 */
    val leavePenaltyRatio: Double = 0.0
) {
    /**
     * True only for a strictly positive rate, so the default 0.0 reads as unset.
     */
    val hasRate: Boolean get() = hourlyRate > 0
    /**
     * Exact, case-sensitive match, so any mode other than "comprehensive", including "standard",
     * is not comprehensive.
     */
    val isComprehensive: Boolean get() = mode == MODE_COMPREHENSIVE

    companion object {
        const val MODE_COMPREHENSIVE = "comprehensive"
        const val MODE_STANDARD = "standard"
    }
}
