package com.hz.roster.android

import com.hz.roster.android.data.CountdownDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.shareCountdownInBackground(
    owner: MainActivity,
    dto: CountdownDto,
) = withContext(Dispatchers.IO) {
    // Sharing runs on the IO dispatcher; failures still stay hidden.
    shareCountdown(owner, dto)
}
