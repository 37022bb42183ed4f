/*
 * Validates a pasted webhook address and returns a user-facing error message, or null when the
 * address is acceptable.
 */
package com.dorlenia.flomofloat

import java.net.URI
import java.util.Locale

object EndpointPolicy {
    fun error(value: String): String? {
        val endpoint = value.trim()
        if (endpoint.isEmpty()) return "请先填写 flomo API 地址"
        val uri = try { URI(endpoint) } catch (_: Exception) { return "API 地址格式不正确，请完整复制" }
        if (uri.scheme?.lowercase(Locale.ROOT) != "https") return "API 地址需要以 https:// 开头"
        val host = uri.host?.lowercase(Locale.ROOT)
        // The lowercased host must equal one of exactly two names, so any subdomain is rejected.
        if (host !in setOf("flomoapp.com", "flomo.app")) return "请填写 flomo 官方的 incoming webhook 地址"
        if (uri.userInfo != null || uri.port !in setOf(-1, 443) || uri.fragment != null) return "API 地址格式不正确，请完整复制"
        // The path must start with /iwh/ and leave a non-blank remainder, so a bare /iwh/ fails.
        val token = uri.path.orEmpty().takeIf { it.startsWith("/iwh/") }?.removePrefix("/iwh/").orEmpty()
        return if (token.isBlank()) "请在 flomo 设置 → API 中复制完整的 /iwh/ 地址" else null
    }
}
