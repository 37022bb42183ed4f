/*
 * Holds one update release read from a JSON manifest. parse validates the fields, and json writes
 * the same keys back, so a saved release can be stored as a string and parsed again later.
 */
package com.dorlenia.flomofloat

import java.net.URI
import java.util.Locale
import org.json.JSONObject

data class AppRelease(
    val code: Int,
    val version: String,
    val url: String,
    val sha256: String,
    val notes: String,
    val minSdk: Int,
) {
    fun json(): String = JSONObject()
        .put("versionCode", code)
        .put("versionName", version)
        .put("apkUrl", url)
        .put("sha256", sha256)
        .put("notes", notes)
        .put("minSdk", minSdk)
        .toString()

    companion object {
        // Throws on a missing required key or a failed check. The version code must be positive,
        // the name must be 1 to 40 characters, the URL must pass validHttps, and the digest must
        // be 64 hex digits after lowercasing, so an uppercase digest is accepted. minSdk defaults
        // to 26 and notes are cut to 2,000 characters.
        fun parse(raw: String): AppRelease {
            val value = JSONObject(raw)
            val code = value.getInt("versionCode")
            val name = value.getString("versionName")
            val url = value.getString("apkUrl")
            val digest = value.getString("sha256").lowercase(Locale.ROOT)
            require(code > 0 && name.length in 1..40 && validHttps(url)) { "更新信息格式不正确" }
            require(Regex("[a-f0-9]{64}").matches(digest)) { "更新文件缺少有效校验值" }
            val minimum = value.optInt("minSdk", 26).also { require(it >= 1) }
            return AppRelease(code, name, url, digest, value.optString("notes").take(2_000), minimum)
        }

        // Any URI parse exception yields false instead of throwing.
        fun validHttps(value: String) = runCatching {
            val uri = URI(value)
            uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
                uri.fragment == null &&
                uri.port in listOf(-1, 443)
        }.getOrDefault(false)
    }
}
