package com.hz.roster.android

private suspend fun setAudioLevel(audio: AmbientAudio, level: Float) = audio.setLevel(level)
