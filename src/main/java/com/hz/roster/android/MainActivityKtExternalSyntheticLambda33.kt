package com.hz.roster.android

import androidx.compose.runtime.Composer

// Forwards the captured arguments together with the composer to the lambda body.
class MainActivityKtExternalSyntheticLambda33(
    private val number: Int,
    private val number1: Int,
    private val text: String?,
    private val flag: Boolean,
    private val handler: Function1<*, *>?,
    private val action: Function0<*>?,
    private val action1: Function0<*>?,
    private val action2: Function0<*>?,
    private val action3: Function0<*>?,
    private val flag1: Boolean,
    private val flag2: Boolean,
    private val flag3: Boolean,
    private val action4: Function0<*>?,
    private val action5: Function0<*>?,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Order must match the target's parameters exactly. The six Function0 actions share one type,
     * so swapping two still compiles but wires the wrong callback. The composer and force always
     * come last.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        `$r8$lambda$RM_ENTgvSjWmk9U6t_8AUfDw3Ks`(
            number, number1, text, flag, handler, action, action1, action2, action3, flag1,
            flag2, flag3, action4, action5, changed, changed1, defaults, composer, force
        )
}
