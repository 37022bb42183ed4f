package com.dorlenia.flomofloat

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn

/**
 * A fresh app process as far as the tests reach it: no AppUpdates singleton, the keystore
 * stand-in in place, and the update feed pointed at this machine.
 */
fun freshApp() {
    AppUpdates::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    AndroidKeyStoreStandIn.install()
    RuntimeEnvironment.getApplication().getSharedPreferences("rumo_updates", 0).edit()
        .putString("feed", "https://localhost/latest.json").commit()
}

fun updates() = AppUpdates.get(RuntimeEnvironment.getApplication())

/** Waits for the updater's worker to finish what it was given, then runs what it posted. */
fun settle() {
    val worker = AppUpdates::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(updates())
    (worker as ExecutorService).submit {}.get()
    idle()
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
