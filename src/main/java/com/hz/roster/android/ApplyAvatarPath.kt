package com.hz.roster.android

fun MainActivity.applyAvatarPath(path: String) {
    // Only avatarPath changes; every other state field is kept.
    persist(state.copy(avatarPath = path))
}
