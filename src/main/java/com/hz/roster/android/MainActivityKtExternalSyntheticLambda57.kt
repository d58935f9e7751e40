package com.hz.roster.android

import androidx.compose.runtime.Composer
import com.hz.roster.android.data.AppState
import java.time.LocalDate

// Forwards the captured arguments together with the composer to the lambda body.
class MainActivityKtExternalSyntheticLambda57(
    private val state: AppState?,
    private val handler: Function1<*, *>?,
    private val handler1: Function1<*, *>?,
    private val handler2: Function1<*, *>?,
    private val handler3: Function1<*, *>?,
    private val action: Function0<*>?,
    private val date: LocalDate?,
    private val handler4: Function1<*, *>?,
    private val handler5: Function1<*, *>?,
    private val handler6: Function1<*, *>?,
    private val handler7: Function1<*, *>?,
    private val handler8: Function1<*, *>?,
    private val pairHandler: Function2<*, *, *>?,
    private val pairHandler1: Function2<*, *, *>?,
    private val handler9: Function1<*, *>?,
    private val pairHandler2: Function2<*, *, *>?,
    private val action1: Function0<*>?,
    private val action2: Function0<*>?,
    private val action3: Function0<*>?,
    private val handler10: Function1<*, *>?,
    private val action4: Function0<*>?,
    private val date1: LocalDate?,
    private val flag: Boolean,
    private val handler11: Function1<*, *>?,
    private val flag1: Boolean,
    private val handler12: Function1<*, *>?,
    private val number: Int,
    private val handler13: Function1<*, *>?,
    private val handler14: Function1<*, *>?,
    private val handler15: Function1<*, *>?,
    private val handler16: Function1<*, *>?,
    private val handler17: Function1<*, *>?,
    private val handler18: Function1<*, *>?,
    private val handler19: Function1<*, *>?,
    private val pairHandler3: Function2<*, *, *>?,
    private val handler20: Function1<*, *>?,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
    private val defaults: Int,
    private val defaults1: Int,
) : (Composer, Int) -> Any? {

    // Arguments go by position, so this order must match the target's parameter list exactly.
    // Twenty-one Function1 handlers, four Function2 handlers, five Function0 actions and two
    // LocalDate values share types. A swap among them still compiles and only shows up at runtime
    // as the wrong callback or date. The four changed and two defaults values pass through
    // unchanged, and the composer and force follow last.
    override fun invoke(composer: Composer, force: Int): Any? =
        `$r8$lambda$_e8Cjen3bfAyYmN8uykxS6Ludt4`(
            state, handler, handler1, handler2, handler3, action, date, handler4, handler5, handler6,
            handler7, handler8, pairHandler, pairHandler1, handler9, pairHandler2, action1, action2, action3,
            handler10, action4, date1, flag, handler11, flag1, handler12, number,
            handler13, handler14, handler15, handler16, handler17, handler18, handler19, pairHandler3,
            handler20, changed, changed1, changed2, changed3, defaults, defaults1, composer,
            force
        )
}
