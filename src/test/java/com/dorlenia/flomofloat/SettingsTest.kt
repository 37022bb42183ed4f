package com.dorlenia.flomofloat

import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Before fun setUp() = freshApp()

    @Test fun startShowsTheFourCardsInAScrollView() {
        val screen = launch()
        assertTrue(screen.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) is ScrollView)
        assertTrue(screen.texts().containsAll(listOf("悬浮入口", "连接 flomo", "标签偏好", "版本与更新")))
    }

    @Test fun appearanceIsSavedRedrawnAndRestored() {
        val screen = launch()
        screen.tap("悬浮球")
        screen.requireViewById<SeekBar>(R.id.floating_transparency).progress = 50
        idle()
        assertEquals(.5f, screen.textView("墨").alpha, .001f)

        val reopened = launch()
        assertEquals(R.id.mode_ball, (reopened.requireViewById<TextView>(R.id.mode_ball).parent as RadioGroup).checkedRadioButtonId)
        assertEquals(50, reopened.requireViewById<SeekBar>(R.id.floating_transparency).progress)
        assertTrue("透明度：50%" in reopened.texts())

        // A change to the stored look from elsewhere re-renders the attached card.
        LocalStore(reopened).saveAppearance(FloatingAppearance(OverlayMode.EDGE, 0))
        idle()
        assertTrue(reopened.window.decorView.tree().any { it is EdgeTabView && it.alpha == 1f })
        assertEquals(0, reopened.requireViewById<SeekBar>(R.id.floating_transparency).progress)
    }

    @Test fun apiAddressIsCheckedSavedEncryptedAndShownAgain() {
        val screen = launch()
        val field = screen.requireViewById<EditText>(R.id.api_input)
        field.setText("http://flomoapp.com/iwh/abc")
        screen.tap("保存 API")
        assertEquals(Ui.red, screen.textView("API 地址需要以 https:// 开头").currentTextColor)

        val address = "https://flomoapp.com/iwh/MTIz/secret/"
        field.setText(address)
        screen.tap("保存 API")
        assertTrue("已加密保存在本机" in screen.texts())
        assertFalse(screen.getSharedPreferences("flomo_float", 0).all.values.joinToString().contains("secret"))

        val reopened = launch()
        assertEquals(address, reopened.requireViewById<EditText>(R.id.api_input).text.toString())
        assertTrue(reopened.requireViewById<EditText>(R.id.api_input).transformationMethod is PasswordTransformationMethod)
        assertTrue("已加密保存在本机" in reopened.texts())
    }

    @Test fun tagsNeedThreeDistinctAndDefaultsComeBackNormalised() {
        val screen = launch()
        val presets = listOf(R.id.preset_one, R.id.preset_two, R.id.preset_three).map { screen.requireViewById<EditText>(it) }
        presets.zip(listOf("读书", "#读书", "工作")).forEach { (field, value) -> field.setText(value) }
        screen.tap("保存标签")
        assertEquals(Ui.red, screen.textView("请填写三个不同的标签，每个不超过 24 字且不含空格").currentTextColor)

        presets.zip(listOf("读书", "#想法", "工作")).forEach { (field, value) -> field.setText(value) }
        screen.requireViewById<EditText>(R.id.default_tags).setText(" 碎片  #灵感")
        screen.tap("保存标签")
        assertEquals("#碎片 #灵感", screen.requireViewById<EditText>(R.id.default_tags).text.toString())

        val reopened = launch()
        assertEquals(listOf("读书", "想法", "工作"), listOf(R.id.preset_one, R.id.preset_two, R.id.preset_three)
            .map { reopened.requireViewById<EditText>(it).text.toString() })
        assertEquals("#碎片 #灵感", reopened.requireViewById<EditText>(R.id.default_tags).text.toString())
    }

    @Test fun storedAddressThatNoLongerDecryptsAsksForANewOne() {
        val screen = launch()
        screen.requireViewById<EditText>(R.id.api_input).setText("https://flomo.app/iwh/abc")
        screen.tap("保存 API")
        AndroidKeyStoreStandIn.secretKeys.clear()

        val reopened = launch()
        assertEquals("", reopened.requireViewById<EditText>(R.id.api_input).text.toString())
        assertTrue("读取失败，请重新保存 API" in reopened.texts())
    }

    @Test fun clearingTheAddressNeedsASecondTapWithinFiveSeconds() {
        val screen = launch()
        screen.requireViewById<EditText>(R.id.api_input).setText("https://flomo.app/iwh/abc")
        screen.tap("保存 API")
        screen.tap("清除 API")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        screen.tap("清除 API")
        assertEquals("https://flomo.app/iwh/abc", LocalStore(screen).api())
        screen.tap("清除 API")
        assertEquals("", LocalStore(screen).api())
        assertTrue("API 已清除，草稿保留" in screen.texts())
    }
}
