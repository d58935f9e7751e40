/*
 * Keeps one license code in private SharedPreferences and caches its verification in two volatile
 * fields. license reads and verifies the stored code on first use, then memoizes both the raw text
 * and the parsed License. activate verifies first and writes only on success, refreshing the
 * cache. clear removes the key and resets the cache, so the next license call rereads storage.
 */
package com.hz.roster.android.data

import android.content.Context
import com.hz.roster.License
import com.hz.roster.LicenseVerifier

/**
 * 本地持久化授权码（SharedPreferences）+ 校验。
 *
 * 验证在内存里做（只读 SharedPreferences + 纯算法，无网络），结果缓存。
 *
 * ### BETA 全功能标记
 * [isBetaBuild] = true → [isPro] 恒 true（所有功能免费）。
 */
object LicenseStore {
    private const val PREF_NAME = "roster-license"
    private const val KEY_CODE = "code"

    /** BETA 全功能标记。 */
    val isBetaBuild: Boolean get() = true

    /** 内存缓存：已读取的授权码原文及其验签结果。 */
    @Volatile private var memoRaw: String? = null
    @Volatile private var memoLicense: License? = null

    /** 单一真理入口：BetaBuild 恒真；否则读授权码验签。 */
    fun isPro(ctx: Context): Boolean = if (isBetaBuild) true else license(ctx) != null

    fun license(ctx: Context): License? {
        // A non-null memoRaw marks the cache as filled, so a stored code that failed verification
        // is remembered as a null license rather than verified again.
        if (memoRaw != null) return memoLicense
        val raw = rawCode(ctx)
        if (raw.isEmpty()) {
            // Caching the empty string rather than null records that nothing is stored, so later
            // calls skip the SharedPreferences read.
            memoRaw = ""; memoLicense = null; return null
        }
        val r = LicenseVerifier.verify(raw)
        memoRaw = raw
        memoLicense = (r as? LicenseVerifier.Result.Ok)?.license
        return memoLicense
    }

    /** 已存的授權碼原文（可能无效/空）。 */
    fun rawCode(ctx: Context): String =
        ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_CODE, "") ?: ""

    /** 校验并（成功时）持久化。返回 verify 的结果。 */
    fun activate(ctx: Context, raw: String): LicenseVerifier.Result {
        val r = LicenseVerifier.verify(raw)
        if (r is LicenseVerifier.Result.Ok) {
            ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_CODE, raw.trim()).apply()
            memoRaw = raw.trim()
            memoLicense = r.license
        }
        return r
    }

    /** 清除已存的授权码及缓存。 */
    fun clear(ctx: Context) {
        ctx.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_CODE).apply()
        memoRaw = null; memoLicense = null
    }
}
