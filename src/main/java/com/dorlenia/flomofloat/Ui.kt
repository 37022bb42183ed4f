package com.dorlenia.flomofloat

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Colours and view factories shared by the settings screen and the floating entry.
 */
object Ui {
    val green = Color.rgb(46, 158, 106)
    val red = Color.rgb(211, 47, 47)
    val ink = Color.rgb(33, 33, 33)
    val muted = Color.rgb(117, 117, 117)
    val bg = Color.rgb(244, 245, 242)
    val line = Color.rgb(224, 224, 224)

    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + .5f).toInt()

    fun text(context: Context, text: String, sizeSp: Float, color: Int = ink, bold: Boolean = false) =
        TextView(context).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun edit(context: Context, hint: String) = EditText(context).apply {
        this.hint = hint
        textSize = 14f
        setTextColor(ink)
        setHintTextColor(muted)
    }

    /** A primary button is filled green with white text; the others are outlined. */
    fun button(context: Context, label: String, primary: Boolean = false, onClick: () -> Unit) =
        Button(context).apply {
            text = label
            isAllCaps = false
            setTextColor(if (primary) Color.WHITE else green)
            background = shape(context, if (primary) green else Color.WHITE, 8, if (primary) null else green)
            minHeight = dp(context, 48)
            setOnClickListener { onClick() }
        }

    fun shape(context: Context, color: Int, radiusDp: Int, strokeColor: Int? = null) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radiusDp).toFloat()
        if (strokeColor != null) setStroke(dp(context, 1), strokeColor)
    }

    fun column(context: Context, paddingDp: Int) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        val padding = dp(context, paddingDp)
        setPadding(padding, padding, padding, padding)
    }

    /** Adds [child] at full width below the previous child. */
    fun add(parent: LinearLayout, child: View, topMarginDp: Int = 0, height: Int = ViewGroup.LayoutParams.WRAP_CONTENT) {
        parent.addView(
            child,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
                topMargin = dp(parent.context, topMarginDp)
            }
        )
    }
}
