/*
 * Builds the quality and smoothness panel entirely in code. render() rebuilds every row from the
 * `current` settings. Each chip click replaces `current` and calls commit(), which reports the
 * change through onChange and then re-renders. A self-reposting runnable refreshes the measured
 * stats once a second, but only while the panel is attached and shown. The bottom action buttons
 * hand off to the reset, log export, reconnect and close callbacks.
 */
package com.ly.cloudpc.rdp

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * RDP 画质/流畅度面板 —— 纯代码构建。
 *
 * 横屏时各设置行平分成左右两栏，竖屏时单列排布。
 * 显示期间每秒刷新一次实测统计。
 */
class RdpQualityPanel(
    context: Context,
    initial: QualitySettings,
    private val desktopSize: () -> Pair<Int, Int>,
    private val measuredStats: () -> CharSequence,
    private val onChange: (QualitySettings) -> Unit,
    private val onReconnect: (QualitySettings) -> Unit,
    private val onClose: () -> Unit,
    private val onReset: () -> Unit,
    private val onExportLog: () -> Unit
) : LinearLayout(context) {

    companion object {
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    }

    /**
     * Converts dp sizes to pixels by truncation; at density 2.75, 34 dp gives 93.5, which becomes
     * 93 px.
     */
    private val density = context.resources.displayMetrics.density
    private val rowMinHeight = (34 * density).toInt()
    private val chipPaddingV = (6 * density).toInt()
    private val chipPaddingH = (4 * density).toInt()
    private val gap = (3 * density).toInt()

    /**
     * Holds the settings being edited; every chip reads from it on each render, and every chip
     * click replaces it.
     */
    private var current = initial.expanded()

    // 各设置行的容器；横屏时内部再分两栏
    private val content = LinearLayout(context).apply { orientation = VERTICAL }

    private val estimateView = TextView(context).apply {
        setTextColor(0xFF9FA4AC.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        setLineSpacing(2 * density, 1f)
        maxLines = 6
        setPadding(4, 0, 4, 0)
    }

    private val statsView = TextView(context).apply {
        setTextColor(0xFFD6DAE1.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
        setLineSpacing(2 * density, 1f)
        maxLines = 8
        setPadding(4, 0, 4, 0)
    }

    /**
     * Reposts itself every 1000 ms, and ends the chain and clears the flag once the panel is no
     * longer shown, so a hidden panel stops polling measuredStats.
     */
    private val statsTick = object : Runnable {
        override fun run() {
            if (!isShown) { statsRunning = false; return }
            statsView.text = measuredStats()
            postDelayed(this, 1000)
        }
    }
    private var statsRunning = false
    /**
     * The flag keeps a single tick chain alive; without it, attaching and becoming visible would
     * each post a chain, refreshing twice per second. A delay of 0 makes the first refresh run on
     * the next message-loop pass.
     */
    private fun startStatsTick() {
        if (statsRunning) return
        statsRunning = true
        postDelayed(statsTick, 0)
    }
    /**
     * Drops any pending tick so that no refresh arrives after a stop.
     */
    private fun stopStatsTick() { statsRunning = false; removeCallbacks(statsTick) }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); startStatsTick() }
    override fun onDetachedFromWindow() { stopStatsTick(); super.onDetachedFromWindow() }
    /**
     * Also fires when an ancestor's visibility changes, so hiding a parent stops the ticks too.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) startStatsTick() else stopStatsTick()
    }

    /**
     * The initial render builds the layout; statsView stays empty until the first tick fills it.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(0xF217181C.toInt())
        val pad = (6 * density).toInt()
        setPadding(pad, pad / 2, pad, pad)
        render()
    }

    /** 对外：用给定画质刷新面板。 */
    fun updateInitial(settings: QualitySettings) { current = settings.expanded(); render() }

    private fun render() {
        content.removeAllViews()
        // `s` is the expanded form of the settings; row selections are read from it, while the
        // preset row compares current.preset directly.
        val s = current.expanded()

        // ===== 档位 / 帧数 / 长边 / 特效 =====
        val presetRow = plainRow(QualityPreset.values().map { p ->
            chip(p.label, current.preset == p) {
                // Choosing a preset replaces every setting with that preset's base settings and
                // records the preset itself.
                current = p.baseSettings().copy(preset = p); commit()
            }
        })
        // Any manual change copies `s` with preset CUSTOM, so the preset row then highlights the
        // custom entry instead of a named one.
        val fpsRow = labeledRow("帧数(本机)", QualitySettings.FPS_CHOICES.map { f ->
            chip("${f}fps", s.fps == f) { current = s.copy(preset = QualityPreset.CUSTOM, fps = f); commit() }
        })
        val sizeRow = labeledRow("长边", QualitySettings.SIDE_CHOICES.map { side ->
            chip("${side}px", s.maxSide == side) { current = s.copy(preset = QualityPreset.CUSTOM, maxSide = side); commit() }
        })
        // Four effect chips per row; the 8 effects give two rows of 4.
        val effectRows = EFFECTS.chunked(4).map { plainRow(it.map { e -> effectChip(e) }) }

        // ===== 编码 / 诊断 / 操作 =====
        val rfx = chip("RemoteFX·" + (if (s.remoteFx) "开" else "关"), s.remoteFx) {
            // After chip() applies its colours, the background is replaced with an amber tone when
            // RemoteFX is on.
            current = s.copy(preset = QualityPreset.CUSTOM, remoteFx = !s.remoteFx); commit()
        }.also { it.background = rounded(if (s.remoteFx) 0xFF6B4A1F.toInt() else 0xFF2B2C30.toInt()) }
        val log = chip("诊断日志·" + (if (s.verboseLog) "详细" else "精简"), s.verboseLog) {
            // The log level toggle keeps the current preset, unlike the quality toggles.
            current = s.copy(verboseLog = !s.verboseLog); commit()
        }.also { it.background = rounded(if (s.verboseLog) 0xFF6B4A1F.toInt() else 0xFF2B2C30.toInt()) }
        val codecRow = plainRow(listOf(rfx, log))
        val actionRow = LinearLayout(context).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(button("恢复默认", 0xFF6B4A1F.toInt()).also { it.setOnClickListener { onReset() } },
                weighted(1f))
            addView(button("导出日志", 0xFF2B2C30.toInt()).also { it.setOnClickListener { onExportLog() } },
                weighted(1f))
            addView(button("应用并重连", 0xFF32543B.toInt()).also {
                // Reads `current` at click time, not render time, so the latest edits are sent.
                it.setOnClickListener { onReconnect(current.expanded()) }
            }, weighted(1.3f))
        }

        // ===== 组装：横屏把各行平分成并排两栏；竖屏单列垂直排布 =====
        val rows = listOf(presetRow, fpsRow, sizeRow) + effectRows + listOf(codecRow, actionRow)
        val landscape = resources.configuration.orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE
        if (landscape) {
            // Rounds up so the left column gets the extra row; 7 rows give 4 on the left and 3 on
            // the right.
            val half = (rows.size + 1) / 2
            val two = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            two.addView(column(rows.take(half)), weighted(1f))
            two.addView(column(rows.drop(half)), weighted(1f))
            content.addView(two, LayoutParams(MATCH, WRAP))
        } else {
            rows.forEach { content.addView(it, LayoutParams(MATCH, WRAP)) }
        }

        // The desktop size is queried anew on each render, so the estimate follows the current
        // remote resolution.
        val (dw, dh) = desktopSize()
        estimateView.text = s.bandwidthHint(dw, dh)

        // statsView and estimateView are reused across renders, so they must be detached from this
        // panel before being added again; content was already emptied at the start of render().
        removeAllViews()
        addView(header(), LayoutParams(MATCH, WRAP))
        addView(statsView, LayoutParams(MATCH, WRAP))
        addView(content, LayoutParams(MATCH, WRAP))
        addView(estimateView, LayoutParams(MATCH, WRAP))
    }

    /**
     * Title, a hint that takes all remaining width through weight 1, and a collapse button.
     */
    private fun header(): View {
        val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        row.addView(TextView(context).apply {
            text = "画质与流畅度"; setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER_VERTICAL; setPadding(4, 0, 4, 0)
        }, LayoutParams(WRAP, WRAP))
        row.addView(TextView(context).apply {
            text = "档位：省流量最稳，清晰最吃带宽；动任一项会切成自定义"
            setTextColor(0xFFB9BCC2.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 2
            setPadding(4, 0, 4, 0)
        }, LayoutParams(0, WRAP, 1f))
        row.addView(button("收起", 0xFF2B2C30.toInt()).also { it.setOnClickListener { onClose() } },
            weighted(0.6f))
        return row
    }

    /**
     * Sends the expanded settings but keeps the preset that `current` holds, then re-renders so
     * the chip highlights match.
     */
    private fun commit() { onChange(current.expanded().copy(preset = current.preset)); render() }

    /**
     * Reads and writes the flag through the effect's getter and setter, and switches the preset to
     * CUSTOM on toggle.
     */
    private fun effectChip(e: Effect): TextView {
        val s = current.expanded()
        val on = e.getter(s)
        return chip("${e.label}·" + (if (on) "开" else "关"), on) {
            current = e.setter(s.copy(preset = QualityPreset.CUSTOM), !on); commit()
        }
    }

    // ---- builders ----
    private fun chip(text: String, selected: Boolean, onClick: () -> Unit): TextView =
        TextView(context).apply {
            this.text = text; setTextColor(0xFFFFFFFF.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
            maxLines = 1; minHeight = rowMinHeight
            setPadding(chipPaddingH, chipPaddingV, chipPaddingH, chipPaddingV)
            // Selected chips are blue, unselected ones dark grey.
            background = rounded(if (selected) 0xFF3A62A8.toInt() else 0xFF2B2C30.toInt())
            isClickable = true; setOnClickListener { onClick() }
        }

    /**
     * Sets no click listener; each caller attaches its own.
     */
    private fun button(text: String, color: Int): TextView = TextView(context).apply {
        this.text = text; setTextColor(0xFFFFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); gravity = Gravity.CENTER
        maxLines = 1; minHeight = rowMinHeight
        setPadding(chipPaddingH, chipPaddingV, chipPaddingH, chipPaddingV)
        typeface = Typeface.DEFAULT_BOLD
        background = rounded(color)
        isClickable = true
    }

    /**
     * Rounded background with 6 dp corners.
     */
    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = 6 * density
    }

    /**
     * Every chip gets equal weight, so the row width is shared evenly.
     */
    private fun plainRow(chips: List<TextView>): View =
        LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            chips.forEach { addView(it, weighted(1f)) } }

    /**
     * The label keeps its natural width, and the chips share the rest equally.
     */
    private fun labeledRow(title: String, chips: List<TextView>): View =
        LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = title; setTextColor(0xFFB9BCC2.toInt())
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); gravity = Gravity.CENTER_VERTICAL
                maxLines = 1; setPadding(4, 0, 4, 0)
            }, LayoutParams(WRAP, WRAP))
            val group = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            chips.forEach { group.addView(it, weighted(1f)) }
            addView(group, weighted(1f)) }

    /**
     * Stacks rows full width; used for each landscape column.
     */
    private fun column(rows: List<View>): View =
        LinearLayout(context).apply { orientation = VERTICAL
            rows.forEach { addView(it, LayoutParams(MATCH, WRAP)) } }

    /**
     * Width 0 lets the weight alone decide the share. With a margin of `gap` on every side,
     * neighbouring items end up 2×gap apart.
     */
    private fun weighted(weight: Float) = LayoutParams(0, WRAP, weight)
        .apply { setMargins(gap, gap, gap, gap) }
}

// 画质面板里的视觉效果开关：显示名、从设置读取、写回设置。
val EFFECTS: List<Effect> = listOf(
    Effect("壁纸", { it.wallpaper }, { s, v -> s.copy(wallpaper = v) }),
    Effect("主题", { it.themes }, { s, v -> s.copy(themes = v) }),
    Effect("字体", { it.fontSmoothing }, { s, v -> s.copy(fontSmoothing = v) }),
    Effect("合成", { it.composition }, { s, v -> s.copy(composition = v) }),
    Effect("拖窗", { it.windowDrag }, { s, v -> s.copy(windowDrag = v) }),
    Effect("动画", { it.menuAnimations }, { s, v -> s.copy(menuAnimations = v) }),
    Effect("压缩", { it.compression }, { s, v -> s.copy(compression = v) }),
    Effect("平滑缩放", { it.smoothScale }, { s, v -> s.copy(smoothScale = v) })
)
