package com.hz.roster.android

import com.hz.roster.android.data.CountdownDto
import com.hz.roster.android.share.CountdownSharer

fun MainActivity.shareCountdown(
    owner: MainActivity,
    dto: CountdownDto,
) {
    // Sharing errors are swallowed, and the state comes from owner.
    runCatching { CountdownSharer.share(this, owner.state, dto) }
}
