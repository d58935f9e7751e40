package com.hz.roster

/** 闹钟触发动作 */
enum class AlarmAction {
    /**
     * RING outranks the silent actions when two alarms fall at the same trigger time.
     */
    RING,        // 响铃 / 普通提醒
    SILENT_ON,   // 开启静音
    SILENT_OFF   // 关闭静音
}
