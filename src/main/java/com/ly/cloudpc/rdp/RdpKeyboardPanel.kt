package com.ly.cloudpc.rdp

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ly.cloudpc.rdp.RdpKeyboard.ModifierState
import com.ly.cloudpc.util.TextFallback

/**
 * Full RDP keyboard (press-to-type):
 *  - press sends key down + up ([RdpKeyboard.tap]) as soon as the key is touched
 *  - hold Backspace / arrows → keyboard-repeat via [bindHold]
 *  - Shift / Ctrl / Alt / Win are toggled through [RdpKeyboard.toggleModifier] and apply
 *    to the following key
 *
 * Two swappable pages: the main letter page and the extended page
 * (nav cluster, F1–F12, Win combos, system keys).
 * The header always shows the title, a hint and send-clipboard, system-keyboard and close.
 * Key codes are Windows virtual-key codes.
 */
@SuppressLint("ClickableViewAccessibility")
class RdpKeyboardPanel(
    context: Context,
    private val keyboard: RdpKeyboard,
    private val onClose: () -> Unit,
    private val onSendClipboard: () -> Unit,
    private val onSystemKeyboard: () -> Unit,
) : LinearLayout(context) {

    /**
     * dp values are multiplied by density into pixels and truncated. At density 3.0, 34 dp becomes
     * 102 px.
     */
    private val density = context.resources.displayMetrics.density
    private val landscape =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // landscape has less height; use smaller keys and spacing there.
    private val keyMinHeight = ((if (landscape) 24 else 34) * density).toInt()
    private val keyPaddingV = ((if (landscape) 2 else 6) * density).toInt()
    private val keyPaddingH = (4 * density).toInt()
    private val keyGap = (2 * density).toInt()
    private val keyTextSize = if (landscape) 11.5f else 13f

    // Modifier keys: key view + the VK it represents.
    private val modifierViews = ArrayList<Pair<TextView, Int>>()
    // Hold-to-repeat state for the currently held key (Backspace/arrows).
    private var heldVk = 0
    /**
     * With heldVk, these describe the single held key; startHold fills them and stopHold resets
     * them.
     */
    private var heldView: View? = null
    private var heldRepeat: Runnable? = null

    /**
     * Both pages are assigned in init. Kotlin runs property initializers and init blocks in source
     * order, so density, the key sizes and modifierViews are already set when the pages are built.
     * Moving init above them would build keys with zero sizes and a null list.
     */
    private val mainPage: View
    private val extPage: View
    private var showExt = false

    init {
        orientation = VERTICAL
        setBackgroundColor(0xF217181C.toInt())
        val pad = (6 * density).toInt()
        setPadding(pad, pad / 2, pad, pad)
        addView(buildHeader(), rowParams())
        mainPage = buildMainPage()
        extPage = buildExtPage()
        // The extended page starts hidden to match showExt = false.
        extPage.visibility = GONE
        addView(mainPage, rowParams())
        addView(extPage, rowParams())
    }

    /** Redraw modifier keys from the current modifier state. */
    fun refreshModifiers() {
        // Colours: OFF is the normal key colour, ARMED amber, LOCKED blue.
        for ((view, vk) in modifierViews) {
            val color = when (keyboard.modifierState(vk)) {
                ModifierState.OFF -> 0xFF2B2C30.toInt()
                ModifierState.ARMED -> 0xFFFFB300.toInt()
                ModifierState.LOCKED -> 0xFF3A62A8.toInt()
            }
            view.background = rounded(color)
        }
    }

    fun releaseAll() {
        // stopHold goes first so the repeat callback is removed and the held key gets its key-up.
        // Otherwise the callback would keep sending key-downs after everything else is released.
        stopHold()
        keyboard.releaseAllHeld()
        keyboard.releaseLocked()
    }

    // ---- header ----

    fun buildHeader(): LinearLayout {
        val bar = row()
        val title = TextView(context).apply {
            text = "远程键盘"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(4, 0, 4, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        bar.addView(title, LayoutParams(WRAP, WRAP))

        val hint = TextView(context).apply {
            text = if (landscape) "退格/方向键按住可连发" else
                "按下即出字 · 退格与方向键按住可连发 · 修饰键点一下带下一键"
            setTextColor(0xFFB9BCC2.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, if (landscape) 10f else 11f)
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
            setPadding(4, 0, 4, 0)
        }
        bar.addView(hint, LayoutParams(0, WRAP, 1f))

        bar.addView(actionKey("发剪贴板") { onSendClipboard() }, weightedParams(1.3f))
        bar.addView(actionKey("输入法") { onSystemKeyboard() }, weightedParams(1f))
        bar.addView(actionKey("收起") { onClose() }, weightedParams(0.8f))
        return bar
    }

    // ---- pages ----

    fun buildMainPage(): View {
        val page = LinearLayout(context).apply { orientation = VERTICAL }
        for (spec in RdpKeyLayout.mainRows) {
            val r = row()
            for (k in spec) r.addView(keyView(k), weightedParams(k.weight))
            page.addView(r, LayoutParams(MATCH, WRAP))
        }
        return page
    }

    fun buildExtPage(): View {
        val page = LinearLayout(context).apply { orientation = VERTICAL }

        // nav cluster row: 字母 | Del Ins Home End PgUp PgDn
        val nav = row()
        nav.addView(actionKey("字母") { setShowPage(false) }, weightedParams(1.3f))
        for ((label, vk) in listOf(
            "Del" to 46, "Ins" to 45, "Home" to 36,
            "End" to 35, "PgUp" to 33, "PgDn" to 34,
        )) {
            nav.addView(labeledKey(label, vk), weightedParams())
        }
        page.addView(nav, LayoutParams(MATCH, WRAP))

        // F1 – F12
        val fn = row()
        // i = 0 gives label F1 with VK 112, and i = 11 gives F12 with VK 123.
        for (i in 0 until 12) {
            fn.addView(labeledKey("F${i + 1}", 112 + i), weightedParams())
        }
        page.addView(fn, LayoutParams(MATCH, WRAP))

        // Win combos
        val wn = row()
        wn.addView(comboKey("Alt+Tab", 164, 9), weightedParams())
        wn.addView(comboKey("Alt+F4", 164, 115), weightedParams())
        wn.addView(comboKey("Win+D", 91, WinVk.ofLetter('D')), weightedParams())
        wn.addView(comboKey("Win+E", 91, WinVk.ofLetter('E')), weightedParams())
        wn.addView(comboKey("Win+R", 91, WinVk.ofLetter('R')), weightedParams())
        wn.addView(comboKey("Win+L", 91, WinVk.ofLetter('L')), weightedParams())
        wn.addView(
            comboKey("Win+" + sym("←", "左"), 91, 37), weightedParams()
        )
        page.addView(wn, LayoutParams(MATCH, WRAP))

        // System / session
        val sys = row()
        sys.addView(labeledKey("PrtSc", 44), weightedParams())
        sys.addView(labeledKey("菜单键", 93), weightedParams())
        sys.addView(comboKey("Ctrl+Alt+End", 162, 164, 35), weightedParams(1.7f))
        sys.addView(comboKey("Ctrl+Shift+Esc", 162, 160, 27), weightedParams(1.7f))
        page.addView(sys, LayoutParams(MATCH, WRAP))

        return page
    }

    private fun setShowPage(ext: Boolean) {
        // Armed modifiers are cancelled only on an actual switch. Re-selecting the current page
        // returns before cancelArmed.
        if (ext == showExt) return
        showExt = ext
        mainPage.visibility = if (ext) GONE else VISIBLE
        extPage.visibility = if (ext) VISIBLE else GONE
        keyboard.cancelArmed()
        refreshModifiers()
    }

    // ---- key views ----

    /** A main-page key from spec — branches on action / modifier / hold / plain tap. */
    fun keyView(k: RdpKey): TextView {
        val view = key(labelOf(k))
        // Branch order sets priority: action, then modifier, then repeat, then plain tap. A spec
        // with several flags gets only the first match.
        when {
            k.action != RdpKeyAction.NONE -> {
                pressOn(view) {
                    when (k.action) {
                        // The outer branch excludes NONE, so this is never taken here. It is
                        // listed so every enum value is covered.
                        RdpKeyAction.NONE -> {}
                        RdpKeyAction.TOGGLE_PAGE -> setShowPage(!showExt)
                        RdpKeyAction.CLOSE -> onClose()
                    }
                }
            }
            k.modifier -> {
                // Only main-page modifier keys are registered, so refreshModifiers recolours only
                // these.
                modifierViews.add(view to k.vk)
                pressOn(view) {
                    keyboard.toggleModifier(k.vk)
                    refreshModifiers()
                }
            }
            k.repeat -> bindHold(view, k.vk)
            else -> pressOn(view) { keyboard.tap(k.vk) }
        }
        return view
    }

    /**
     * An empty glyphFallback uses the label as is, without a TextFallback lookup.
     */
    fun labelOf(k: RdpKey): String =
        if (k.glyphFallback.isEmpty()) k.label else TextFallback.label(context, k.label, k.glyphFallback)

    /**
     * Runs [action] on touch-down rather than on click. The click listener only runs it
     * for clicks that did not come from a touch (e.g. accessibility clicks).
     */
    fun pressOn(view: TextView, action: () -> Unit) {
        var fired = false
        // This replaces the alpha-only touch listener set in key(), since a view has one touch
        // listener, so the dimming is redone here.
        view.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    fired = true
                    v.alpha = 0.5f
                    // The action runs on touch-down, so a key reaches the remote side before the
                    // finger lifts.
                    action()
                }
                MotionEvent.ACTION_UP -> v.alpha = 1f
                // No click follows a cancelled gesture, so the flag is cleared here rather than by
                // the click listener.
                MotionEvent.ACTION_CANCEL -> { fired = false; v.alpha = 1f }
            }
            false // let the click still be delivered for accessibility
        }
        // A click that follows a touch only clears the flag, so the action runs once per touch. A
        // click with no touch before it runs the action.
        view.setOnClickListener { if (fired) fired = false else action() }
    }

    /**
     * HOLD (Backspace/arrows) sends press now, releases on finger-up, and re-sends
     * repeated presses after a short delay — the usual keyboard-repeat. The click
     * listener taps the key for clicks that did not come from a touch.
     */
    fun bindHold(view: TextView, vk: Int) {
        var fired = false
        view.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    fired = true
                    v.alpha = 0.55f
                    startHold(vk, v)
                }
                MotionEvent.ACTION_UP -> {
                    v.alpha = 1f
                    // Finger-up sends the key-up right away. The click that follows then only
                    // clears the flag, so no extra tap is sent.
                    stopHold()
                }
                MotionEvent.ACTION_CANCEL -> { fired = false; v.alpha = 1f; stopHold() }
            }
            false
        }
        view.setOnClickListener { if (fired) fired = false else keyboard.tap(vk) }
    }

    fun startHold(vk: Int, view: View) {
        // This releases any key still held, with its key-up and pending repeat, before this one is
        // pressed. One key repeats at a time.
        stopHold()
        keyboard.holdDown(vk)
        heldVk = vk
        heldView = view
        val repeat = object : Runnable {
            override fun run() {
                keyboard.holdDown(vk) // repeated key-down while held
                // The first repeat comes 400 ms after touch-down, then one every 50 ms. A 1 s hold
                // sends the initial down plus about 13 repeated downs.
                view.postDelayed(this, 50)
            }
        }
        heldRepeat = repeat
        view.postDelayed(repeat, 400) // initial delay before repeating
    }

    fun stopHold() {
        // The repeat is removed from the same view it was posted on. Otherwise it would keep
        // firing.
        heldView?.let { view -> heldRepeat?.let { view.removeCallbacks(it) } }
        heldView?.alpha = 1f
        // A heldVk of 0 means nothing is held, so calling this with no held key sends no key-up.
        if (heldVk != 0) keyboard.holdUp(heldVk)
        heldVk = 0
        heldRepeat = null
        heldView = null
    }

    /** Extended-page key that just taps a single VK. */
    fun labeledKey(label: String, vk: Int): TextView =
        key(label).apply { setOnClickListener { keyboard.tap(vk) } }

    /** A key that fires a tap-combo (e.g. Win+D) — plain tap, no latching. */
    fun comboKey(label: String, vararg vks: Int): TextView =
        key(label).apply { setOnClickListener { keyboard.combo(*vks) } }

    /** Symbol label: the glyph when the font can show it, otherwise the fallback text. */
    fun sym(glyph: String, fallback: String): String =
        TextFallback.label(context, glyph, fallback)

    /**
     * The base listener only dims the key and returns false. Keys that keep it and use
     * setOnClickListener fire on release, not on touch-down.
     */
    fun key(label: String): TextView = TextView(context).apply {
        text = label
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, keyTextSize)
        gravity = Gravity.CENTER
        maxLines = 1
        minimumHeight = keyMinHeight
        setPadding(keyPaddingH, keyPaddingV, keyPaddingH, keyPaddingV)
        background = rounded(0xFF2B2C30.toInt())
        isClickable = true
        setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> v.alpha = 0.6f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.alpha = 1f
            }
            false // keep deliver-to-click
        }
    }

    fun actionKey(label: String, onClick: () -> Unit): TextView =
        key(label).apply {
            background = rounded(0xFF32543B.toInt())
            setOnClickListener { onClick() }
        }

    fun rounded(color: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 5 * density
    }

    // ---- layout helpers ----

    fun row(): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun rowParams(): LayoutParams = LayoutParams(MATCH, WRAP)

    /**
     * Zero width plus weight splits the row in proportion. In the nav row, 1.3 against six keys of
     * 1 gives the first key 1.3/7.3 of the width. Margins on both sides make the gap between keys
     * 2 × keyGap.
     */
    fun weightedParams(weight: Float = 1f): LayoutParams =
        LayoutParams(0, WRAP, weight).apply { setMargins(keyGap, keyGap, keyGap, keyGap) }

    companion object {
        const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
        const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
    }
}
