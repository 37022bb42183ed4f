package com.dorlenia.flomofloat

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test fun endpointPolicyAcceptsOnlyFlomoWebhooksOverHttps() {
        assertNull(EndpointPolicy.error(" https://flomoapp.com/iwh/MTIz/abc/ "))
        assertEquals("请先填写 flomo API 地址", EndpointPolicy.error("  "))
        assertEquals("API 地址格式不正确，请完整复制", EndpointPolicy.error("https://flomoapp.com/iwh/a b"))
        assertEquals("API 地址需要以 https:// 开头", EndpointPolicy.error("http://flomoapp.com/iwh/abc"))
        assertEquals("请填写 flomo 官方的 incoming webhook 地址", EndpointPolicy.error("https://api.flomoapp.com/iwh/abc"))
        assertEquals("API 地址格式不正确，请完整复制", EndpointPolicy.error("https://flomoapp.com:8443/iwh/abc"))
        assertEquals("API 地址格式不正确，请完整复制", EndpointPolicy.error("https://me@flomo.app/iwh/abc"))
        assertEquals("请在 flomo 设置 → API 中复制完整的 /iwh/ 地址", EndpointPolicy.error("https://flomo.app/iwh/"))
    }

    @Test fun releaseParsingChecksEveryField() {
        val digest = "AB".repeat(32)
        val parsed = AppRelease.parse(
            """{"versionCode":4,"versionName":"0.4.0","apkUrl":"https://example.org/a.apk","sha256":"$digest","notes":"${"n".repeat(2_100)}"}"""
        )
        assertEquals(digest.lowercase(), parsed.sha256)
        assertEquals(26, parsed.minSdk)
        assertEquals(2_000, parsed.notes.length)
        assertEquals(parsed, AppRelease.parse(parsed.json()))
        listOf(
            parsed.copy(code = 0), parsed.copy(version = ""), parsed.copy(url = "http://example.org/a.apk"),
            parsed.copy(sha256 = "abc"), parsed.copy(minSdk = 0)
        ).forEach { bad -> assertTrue(runCatching { AppRelease.parse(bad.json()) }.isFailure) }
    }

    @Test fun onlyPlainHttpsAddressesAreValid() {
        assertTrue(AppRelease.validHttps("https://example.org:443/latest.json"))
        listOf(
            "http://example.org/latest.json", "https://example.org:8443/latest.json", "https://u@example.org/",
            "https://example.org/#top", "https:///latest.json", "not a url"
        ).forEach { assertFalse(it, AppRelease.validHttps(it)) }
    }

    @Test fun floatingEntryFollowsModeAndNeverFadesPastEightyPercent() {
        val context = RuntimeEnvironment.getApplication()
        val edge = FloatingAppearance().createEntry(context)
        assertTrue(edge is EdgeTabView)
        assertEquals(.8f, edge.alpha, .001f)
        val ball = FloatingAppearance(OverlayMode.BALL, 95).createEntry(context)
        assertEquals("墨", (ball as TextView).text)
        assertEquals(.2f, ball.alpha, .001f)
    }

    @Test fun tagsGetExactlyOneLeadingHash() {
        assertEquals("#灵感", NoteProtocol.tags("灵感"))
        assertEquals("#灵感", NoteProtocol.tags("#灵感"))
        assertEquals("#a #b", NoteProtocol.tags("  ##a \n b "))
        assertEquals("", NoteProtocol.tags("   "))
    }
}
