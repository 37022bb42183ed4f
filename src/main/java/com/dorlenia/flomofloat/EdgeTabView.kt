/*
 * Draws a thin rounded green bar inside a 24 by 64 dp touch target, on the side of the view that
 * faces the nearer screen edge.
 */
package com.dorlenia.flomofloat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

class EdgeTabView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.green }
    private val location = IntArray(2)

    init {
        contentDescription = "入墨贴边竖条，点击写笔记，拖动调整位置"
        layoutParams = ViewGroup.LayoutParams(Ui.dp(context, 24), Ui.dp(context, 64))
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        // The screen position is read on every draw, so the bar switches sides when the view is
        // redrawn after being moved.
        getLocationOnScreen(location)
        val stripe = Ui.dp(context, 6).toFloat()
        // On a 1080 px wide display, a view whose left edge is at x 600 is not in the left half,
        // so it draws the 6 dp stripe at its right edge.
        val x = if (location[0] < resources.displayMetrics.widthPixels / 2) 0f else width - stripe
        canvas.drawRoundRect(x, Ui.dp(context, 8).toFloat(), x + stripe, height - Ui.dp(context, 8).toFloat(), stripe / 2, stripe / 2, paint)
    }
}
