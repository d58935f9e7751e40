package com.hz.roster.android.data

/** 提醒通道取值：app 或 calendar。 */
object AlarmChannel {
    /**
     * The reminder channel takes only these two strings.
     */
    const val APP = "app"
    const val CALENDAR = "calendar"
}
