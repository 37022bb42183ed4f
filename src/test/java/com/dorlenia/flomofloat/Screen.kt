package com.dorlenia.flomofloat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

/** A fresh app process as far as the tests reach it: no AppUpdates singleton, the keystore stand-in in place. */
fun freshApp() {
    AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AndroidKeyStoreStandIn.install()
}

fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

fun Activity.texts() = window.decorView.tree().filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.textView(text: String) =
    window.decorView.tree().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.tap(text: String) {
    textView(text).performClick()
    idle()
}
