package com.hz.roster.android

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composer
import com.hz.roster.android.data.AppState
import java.time.LocalDate

// Forwards the captured arguments together with the composer to the lambda body.
class MainActivityKtExternalSyntheticLambda68(
    private val state: AppState?,
    private val date: LocalDate?,
    private val pagerState: PagerState?,
    private val number: Int,
    private val text: String?,
    private val handler: Function1<*, *>?,
    private val handler1: Function1<*, *>?,
    private val date1: LocalDate?,
    private val flag: Boolean,
    private val action: Function0<*>?,
    private val action1: Function0<*>?,
    private val value: Long,
    private val handler2: Function1<*, *>?,
    private val flag1: Boolean,
    private val pairHandler: Function2<*, *, *>?,
    private val changed: Int,
    private val changed1: Int,
    private val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Order must match the target exactly. The two LocalDates, three Function1 handlers and two
     * actions share types, so swapping a pair compiles silently but passes the wrong value. The
     * composer and force go last.
     */
    override fun invoke(composer: Composer, force: Int): Any? =
        `$r8$lambda$55MnPN94hLn1Lb1lQGwnZw2wXqk`(
            state, date, pagerState, number, text, handler, handler1, date1, flag, action,
            action1, value, handler2, flag1, pairHandler, changed, changed1, defaults, composer, force
        )
}
