package com.dorlenia.flomofloat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ScrollView
import androidx.core.content.FileProvider

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = Ui.dp(this, 16)
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.bg)
            setPadding(padding, padding, padding, padding)
            addView(SettingsContent(this@MainActivity, LocalStore(this@MainActivity), ::installUpdate))
        })
    }

    override fun onResume() {
        super.onResume()
        // check() itself holds the six-hour gate and the 自动检查更新 switch.
        AppUpdates.get(this).check()
    }

    /** Hands the verified APK to the system installer. */
    private fun installUpdate() {
        val file = AppUpdates.get(this).installerFile() ?: return
        val uri = FileProvider.getUriForFile(this, "$packageName.updates", file)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
