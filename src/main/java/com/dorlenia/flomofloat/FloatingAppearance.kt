/*
 * Describes how the floating entry looks and builds its view: either the edge bar or a round 48 dp
 * badge. Both are faded by the configured transparency.
 */
package com.dorlenia.flomofloat

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

data class FloatingAppearance(
    val mode: OverlayMode = OverlayMode.EDGE,
    val transparency: Int = 20,
) {
    /**
     * Transparency is clamped to 0..80 percent, so opacity stays between 0.2 and 1; the default of
     * 20 gives 0.8.
     */
    val opacity: Float get() = 1f - transparency.coerceIn(0, 80) / 100f

    fun createEntry(context: Context): View {
        val view = when (mode) {
            OverlayMode.EDGE -> EdgeTabView(context)
            OverlayMode.BALL -> Ui.text(context, "墨", 21f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                contentDescription = "入墨悬浮球，点击写笔记，拖动调整位置"
                background = Ui.shape(context, Ui.green, 24)
                elevation = Ui.dp(context, 4).toFloat()
                layoutParams = ViewGroup.LayoutParams(Ui.dp(context, 48), Ui.dp(context, 48))
            }
        }
        // The fade is applied to the whole view after either branch, so both entry styles share
        // the same opacity.
        view.alpha = opacity
        return view
    }
}
