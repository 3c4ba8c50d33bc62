/*
 * Runs one built-in-engine session found in GlobalApp by the instance extra. connectLoop calls
 * LibWelneNia.connect with a listener bound to the current generation; ui() posts each native
 * event to the main thread and drops it once generation has moved on, so disconnects issued by
 * reconnect, occupancy loss or close never re-enter the loop. Success leads to onReady, which on
 * the first success notifies the engine callback and starts the heartbeat; failures probe the port
 * and retry or end in fail. Frames are copied into bitmap and drawn by FrameView; touches become
 * cursor and wheel events. Finishing triggers closeSession from onDestroy.
 */
package com.ly.cloudpc.rdp

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.os.SystemClock
import android.text.InputType
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.ly.cloudpc.App
import com.ly.cloudpc.R
import com.ly.cloudpc.connect.ConnEvents
import com.ly.cloudpc.connect.MachineProbe
import com.ly.cloudpc.connect.ProbeResult
import com.ly.cloudpc.data.remote.heartbeat
import com.ly.cloudpc.data.remote.release
import com.ly.cloudpc.util.ApiResult
import com.welnenia.freerdpcore.application.GlobalApp
import com.welnenia.freerdpcore.application.SessionState
import com.welnenia.freerdpcore.services.LibWelneNia
import com.welnenia.freerdpcore.utils.RdpPreferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 内置引擎的远程桌面会话页：画面、状态行、触摸→鼠标/滚轮、远程键盘与系统输入法、画质面板；
 * 云电脑另有心跳（占用丢失即结束）与离开时释放。首连结果经 [SessionState.getCallback] 回报给引擎。
 */
class RdpSessionActivity : ComponentActivity() {

    /**
     * Set only when GlobalApp knows the instance; onCreate finishes early otherwise, hence the
     * isInitialized checks.
     */
    private lateinit var session: SessionState
    private val instance get() = session.instance
    private val credential get() = session.credential
    private val container get() = (application as App).container

    private lateinit var keyboard: RdpKeyboard
    private lateinit var frameView: FrameView
    private lateinit var statusView: TextView
    private lateinit var imeView: ImeView
    private lateinit var keyboardPanel: RdpKeyboardPanel
    private lateinit var qualityPanel: RdpQualityPanel

    /**
     * Loaded from preferences in onCreate and replaced by saveQuality; read at each connect and
     * draw.
     */
    private var quality = QualitySettings()
    /**
     * Recreated on every onGraphicsResize; while null, frame updates are dropped.
     */
    private var bitmap: Bitmap? = null
    /**
     * Size asked for by the last nativeArgs call, shown against the actual bitmap size in stats().
     */
    private var requested = 0 to 0
    /**
     * Uptime of recent frames; stats() prunes entries older than 1000 ms, so its size is the
     * frames of the last second.
     */
    private val frameTimes = ArrayDeque<Long>()
    /**
     * Frames since the last connect: 1 triggers firstFrame, and 0 five seconds after success shows
     * the no-frame hint.
     */
    private var frames = 0
    private var copyMs = 0f
    private var drawMs = 0f

    /** 每次连接/断开加一，旧连接迟到的事件据此丢弃。 */
    private var generation = 0
    /**
     * Completed true or false by the current listener; connectLoop awaits it on each attempt.
     */
    private var pending: CompletableDeferred<Boolean>? = null
    private var connectJob: Job? = null
    private var heartbeatJob: Job? = null
    private var connectStartedAt = 0L
    /**
     * Set only on the first success, so durationS counts from there even across reconnects.
     */
    private var readyAt = 0L
    /**
     * Stays true once set: afterwards failures no longer reach the engine callback, and leaving
     * may release the machine.
     */
    private var ready = false
    /**
     * While true, a tap on the frame or status line leaves the page.
     */
    private var failed = false
    /**
     * Makes closeSession skip the user_exit report and release.
     */
    private var occupancyLost = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as 0L; with no session the page finishes, and onDestroy skips
        // closeSession because session stays uninitialized.
        val found = GlobalApp.getSession(intent.getLongExtra(EXTRA_INSTANCE, 0L))
        if (found == null) { finish(); return }
        session = found
        if (session.options.fullscreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        quality = QualitySettings.fromMap(RdpPreferences.prefs(this).all)
        // Created before buildLayout, since ImeView and the keyboard panel take it.
        keyboard = RdpKeyboard(instance)
        setContentView(buildLayout())
        onBackPressedDispatcher.addCallback(this) { leave() }
        status(getString(R.string.rdp_connecting, credential.displayName ?: credential.host))
        // lifecycleScope cancels the loop when the activity is destroyed.
        connectJob = lifecycleScope.launch { connectLoop(0) }
    }

    override fun onDestroy() {
        // Only a real finish closes the session; a destroy without isFinishing, such as
        // recreation, leaves the native session registered.
        if (isFinishing && ::session.isInitialized) closeSession()
        super.onDestroy()
    }

    /**
     * keyboard may be missing if onCreate finished early; keys it does not handle go to the
     * default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (::keyboard.isInitialized && keyboard.onHardwareKey(event)) || super.dispatchKeyEvent(event)

    // ---- 连接 ----

    /**
     * 连一次；失败后探测端口：端口通且没到上限就重试，否则按探测结果给出失败原因。
     * 凭据被拒（[RdpDisconnectHint.shouldStopRetrying]）不再重试。
     */
    private suspend fun connectLoop(firstAttempt: Int) {
        // 0 connects at once; onDropped passes 1 so the first step is a probe. From 0, connects
        // run at attempts 0, 1 and 2 while the port stays online and attempt 3 fails; from 1, only
        // two connects run.
        var attempt = firstAttempt
        while (true) {
            if (attempt > 0) {
                val log = LibWelneNia.getLog(instance)
                val error = LibWelneNia.getLastErrorString(instance)
                val explained = RdpDisconnectHint.explain(log)
                // The log-based explanation wins over the native error string when there is one.
                val reason = explained ?: error
                // Appends the explanation on its own line unless there is none or the line already
                // contains it.
                fun withHint(line: String) = listOfNotNull(line, explained?.takeIf { it !in line }).joinToString("\n")
                if (RdpDisconnectHint.shouldStopRetrying(attempt, error, log)) {
                    // authFailure true tells the engine callback the credentials were rejected; no
                    // probe is made.
                    return fail(getString(R.string.rdp_fail_start, reason), reason, authFailure = true)
                }
                status(withHint(getString(R.string.rdp_probing)))
                val probe = MachineProbe.probe(credential.host, credential.port)
                // The probe outcome is reported whether or not the loop goes on.
                container.events.report(
                    credential.machineId,
                    ConnEvents.sessionProbe(
                        probe is ProbeResult.Online, probe == ProbeResult.DnsFailed, (probe as? ProbeResult.Online)?.latencyMs,
                    ),
                )
                // Only an online port below MAX_ATTEMPTS yields null and so another attempt; every
                // other outcome becomes the failure text.
                val line = when (probe) {
                    is ProbeResult.Online ->
                        if (attempt < MAX_ATTEMPTS) null else getString(R.string.rdp_fail_start, reason)
                    ProbeResult.Refused -> getString(R.string.rdp_fail_port, credential.port)
                    ProbeResult.DnsFailed -> getString(R.string.rdp_fail_dns, credential.host)
                    ProbeResult.Timeout -> getString(R.string.rdp_fail_network, "${credential.host}:${credential.port} 无响应")
                    is ProbeResult.Unreachable -> getString(R.string.rdp_fail_network, probe.reason)
                }
                if (line != null) return fail(withHint(line), reason, authFailure = false)
                status(withHint(getString(R.string.rdp_retrying, attempt)))
            }
            // A fresh deferred per attempt, published in pending before connect so the listener
            // can complete it.
            val result = CompletableDeferred<Boolean>().also { pending = it }
            connectStartedAt = SystemClock.elapsedRealtime()
            // generation is raised before the listener is built, so only this attempt's events
            // pass ui(). A false return fails at once with no probe or retry.
            if (!LibWelneNia.connect(instance, nativeArgs(), listener(++generation))) {
                val error = LibWelneNia.getLastErrorString(instance)
                return fail(getString(R.string.rdp_fail_params, error), error, authFailure = false)
            }
            // Suspends until the listener reports; cancelling connectJob ends the loop here.
            if (result.await()) return onReady()
            attempt++
        }
    }

    /**
     * Also records requested. Domain and security are left out when null, and the quality
     * arguments come last.
     */
    private fun nativeArgs(): Array<String> {
        requested = requestedSize()
        val c = credential
        return (listOfNotNull(
            "/v:${c.host}", "/port:${c.port}", "/u:${c.username}", c.domain?.let { "/d:$it" }, "/p:${c.password}",
            c.security?.let { "/sec:$it" }, "/size:${requested.first}x${requested.second}",
            "/client-hostname:${session.clientName}",
        ) + quality.rdpArgs()).toTypedArray()
    }

    /** 按选项的宽高比，长边取画质设置的长边。 */
    private fun requestedSize(): Pair<Int, Int> {
        // Long edge from quality, short edge scaled by integer division: side 1920 with a 1280x720
        // option gives 1920x1080, and 720x1280 gives 1080x1920.
        val side = quality.expanded().maxSide
        val w = session.options.desktopWidth
        val h = session.options.desktopHeight
        return if (w >= h) side to side * h / w else side * w / h to side
    }

    private fun listener(gen: Int) = object : LibWelneNia.EventListener {
        override fun onHandshaking(instance: Long) = ui(gen) { status(getString(R.string.rdp_handshaking)) }
        // Completing an already completed deferred has no effect, so only the first outcome per
        // attempt counts.
        override fun onConnectionSuccess(instance: Long) = ui(gen) { pending?.complete(true) }
        override fun onConnectionFailure(instance: Long) = ui(gen) { pending?.complete(false) }
        // A new bitmap replaces the old one; later updates copy into it.
        override fun onGraphicsResize(instance: Long, width: Int, height: Int) = ui(gen) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        override fun onGraphicsUpdate(instance: Long, x: Int, y: Int, width: Int, height: Int) =
            ui(gen) { onFrame(x, y, width, height) }
        // Only a disconnect from the current generation starts the probe-and-retry path.
        override fun onDisconnected(instance: Long) = ui(gen) { onDropped() }
    }

    /**
     * Drops the event if a newer connect, reconnect, occupancy loss or close raised generation, or
     * the activity is destroyed.
     */
    private fun ui(gen: Int, block: () -> Unit) = runOnUiThread { if (gen == generation && !isDestroyed) block() }

    private fun onReady() {
        // Time from the connect call to success, reported as connect latency.
        val latency = SystemClock.elapsedRealtime() - connectStartedAt
        container.events.report(credential.machineId, ConnEvents.connectOk(latency, credential.ticketId))
        status(getString(R.string.rdp_connected_waiting))
        val gen = generation
        // After NO_FRAME_MS, shows the no-frame hint if this same connection still has drawn no
        // frame.
        frameView.postDelayed({ if (gen == generation && frames == 0) status(getString(R.string.rdp_no_frame)) }, NO_FRAME_MS)
        // Everything below runs once per page: later reconnects neither call the callback again
        // nor start a second heartbeat.
        if (ready) return
        ready = true
        readyAt = SystemClock.elapsedRealtime()
        session.callback.onSessionReady()
        startHeartbeat()
    }

    private fun fail(line: String, reason: String, authFailure: Boolean) {
        failed = true
        status(line + "\n" + getString(R.string.rdp_tap_to_return))
        container.events.report(credential.machineId, ConnEvents.connectFail(reason, credential.ticketId))
        // Once ready, failures are only shown and reported, not sent to the callback.
        if (!ready) session.callback.onSessionFailed(reason, authFailure)
    }

    /** 会话中途断开：上报、解释，然后走探测/重试。 */
    private fun onDropped() {
        val explained = RdpDisconnectHint.explain(LibWelneNia.getLog(instance))
        container.events.report(
            credential.machineId,
            ConnEvents.disconnect("dropped", durationS(), credential.ticketId, explained),
        )
        // Reset so the first frame of the new connection is handled again.
        frames = 0
        // Starts at attempt 1, so the loop probes before reconnecting.
        connectJob = lifecycleScope.launch { connectLoop(1) }
    }

    /** 画质面板「应用并重连」。 */
    private fun reconnect() {
        // Cancel and raise generation before disconnecting, so the disconnect event is dropped
        // instead of triggering onDropped.
        connectJob?.cancel()
        generation++
        LibWelneNia.disconnect(instance)
        // ready is kept, so a successful reconnect does not call the callback again.
        failed = false
        frames = 0
        status(getString(R.string.rdp_connecting, credential.displayName ?: credential.host))
        connectJob = lifecycleScope.launch { connectLoop(0) }
    }

    // ---- 心跳：仅云电脑 ----

    private fun startHeartbeat() {
        // Only machines with a machineId get a heartbeat.
        val pcId = credential.machineId ?: return
        heartbeatJob = lifecycleScope.launch {
            while (true) {
                val r = container.api.heartbeat(pcId)
                // Only an Ok(false) ends it; errors keep the loop polling every HEARTBEAT_MS.
                if (r is ApiResult.Ok && !r.value) return@launch onOccupancyLost()
                delay(HEARTBEAT_MS)
            }
        }
    }

    private fun onOccupancyLost() {
        occupancyLost = true
        failed = true
        connectJob?.cancel()
        // Raising generation makes the disconnect's events be ignored, so no retry starts; failed
        // lets a tap leave.
        generation++
        LibWelneNia.disconnect(instance)
        container.events.report(credential.machineId, ConnEvents.occupancyLost(credential.ticketId))
        status(getString(R.string.rdp_occupancy_lost) + "\n" + getString(R.string.rdp_tap_to_return))
    }

    // ---- 离开 ----

    private fun leave() {
        status(getString(R.string.rdp_disconnecting))
        // finish leads to onDestroy with isFinishing true, which calls closeSession.
        finish()
    }

    private fun closeSession() {
        connectJob?.cancel()
        heartbeatJob?.cancel()
        // Silences any late native events before disconnect and free.
        generation++
        if (::keyboardPanel.isInitialized) keyboardPanel.releaseAll()
        LibWelneNia.disconnect(instance)
        val pcId = credential.machineId
        // Never ready: the callback hears the user cancelled, even if fail already reported an
        // error.
        if (!ready) {
            session.callback.onSessionFailed("用户取消了连接", false)
        } else if (!occupancyLost) {
            container.events.report(pcId, ConnEvents.disconnect("user_exit", durationS(), credential.ticketId, null))
            // Release runs on the container scope because lifecycleScope is being cancelled with
            // this activity.
            if (pcId != null) container.scope.launch { container.api.release(pcId) }
        }
        container.events.flushNow(pcId)
        // Free comes last; the instance handle must not be used afterwards.
        GlobalApp.removeSession(instance)
        LibWelneNia.freeInstance(instance)
    }

    /**
     * Whole seconds since the first success, e.g. 125400 ms gives 125.
     */
    private fun durationS(): Long = (SystemClock.elapsedRealtime() - readyAt) / 1000

    // ---- 画面 ----

    private fun onFrame(x: Int, y: Int, w: Int, h: Int) {
        val bmp = bitmap ?: return
        val t0 = System.nanoTime()
        // Copies the dirty rectangle into bmp; a false return leaves the frame uncounted.
        if (!LibWelneNia.updateGraphics(instance, bmp, x, y, w, h)) return
        copyMs = (System.nanoTime() - t0) / 1e6f
        frames++
        frameTimes.addLast(SystemClock.uptimeMillis())
        if (frames == 1) firstFrame(bmp)
        // The redraw is scheduled after the quality frame interval rather than at once.
        frameView.postInvalidateDelayed(quality.getFrameIntervalMs())
    }

    /** 首帧：尺寸、手势说明；透明通道全空的画面按不透明显示。 */
    private fun firstFrame(bmp: Bitmap) {
        // Samples top-left, centre and bottom-right, e.g. (0,0), (960,540) and (1919,1079) for
        // 1920x1080; alpha is the top byte of each ARGB pixel.
        val samples = listOf(0 to 0, bmp.width / 2 to bmp.height / 2, bmp.width - 1 to bmp.height - 1)
        val alphaBroken = samples.all { (px, py) -> bmp.getPixel(px, py) ushr 24 == 0 }
        if (alphaBroken) bmp.setHasAlpha(false)
        status(listOfNotNull(
            if (quality.verboseLog) getString(R.string.rdp_frame_diag, bmp.width, bmp.height, frames)
            else getString(R.string.rdp_frame, bmp.width, bmp.height),
            getString(R.string.rdp_gestures),
            if (alphaBroken) getString(R.string.rdp_alpha_broken) else null,
            if (credential.password.isEmpty()) getString(R.string.rdp_blank_password_hint) else null,
        ).joinToString("\n"))
    }

    private fun stats(): CharSequence {
        val now = SystemClock.uptimeMillis()
        // Drops timestamps older than one second, so the remaining count is the measured fps.
        while (frameTimes.isNotEmpty() && now - frameTimes.first() > 1000) frameTimes.removeFirst()
        val actual = bitmap?.let { it.width to it.height } ?: (0 to 0)
        return RenderFeedback.fpsLine(frameTimes.size, quality.expanded().fps, copyMs, drawMs) + "\n" +
            RenderFeedback.resolutionLine(requested, actual)
    }

    private fun status(text: String) {
        // Every status call shows the line again after a tap hid it.
        statusView.text = text
        statusView.visibility = View.VISIBLE
    }

    // ---- 触摸 → 鼠标 / 滚轮 ----

    private var mouseX = 0
    /**
     * Last cursor position in desktop pixels, with mouseX; clicks and wheel events are sent there.
     */
    private var mouseY = 0
    /**
     * Axis chosen for the current two-finger gesture; reset on each second-finger down.
     */
    private var axis = SwipeAxis.NONE
    private var lastX = 0f
    private var lastY = 0f
    private var lastT = 0L
    /**
     * Scroll pixels not yet turned into wheel notches.
     */
    private var wheelAcc = 0f
    /**
     * Smoothed scroll speed used for the fling when the fingers lift.
     */
    private var velocity = 0f
    private var flingJob: Job? = null

    private val gestures by lazy {
        // Without a double-tap listener every tap reaches onSingleTapUp: a double tap is a double-click.
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Claiming onDown lets the detector see the rest of the gesture.
            override fun onDown(e: MotionEvent): Boolean = true
            override fun onSingleTapUp(e: MotionEvent): Boolean { click(e, primary = true); return true }
            override fun onLongPress(e: MotionEvent) = click(e, primary = false)
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                // Single-finger drags move the cursor; two-finger moves are consumed in
                // onFrameTouch first.
                if (e2.pointerCount == 1) moveTo(e2)
                return true
            }
        }).apply { setOnDoubleTapListener(null) }
    }

    private fun onFrameTouch(ev: MotionEvent): Boolean {
        // After a failure any finger lift leaves the page.
        if (failed && ev.actionMasked == MotionEvent.ACTION_UP) { leave(); return true }
        val density = resources.displayMetrics.density
        // Midpoint of the first two fingers, or the single finger's position.
        val cx = (ev.getX(0) + if (ev.pointerCount > 1) ev.getX(1) else ev.getX(0)) / 2
        val cy = (ev.getY(0) + if (ev.pointerCount > 1) ev.getY(1) else ev.getY(0)) / 2
        when (ev.actionMasked) {
            // A second finger starts a new scroll: the running fling stops and axis, accumulator
            // and velocity reset.
            MotionEvent.ACTION_POINTER_DOWN -> if (ev.pointerCount == 2) {
                flingJob?.cancel()
                axis = SwipeAxis.NONE; wheelAcc = 0f; velocity = 0f
                lastX = cx; lastY = cy; lastT = ev.eventTime
            }
            MotionEvent.ACTION_MOVE -> if (ev.pointerCount >= 2) {
                axis = TouchFeel.lockAxis(axis, cx - lastX, cy - lastY, TouchFeel.dpToPx(DEAD_DP, density))
                // While lockAxis still returns NONE, nothing scrolls.
                if (axis == SwipeAxis.NONE) return true
                // Finger moving down gives a negative delta, which TouchFeel counts as forward.
                val delta = if (axis == SwipeAxis.VERTICAL) lastY - cy else lastX - cx
                velocity = TouchFeel.smoothedVelocity(velocity, delta, ev.eventTime - lastT)
                wheelAcc += delta
                // Turns accumulated pixels into notches of STEP_DP each.
                val step = TouchFeel.wheelStep(wheelAcc, TouchFeel.dpToPx(STEP_DP, density), 3)
                if (step.notches > 0) {
                    wheel(step.notches, step.forward)
                    // Moves wheelAcc toward zero by the pixels used, keeping the rest for later
                    // moves.
                    wheelAcc += if (step.forward) step.consumedPx else -step.consumedPx
                }
                lastX = cx; lastY = cy; lastT = ev.eventTime
                // Two-finger moves stop here and never reach the gesture detector.
                return true
            }
            // Lifting one of two fingers after a locked scroll plays the fling as wheel notches
            // every 16 ms.
            MotionEvent.ACTION_POINTER_UP -> if (ev.pointerCount == 2 && axis != SwipeAxis.NONE) {
                val fling = TouchFeel.fling(velocity, TouchFeel.dpToPx(STEP_DP, density))
                if (!fling.isEmpty) flingJob = lifecycleScope.launch {
                    for (n in fling.ticks) { wheel(n, fling.forward); delay(16) }
                }
            }
        }
        // Everything else, including single-finger taps, long presses and drags, goes to the
        // detector.
        return gestures.onTouchEvent(ev)
    }

    private fun moveTo(e: MotionEvent) {
        // No frame drawn yet means no mapping, so nothing is sent.
        val (x, y) = frameView.toDesktop(e.x, e.y) ?: return
        mouseX = x; mouseY = y
        LibWelneNia.sendCursorEvent(instance, x, y, PTR_FLAGS_MOVE)
    }

    private fun click(e: MotionEvent, primary: Boolean) {
        moveTo(e)
        // A tap is left and a long press right, both swapped when the preference is set.
        val left = primary != RdpPreferences.getSwapMouseButtons(this)
        val button = if (left) PTR_FLAGS_BUTTON1 else PTR_FLAGS_BUTTON2
        LibWelneNia.sendCursorEvent(instance, mouseX, mouseY, PTR_FLAGS_DOWN or button)
        // The second event carries the button without the down flag, which releases it.
        LibWelneNia.sendCursorEvent(instance, mouseX, mouseY, button)
    }

    private fun wheel(notches: Int, forward: Boolean) {
        // Forward means up unless invert scrolling is on.
        val up = forward != RdpPreferences.getInvertScrolling(this)
        // The axis is read as each notch is sent, so a fling uses the last locked axis.
        val base = if (axis == SwipeAxis.HORIZONTAL) PTR_FLAGS_HWHEEL else PTR_FLAGS_WHEEL
        // Downward rotation adds PTR_FLAGS_WHEEL_NEGATIVE and a different rotation value.
        val flags = if (up) base or 0x0078 else base or PTR_FLAGS_WHEEL_NEGATIVE or 0x0088
        // One pointer event per notch.
        repeat(notches) { LibWelneNia.sendCursorEvent(instance, mouseX, mouseY, flags) }
    }

    // ---- 界面 ----

    private fun buildLayout(): View {
        frameView = FrameView(this).apply { setOnTouchListener { _, ev -> onFrameTouch(ev) } }
        imeView = ImeView(this, keyboard)
        statusView = TextView(this).apply {
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xB3000000.toInt())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            // After a failure the tap leaves; otherwise it only hides the line until the next
            // status.
            setOnClickListener { if (failed) leave() else visibility = View.GONE }
        }
        // Closing releases the panel's keys before hiding it; the clipboard action sends only the
        // first clip item, through sendText.
        keyboardPanel = RdpKeyboardPanel(
            this, keyboard,
            onClose = { keyboardPanel.releaseAll(); keyboardPanel.refreshModifiers(); keyboardPanel.visibility = View.GONE },
            onSendClipboard = {
                (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)
                    ?.coerceToText(this)?.let { keyboard.sendText(it.toString()) }
            },
            onSystemKeyboard = {
                imeView.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(imeView, 0)
            },
        ).apply { visibility = View.GONE }
        // onChange only saves, taking effect at the next connect or draw; onReconnect saves, hides
        // the panel and reconnects with the new settings.
        qualityPanel = RdpQualityPanel(
            this, quality,
            desktopSize = { requestedSize() },
            measuredStats = { stats() },
            onChange = { saveQuality(it) },
            onReconnect = { saveQuality(it); qualityPanel.visibility = View.GONE; reconnect() },
            onClose = { qualityPanel.visibility = View.GONE },
            onReset = { saveQuality(QualitySettings()); qualityPanel.updateInitial(quality) },
            onExportLog = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, LibWelneNia.getLog(instance))
                startActivity(Intent.createChooser(send, "导出日志"))
            },
        ).apply { visibility = View.GONE }
        val toolbar = LinearLayout(this).apply {
            gravity = Gravity.END
            // Showing one panel hides the other.
            addView(toolButton("键盘") { keyboardPanel.toggle(); qualityPanel.visibility = View.GONE })
            addView(toolButton("画质") { qualityPanel.toggle(); keyboardPanel.visibility = View.GONE })
            addView(toolButton("断开") { leave() })
        }
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar)
            addView(keyboardPanel)
            addView(qualityPanel)
        }
        return FrameLayout(this).apply {
            setBackgroundColor(0xFF000000.toInt())
            // A 1x1 view under the frame is the IME target focused by the keyboard panel's system
            // keyboard action.
            addView(imeView, FrameLayout.LayoutParams(1, 1))
            addView(frameView, FrameLayout.LayoutParams(MATCH, MATCH))
            addView(statusView, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))
            addView(bottom, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
        }
    }

    private fun View.toggle() {
        visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun toolButton(label: String, onClick: () -> Unit) = TextView(this).apply {
        text = label
        setTextColor(0xFFFFFFFF.toInt())
        setBackgroundColor(0x99000000.toInt())
        val pad = (10 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, pad / 2)
        setOnClickListener { onClick() }
    }

    /** 画质设置按 [QualitySettings.toMap] 存进 RdpPreferences 的偏好文件。 */
    private fun saveQuality(settings: QualitySettings) {
        quality = settings
        val edit = RdpPreferences.prefs(this).edit()
        // Booleans and ints keep their type; any other value is stored as its string.
        settings.toMap().forEach { (k, v) ->
            when (v) {
                is Boolean -> edit.putBoolean(k, v)
                is Int -> edit.putInt(k, v)
                else -> edit.putString(k, v.toString())
            }
        }
        // apply writes asynchronously.
        edit.apply()
    }

    /** 远程画面：等比缩放居中。 */
    private inner class FrameView(context: Context) : View(context) {
        private val paint = Paint()
        private val dst = RectF()

        override fun onDraw(canvas: Canvas) {
            val b = bitmap ?: return
            val t0 = System.nanoTime()
            // Uniform fit: a 1920x1080 frame in a 2400x1080 view gets s = 1.0 and is offset 240 px
            // from the left.
            val s = minOf(width / b.width.toFloat(), height / b.height.toFloat())
            dst.set(0f, 0f, b.width * s, b.height * s)
            dst.offset((width - dst.width()) / 2, (height - dst.height()) / 2)
            paint.isFilterBitmap = quality.smoothScale
            canvas.drawBitmap(b, null, dst, paint)
            drawMs = (System.nanoTime() - t0) / 1e6f
        }

        /** 视图坐标 → 远程桌面坐标；还没画面时为 null。 */
        fun toDesktop(x: Float, y: Float): Pair<Int, Int>? {
            val b = bitmap ?: return null
            // dst stays empty until the first onDraw.
            if (dst.isEmpty) return null
            // Inverse of onDraw, clamped to the bitmap: in that example a touch at x = 1200 maps
            // to 960, and one in the left bar to 0.
            val dx = ((x - dst.left) / dst.width() * b.width).toInt().coerceIn(0, b.width - 1)
            val dy = ((y - dst.top) / dst.height() * b.height).toInt().coerceIn(0, b.height - 1)
            return dx to dy
        }
    }

    /** 系统输入法的落点：输入连接是 [RdpInputConnection]。 */
    private class ImeView(context: Context, keyboard: RdpKeyboard) : View(context) {
        private val connection = RdpInputConnection(this, keyboard)

        init {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        override fun onCheckIsTextEditor(): Boolean = true

        override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_FLAG_NO_FULLSCREEN
            // Reset on each bind; the same connection object is then reused.
            connection.reset()
            return connection
        }
    }

    companion object {
        /**
         * Extra carrying the native instance handle; set by WelneNiaBridge.
         */
        const val EXTRA_INSTANCE = "com.ly.cloudpc.rdp.INSTANCE"
        /**
         * Attempt at which an online probe no longer retries.
         */
        private const val MAX_ATTEMPTS = 3
        private const val HEARTBEAT_MS = 30_000L
        private const val NO_FRAME_MS = 5_000L
        /**
         * Two-finger dead zone and pixels per wheel notch, in dp.
         */
        private const val DEAD_DP = 8f
        private const val STEP_DP = 24f
        private const val MATCH = FrameLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = FrameLayout.LayoutParams.WRAP_CONTENT

        // RDP pointer event flags
        private const val PTR_FLAGS_HWHEEL = 0x0400
        private const val PTR_FLAGS_WHEEL = 0x0200
        private const val PTR_FLAGS_WHEEL_NEGATIVE = 0x0100
        private const val PTR_FLAGS_MOVE = 0x0800
        private const val PTR_FLAGS_DOWN = 0x8000
        private const val PTR_FLAGS_BUTTON1 = 0x1000
        private const val PTR_FLAGS_BUTTON2 = 0x2000
    }
}
