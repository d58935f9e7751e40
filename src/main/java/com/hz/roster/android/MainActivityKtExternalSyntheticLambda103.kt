package com.hz.roster.android

import androidx.compose.runtime.Composer
import com.hz.roster.android.data.DayTag

// Forwards the captured arguments together with the composer to the lambda body.
class MainActivityKtExternalSyntheticLambda103(
    private val number: Int,
    private val number1: Int,
    private val text: String?,
    private val style: ShiftStyle?,
    private val style1: ShiftStyle?,
    private val text1: String?,
    private val style2: ShiftStyle?,
    private val text2: String?,
    private val flag: Boolean,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val text3: String?,
    private val flag3: Boolean,
    private val flag4: Boolean,
    private val flag5: Boolean,
    private val flag6: Boolean,
    private val flag7: Boolean,
    private val flag8: Boolean,
    private val dayTag: DayTag?,
    private val dayLabel: DayLabelEx?,
    private val flag9: Boolean,
    private val flag10: Boolean,
    private val value: Long,
    private val action: Function0<*>?,
    private val action1: Function0<*>?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Arguments are passed by position, so their order must match the target's parameter list
     * exactly. With eleven Boolean flags, four Strings and three ShiftStyles side by side, a swap
     * still compiles but feeds the wrong value. The composer and force always go last.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        `$r8$lambda$mLiNKNIYjlHVZAQTxhxHKHfO4dA`(
            number, number1, text, style, style1, text1, style2, text2, flag, flag1,
            flag2, text3, flag3, flag4, flag5, flag6, flag7, flag8, dayTag, dayLabel, flag9, flag10, value,
            action, action1, changed, changed1, changed2, defaults, composer, force
        )
}
