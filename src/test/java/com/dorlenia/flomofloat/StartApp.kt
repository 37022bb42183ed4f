package com.dorlenia.flomofloat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the app's launcher activity as a new user would, writes a
 * PNG of the whole scrollable screen to target/screen.png and prints the screen's texts. Left out
 * of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi")
class StartApp {
    @Test fun start() {
        freshApp()
        val screen = launch()
        val scroll = screen.requireViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        val width = scroll.width
        val height = (scroll as ViewGroup).getChildAt(0).height + scroll.paddingTop + scroll.paddingBottom
        scroll.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        scroll.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        scroll.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(screen.texts().filter { it.isNotBlank() }.joinToString("\n"))
        println("Screenshot: target/screen.png")
    }
}
