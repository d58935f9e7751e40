package com.hz.roster.android

private suspend fun fadeOutAudio(audio: AmbientAudio) = audio.fadeOut()
