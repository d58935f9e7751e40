/*
 * Holds license fields and derives permanence, expiry state and display text from them. An expiry
 * of zero means permanent, and a permanent license never counts as expired.
 */
package com.hz.roster

import java.time.Instant
import java.time.ZoneId

/**
 * 授权信息。
 */
data class License(
    val version: Int,
    val type: LicenseType,
    val batch: Int,
    val serial: Int,
    val expiryUnixSeconds: Long,   // 0 = 永久
    val seats: Int,                // 机器数上限
) {
    val permanent: Boolean get() = expiryUnixSeconds == 0L

    /**
     * The check is strict, so a nowSeconds equal to expiryUnixSeconds still counts as not expired.
     */
    fun expired(nowSeconds: Long = System.currentTimeMillis() / 1000): Boolean =
        !permanent && nowSeconds > expiryUnixSeconds

    val expiryText: String
        get() = if (permanent) "永久有效"
        else runCatching {
            Instant.ofEpochSecond(expiryUnixSeconds)
                .atZone(ZoneId.systemDefault()).toLocalDate().toString()
        }.getOrDefault("—")

    val summary: String get() = "${type.label} · $expiryText"
}
