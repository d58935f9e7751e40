/*
 * Checks a pasted license code offline and returns either a License or a failure reason. verify
 * strips whitespace, splits the code into three parts and checks the prefix. It then decodes the
 * payload and signature and verifies the signature with the lazily built key. Only after that does
 * it parse the fields and check expiry, and each step stops at the first rejection.
 */
package com.hz.roster

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * 解码 + 离线校验授权码。
 *
 * 流程：去空白 -> 切三段 -> 前缀校验 -> base64url 解码 ->
 *        验签（公钥 X.509 编码）-> 还原字段 -> 过期判定。
 *
 * payload 16 字节布局（大端）：
 *   0       version(u8)
 *   1       type(u8)
 *   2..3    month(u16)
 *   4..6    serial(u24)
 *   7..10   expiration(u32)   秒
 *   11      resv(u8)
 */
object LicenseVerifier {

    private const val PUBLIC_KEY_HEX = ""
    private const val PREFIX = ""
    private const val PAYLOAD_LEN = 16

    sealed class Result {
        data class Ok(val license: License) : Result()
        data class Fail(val reason: String) : Result()
    }

    /**
     * nowSeconds is Unix time in whole seconds; pass it in to check expiry against a fixed moment.
     */
    fun verify(raw: String, nowSeconds: Long = System.currentTimeMillis() / 1000): Result {
        val code = normalize(raw)
        if (code.isEmpty()) return Result.Fail("")

        val parts = code.split(*charArrayOf())
        if (parts.size != 3) return Result.Fail("")
        if (!parts[0].equals(PREFIX, ignoreCase = true)) return Result.Fail("不是本应用的授权码")

        val payload = decodeB64Url(parts[1]) ?: return Result.Fail("")
        val sig = decodeB64Url(parts[2]) ?: return Result.Fail("")
        // The length check runs before parse, so its fixed reads at offsets 0 to 11 cannot run
        // past the array.
        if (payload.size != PAYLOAD_LEN) return Result.Fail("")

        // Any exception, including one from first building the lazy public key, counts as a failed
        // signature.
        val ok = try {
            val sigObj = Signature.getInstance("")
            sigObj.initVerify(publicKey)
            sigObj.update(payload)
            sigObj.verify(sig)
        } catch (_: Exception) {
            false
        }
        if (!ok) return Result.Fail("授权码无效，请确认是否复制完整")

        val lic = parse(payload)
        if (lic.expired(nowSeconds)) return Result.Fail("" + lic.expiryText + "")
        return Result.Ok(lic)
    }

    private fun parse(p: ByteArray): License {
        var i = 0
        // Each read masks with 0xFF so bytes are unsigned; month joins two bytes big-endian, e.g.
        // 0x01 0x02 gives 258.
        val version = p[i++].toInt() and 0xFF
        val type = LicenseType.of(p[i++].toInt() and 0xFF)
        val month = ((p[i++].toInt() and 0xFF) shl 8) or (p[i++].toInt() and 0xFF)
        val serial = ((p[i++].toInt() and 0xFF) shl 16) or
                ((p[i++].toInt() and 0xFF) shl 8) or (p[i++].toInt() and 0xFF)
        // Built as Long so a leading byte of 0x80 or more keeps the 32-bit value positive.
        val exp = ((p[i++].toLong() and 0xFF) shl 24) or
                ((p[i++].toLong() and 0xFF) shl 16) or
                ((p[i++].toLong() and 0xFF) shl 8) or
                (p[i++].toLong() and 0xFF)
        val resv = p[i].toInt() and 0xFF
        return License(version, type, month, serial, exp, resv)
    }

    private val publicKey: PublicKey by lazy {
        val spec = X509EncodedKeySpec(hexToBytes(PUBLIC_KEY_HEX))
        KeyFactory.getInstance("").generatePublic(spec)
    }

    private fun normalize(raw: String): String =
        raw.replace("\r", "")
            .replace("\n", "")
            .replace(" ", "")
            .replace("\t", "")
            .trim()

    /**
     * '+' and '/' are mapped to URL-safe forms first; any decode error yields null, which verify
     * turns into a Fail.
     */
    private fun decodeB64Url(s: String): ByteArray? = try {
        val std = s.replace('+', '-').replace('/', '_').trimEnd(*charArrayOf())
        Base64.getUrlDecoder().decode(std)
    } catch (_: Throwable) {
        null
    }

    /**
     * Whitespace is ignored and the length must be even; e.g. "0a 1F" becomes [0x0A, 0x1F], and a
     * non-hex character throws from digitToInt.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.filter { !it.isWhitespace() }
        require(clean.length % 2 == 0) { "" }
        val out = ByteArray(clean.length / 2)
        var i = 0
        while (i < out.size) {
            out[i] = ((clean[i * 2].digitToInt(16) shl 4) or clean[i * 2 + 1].digitToInt(16)).toByte()
            i++
        }
        return out
    }
}
