package com.caldazo.core

import java.util.Base64

/**
 * 验证码图像解析。包含：
 * - `dataURL` 前缀剥离 + 图像数据解码
 */
object CaptchaImage {
    /** 验证码尚未就绪的哨兵值。 */
    const val notReady: String = "not-ready"

    /**
     * 剥离 `dataURL` 前缀（`"data:...,"` 起到首个逗号后），对余下的 base64 串解码。
     * 无逗号、前缀不含 `;base64` 或解码失败时返回 `null`。
     *
     * 注：用标准（非 URL-safe）base64 解码（尾部 `=` 填充须足量、遇非法字符拒绝）。
     */
    fun pngData(fromDataURL: String): ByteArray? {
        val comma = fromDataURL.indexOf(',')
        if (comma < 0) return null
        val head = fromDataURL.substring(0, comma)
        if (!head.contains(";base64")) return null
        val base64 = fromDataURL.substring(comma + 1)
        return strictBase64(base64)
    }

    /**
     * 标准（非 URL-safe）base64 解码：长度 % 4 == 1 的残片拒绝，尾部 `=` 填充不足时拒绝，
     * 其余补齐 padding 后解码。遇非法字符返回 `null`。
     */
    private fun strictBase64(s: String): ByteArray? {
        // 尾部 `=` 填充须足量；任一其它非法字符（含内部 padding、URL-safe `-`/`_`、空白）→ null
        val body = s.trimEnd('=')
        val pad = s.length - body.length
        val m = body.length % 4
        if (body.isEmpty()) {
            // 全填充（纯 `=`）→ 非法；零负载无填充 → 空数组
            return if (pad == 0) ByteArray(0) else null
        }
        if (body.any { c ->
                !(c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '+' || c == '/')
            }
        ) return null
        // A remainder of 1 cannot encode a whole byte.
        if (m == 1) return null
        // A body of length 6 (m = 2) needs at least two trailing '='; "QQ" alone is rejected,
        // while "QQ==" decodes to one byte.
        if (pad < (if (m == 0) 0 else 4 - m)) return null
        return try {
            // Padding is rebuilt to the exact count, so surplus trailing '=' such as "QQ===" still
            // decodes.
            val fixed = body + "=".repeat(if (m == 0) 0 else 4 - m)
            Base64.getDecoder().decode(fixed)
        } catch (_: IllegalArgumentException) {
            null
        }
    }
}
