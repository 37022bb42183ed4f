/*
 * Builds a settings screen as a vertical stack of cards: overlay appearance, the flomo API
 * address, tag presets, and update settings. Each card loads its starting values from LocalStore
 * or AppUpdates and writes edits back through its own button, showing the result in a status line
 * or a toast. Appearance edits are different: they save on every radio or slider change and then
 * redraw from the store. Update state is drawn by refreshUpdate, and appearance by a closure built
 * in addAppearance. Both have observers that are registered in onAttachedToWindow and removed in
 * onDetachedFromWindow.
 */
package com.dorlenia.flomofloat

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.text.InputFilter
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.Toast

/**
 * installUpdate runs only when the update button is tapped after a package has already been
 * downloaded.
 */
internal class SettingsContent(
    context: Context,
    private val store: LocalStore,
    private val installUpdate: () -> Unit
) : LinearLayout(context) {
    private val updates = AppUpdates.get(context)
    private val updateStatus = Ui.text(context, "", 12f, Ui.muted)
    private val releaseNotes = Ui.text(context, "", 13f, Ui.muted)
    /**
     * The checks run in order: downloaded, then available, then a forced check. refreshUpdate
     * labels the button using the same order, plus a downloading state.
     */
    private val updateAction = Ui.button(context, "检查更新") {
        when {
            updates.downloaded -> installUpdate()
            updates.available != null -> updates.download()
            else -> updates.check(true)
        }
    }
    /**
     * Kept as a field so that observe and remove receive the same instance.
     */
    private val updateObserver = { refreshUpdate() }
    /**
     * Null until addAppearance runs in init, so it is set before the view can be attached.
     */
    private var appearanceRefresh: (() -> Unit)? = null
    /**
     * Only the transparency and mode keys trigger a redraw; every other key is ignored.
     */
    private val appearanceObserver = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "overlay_transparency", "overlay_mode" -> appearanceRefresh?.invoke()
        }
    }

    /**
     * addAppearance must run first. card() gives only the first child zero spacing, so the
     * appearance card sits flush at the top.
     */
    init {
        orientation = VERTICAL
        addAppearance()

        val api = card("连接 flomo")
        Ui.add(api, Ui.text(context, "粘贴 flomo 设置 → API 中的完整地址。", 12f, Ui.muted), 6)
        val url = Ui.edit(context, "https://flomoapp.com/iwh/…")
        url.id = R.id.api_input
        url.contentDescription = "flomo API 地址"
        // Keeps the system from restoring saved view state over the text loaded from the store.
        url.isSaveEnabled = false
        url.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        // Single line first: setting it replaces the transformation, which would unmask the address.
        url.isSingleLine = true
        url.transformationMethod = PasswordTransformationMethod.getInstance()
        url.setText(store.api())
        // A read failure takes priority: its message shows even if some text was loaded into the
        // field.
        val apiMsg = Ui.text(
            context,
            when {
                store.apiReadFailed -> "读取失败，请重新保存 API"
                url.text.isNotBlank() -> "已加密保存在本机"
                else -> "尚未填写 API"
            },
            12f,
            Ui.muted
        )
        val reveal = CheckBox(context).apply {
            text = "显示地址"
            textSize = 12f
            setTextColor(Ui.muted)
            setOnCheckedChangeListener { _, checked ->
                url.transformationMethod = if (checked) null else PasswordTransformationMethod.getInstance()
                // Keeps the cursor at the end of the text after the display switches between
                // masked and plain.
                url.setSelection(url.length())
            }
        }
        Ui.add(api, url, 7)
        Ui.add(api, reveal)
        Ui.add(api, Ui.button(context, "保存 API", true) {
            val value = url.text.toString().trim()
            // A non-null result is an error message, and nothing is saved. Any exception from
            // saveApi is caught and reported as a failed save.
            val error = EndpointPolicy.error(value)
            if (error != null) {
                apiMsg.text = error
                apiMsg.setTextColor(Ui.red)
            } else {
                runCatching { store.saveApi(value) }.onSuccess {
                    apiMsg.text = "已加密保存在本机"
                    apiMsg.setTextColor(Ui.green)
                    toast("API 已保存")
                }.onFailure {
                    apiMsg.text = "保存失败，请重试"
                    apiMsg.setTextColor(Ui.red)
                }
            }
        })
        Ui.add(api, apiMsg, 7)
        // The first tap arms the confirmation for five seconds; a second tap within that time clears the API.
        val disarm = Runnable { url.tag = null }
        Ui.add(api, Ui.button(context, "清除 API") {
            // url.tag is the armed flag. If forgetApi fails, the flag stays set, so a retap before
            // the timer fires tries again.
            if (url.tag == "confirm_delete") {
                runCatching { store.forgetApi() }
                    .onSuccess {
                        url.setText("")
                        url.tag = null
                        apiMsg.text = "API 已清除，草稿保留"
                    }
                    .onFailure { toast("清除失败，请重试") }
            } else {
                url.tag = "confirm_delete"
                apiMsg.text = "再次点击“清除 API”确认，草稿会保留"
                // Disarms after 5000 ms, so a second tap later than that only re-arms. An earlier
                // timer is cancelled so that it cannot disarm this confirmation early.
                url.removeCallbacks(disarm)
                url.postDelayed(disarm, 5000)
            }
        }, 8)

        val tags = card("标签偏好")
        Ui.add(tags, Ui.text(context, "三个快捷标签可以修改，点击即可添加或移除。", 12f, Ui.muted), 6)
        val inputs = ArrayList<EditText>()
        // There are exactly three ids, so presets() must return at most three values, or
        // tagIds[index] throws.
        val tagIds = listOf(R.id.preset_one, R.id.preset_two, R.id.preset_three)
        store.presets().forEachIndexed { index, value ->
            val input = Ui.edit(context, "快捷标签 ${index + 1}")
            input.id = tagIds[index]
            input.contentDescription = "快捷标签 ${index + 1}"
            input.isSingleLine = true
            input.setText(value)
            // The field accepts 25 characters, but the save check allows 24 once a leading "#" is
            // stripped from the NoteProtocol.tags result.
            input.filters = arrayOf(InputFilter.LengthFilter(25))
            Ui.add(tags, input, 8)
            inputs.add(input)
        }
        Ui.add(tags, Ui.text(context, "默认标签", 13f, Ui.ink, true), 14)
        val defaults = Ui.edit(context, "例如 #碎片 #灵感，可留空")
        defaults.id = R.id.default_tags
        defaults.contentDescription = "默认标签"
        defaults.isSingleLine = true
        defaults.setText(store.defaultTags())
        Ui.add(tags, defaults, 7)
        Ui.add(tags, Ui.text(context, "每条新笔记自动填入。临时修改标签只影响当前笔记。", 12f, Ui.muted), 7)
        val msg = Ui.text(context, "", 12f, Ui.muted)
        Ui.add(tags, Ui.button(context, "保存标签", true) {
            val values = inputs.map { NoteProtocol.tags(it.text.toString()).removePrefix("#") }
            // Rejects blank values, values with spaces, values over 24 characters, and duplicates.
            // For example, "a", "a", "b" gives distinct().size 2 and is refused. Fewer than three
            // inputs also fails.
            if (values.any { it.isBlank() || it.contains(" ") || it.length > 24 } || values.distinct().size != 3) {
                msg.text = "请填写三个不同的标签，每个不超过 24 字且不含空格"
                msg.setTextColor(Ui.red)
            } else runCatching {
                store.saveTags(values, defaults.text.toString())
            }.onSuccess {
                // Reloads from the store, so the field shows what was actually kept rather than
                // what was typed.
                defaults.setText(store.defaultTags())
                msg.text = "已保存，新笔记自动使用默认标签"
                msg.setTextColor(Ui.green)
                toast("标签已保存")
            }.onFailure {
                msg.text = "保存失败，请重试"
                msg.setTextColor(Ui.red)
            }
        }, 10)
        Ui.add(tags, msg, 6)

        val update = card("版本与更新")
        Ui.add(update, Ui.text(context, "入墨 0.3.0 · 测试版", 14f, Ui.ink, true), 5)
        val feed = Ui.edit(context, "https://…/latest.json").apply {
            id = R.id.update_feed
            contentDescription = "更新源地址"
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(updates.feed)
        }
        Ui.add(update, Ui.text(context, "更新源地址（已预置入墨通道，留空可恢复）", 12f, Ui.muted), 12)
        Ui.add(update, feed, 7)
        val auto = CheckBox(context).apply {
            text = "自动检查更新"
            textSize = 14f
            setTextColor(Ui.ink)
            isChecked = updates.autoCheck
        }
        Ui.add(update, auto, 2)
        Ui.add(update, Ui.button(context, "保存更新设置") {
            // configure may throw. Its message, if any, becomes the toast. A successful save is
            // followed by a forced check against the new feed.
            runCatching { updates.configure(feed.text.toString(), auto.isChecked) }
                .onSuccess {
                    toast("更新设置已保存")
                    updates.check(true)
                }
                .onFailure { toast(it.message ?: "保存失败，请重试") }
        })
        Ui.add(update, updateStatus, 10)
        Ui.add(update, releaseNotes, 7)
        Ui.add(update, updateAction, 10)
        Ui.add(update, Ui.button(context, "重新检查") { updates.check(true) }, 7)
        Ui.add(update, Ui.text(context, "使用期间每 6 小时检查一次。已下载的安装包会复用；安装时需要系统确认。", 12f, Ui.muted), 9)
        Ui.add(this, Ui.text(context, "基于 FloatingX 3.0.0 · 非 flomo 官方客户端\nAPI 加密保存，草稿仅存本机。", 11f, Ui.muted), 18)
        // Draws the update section once now, because the observer is only registered on attach.
        refreshUpdate()
    }

    private fun addAppearance() {
        val card = card("悬浮入口")
        val initial = store.appearance()
        // Save is disabled here and on each button so that restored state cannot override the mode
        // read from the store.
        val modes = RadioGroup(context).apply {
            orientation = HORIZONTAL
            isSaveEnabled = false
        }
        listOf(
            R.id.mode_edge to "贴边竖条",
            R.id.mode_ball to "悬浮球"
        ).forEach { option ->
            modes.addView(
                RadioButton(context).apply {
                    id = option.first
                    text = option.second
                    textSize = 14f
                    setTextColor(Ui.ink)
                    isSaveEnabled = false
                    minHeight = Ui.dp(context, 48)
                },
                LinearLayout.LayoutParams(0, Ui.dp(context, 48), 1f)
            )
        }
        modes.check(if (initial.mode == OverlayMode.EDGE) R.id.mode_edge else R.id.mode_ball)
        Ui.add(card, modes, 5)

        val value = Ui.text(
            context,
            "透明度：${initial.transparency}%",
            13f
        )
        Ui.add(card, value, 9)
        val slider = SeekBar(context).apply {
            id = R.id.floating_transparency
            contentDescription = "悬浮入口透明度"
            isSaveEnabled = false
            // Transparency runs from 0 to 80 percent, matching the hint text below.
            max = 80
            progress = initial.transparency
        }
        Ui.add(card, slider, 4, Ui.dp(context, 48))

        val preview = FrameLayout(context).apply {
            background = Ui.shape(context, Ui.bg, 10)
        }
        Ui.add(card, preview, 5, Ui.dp(context, 72))
        // Suppresses listener callbacks triggered while the controls are being re-rendered.
        var applying = false
        fun renderAppearance() {
            if (applying) return
            applying = true
            try {
                val appearance = store.appearance()
                modes.check(
                    if (appearance.mode == OverlayMode.BALL) R.id.mode_ball else R.id.mode_edge
                )
                slider.progress = appearance.transparency
                value.text = "透明度：${appearance.transparency}%"
                preview.removeAllViews()
                // The preview reuses the entry's own width and height, so createEntry must return
                // a view whose layoutParams are already set.
                val entry = appearance.createEntry(context)
                preview.addView(
                    entry,
                    FrameLayout.LayoutParams(
                        entry.layoutParams.width,
                        entry.layoutParams.height,
                        Gravity.CENTER
                    )
                )
            } finally {
                applying = false
            }
        }
        // Reads both controls, saves them together, then redraws from the store. The preview
        // therefore always reflects the stored appearance, not the raw control state.
        fun applyAppearance() {
            if (applying) return
            val mode = if (modes.checkedRadioButtonId == R.id.mode_ball) {
                OverlayMode.BALL
            } else {
                OverlayMode.EDGE
            }
            store.saveAppearance(FloatingAppearance(mode, slider.progress))
            renderAppearance()
        }
        appearanceRefresh = { renderAppearance() }
        modes.setOnCheckedChangeListener { _, _ -> applyAppearance() }
        slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so programmatic changes also save, unless the applying guard
            // blocks them during a redraw.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                applyAppearance()
            }

            override fun onStartTrackingTouch(bar: SeekBar?) = Unit

            override fun onStopTrackingTouch(bar: SeekBar?) = Unit
        })
        // Draws the first preview. Listeners are already attached, but the guard keeps this from
        // saving.
        renderAppearance()

        Ui.add(card, Ui.text(context, "即时生效并自动保存。0% 最清晰，80% 更淡；编辑笔记时保持清晰。", 12f, Ui.muted), 8)
    }

    /**
     * Each card is appended to this layout with 12 spacing, except the first, which gets 0. The
     * title is added as the card's first row.
     */
    private fun card(title: String) = Ui.column(context, 16).also {
        it.background = Ui.shape(context, Color.WHITE, 12, Ui.line)
        Ui.add(this, it, if (childCount == 0) 0 else 12)
        Ui.add(it, Ui.text(context, title, 16f, Ui.ink, true))
    }

    private fun refreshUpdate() {
        // A blank feed overrides any message. Otherwise a blank message falls back to the
        // manual-check hint.
        updateStatus.text = if (updates.feed.isBlank()) {
            "尚未配置更新源"
        } else {
            updates.message.ifBlank { "可手动检查更新" }
        }
        releaseNotes.text = updates.available?.notes.orEmpty()
        // Hidden when no update is available or the notes are blank, so empty space is not
        // reserved.
        releaseNotes.visibility = if (releaseNotes.text.isBlank()) GONE else VISIBLE
        // downloadId of -1 means no download is running. For example, available non-null with
        // downloadId 7 shows "下载中…" rather than the version.
        updateAction.text = when {
            updates.downloaded -> "安装更新"
            updates.downloadId != -1L -> "下载中…"
            updates.available != null -> "下载 ${updates.available?.version}"
            else -> "检查更新"
        }
        // The button is disabled while a check runs, while a download is in progress, or when no
        // feed is set. The alpha mirrors that state.
        updateAction.isEnabled = !updates.working &&
            updates.downloadId == -1L && updates.feed.isNotBlank()
        updateAction.alpha = if (updateAction.isEnabled) 1f else .5f
    }

    /**
     * Registers both observers, then redraws the appearance to pick up store changes made while
     * detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updates.observe(updateObserver)
        store.observeAppearance(appearanceObserver)
        appearanceRefresh?.invoke()
    }

    /**
     * Observers are removed before the superclass detaches, so no callback reaches the view after
     * this point.
     */
    override fun onDetachedFromWindow() {
        updates.remove(updateObserver)
        store.removeAppearanceObserver(appearanceObserver)
        super.onDetachedFromWindow()
    }

    /**
     * Uses LENGTH_LONG for every message on this screen, whether success or failure.
     */
    private fun toast(value: String) = Toast.makeText(context, value, Toast.LENGTH_LONG).show()
}
