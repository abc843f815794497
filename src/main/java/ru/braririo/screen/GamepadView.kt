/*
 * Builds an on-screen gamepad inside a FrameLayout from two sticks, twelve held buttons, four
 * d-pad buttons and some chrome buttons, and turns their touches into GamepadState values that it
 * hands to send. Each control callback changes current through update. update checks ready,
 * visibility and window focus, then passes changes to schedule and flush, which limit the send
 * rate. releaseAll increments generation, drops any pending flush, resets every held control and
 * calls stop when there was input to clear. Each control gets a default position from fixed ratios
 * unless the active GamepadProfile holds a saved fraction for its id; in edit mode, drags write
 * those fractions and taps remap buttons.
 */
package ru.braririo.screen

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Toast
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * If send returns false, flush calls releaseAll and setReady(false). allowed consults begin before
 * any control may start a touch. ended runs at the end of every releaseAll. The maximize button
 * calls expand after releasing all input.
 */
internal class GamepadView(
    context: Context,
    private val send: (GamepadState) -> Boolean,
    private val stop: () -> Unit,
    private val begin: () -> Boolean = { true },
    private val ended: () -> Unit = {},
    private val expand: () -> Unit = {},
) : FrameLayout(context) {
    // Runs on the main looper and carries the delayed flushes that schedule posts; releaseAll
    // removes the pending one.
    private val handler = Handler(Looper.getMainLooper())
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val body = RectF()
    private val leftStick: GamepadStickView
    private val rightStick: GamepadStickView
    // Keyed by the raw button mask. LinkedHashMap keeps addButton order, so measuring, layout and
    // visibility loops visit the buttons in that order.
    private val buttons = LinkedHashMap<Int, GamepadHeldButton>()
    // Keeps each mask's own label and description, so applyProfile can put them back when a
    // mapping points to the mask itself.
    private val buttonLabels = LinkedHashMap<Int, Pair<String, String>>()
    private val directions = LinkedHashMap<JoystickDirection, GamepadHeldButton>()
    private val heldDirections = mutableSetOf<JoystickDirection>()
    // Holds raw masks that are physically pressed; they pass through profile.mappedButtons before
    // they enter the state.
    private val heldButtons = mutableSetOf<Int>()
    private val controlIds = LinkedHashMap<View, String>()
    private val profileStore = GamepadProfileStore(context)
    private var profile = profileStore.read().active
    private val more: ImageButton
    private val maximize: ImageButton
    private val settings: Button
    private val saveLayout: Button
    private val cancelLayout: Button
    // Masks whose buttons appear only on the extras page (Share and Options); onMeasure also gives
    // them a fixed 80dp width.
    private val extraMasks = mutableSetOf<Int>()
    private var extras = false
    internal var editing = false
        private set
    // Profile in use when editing started, restored by finishEditing(false).
    private var beforeEdit: GamepadProfile? = null
    private var current = GamepadState.NEUTRAL
    // Last state accepted by send. schedule runs only while current differs from it.
    private var lastSent = GamepadState.NEUTRAL
    // Token captured by each scheduled flush. releaseAll increments it, so a flush queued before a
    // release does nothing.
    private var generation = 0
    private var scheduled: Runnable? = null
    private var lastSentAt = 0L
    private var ready = false
    // Set while controls are being reset or enabled; update returns at once while it is set, so
    // those changes never reach send.
    private var changing = false
    // Stays false until init has created every control. Until then update, releaseAll and the
    // lifecycle overrides leave the controls alone.
    private var initialized = false

    internal val currentProfile: GamepadProfile get() = profile

    // Truncates toward zero; at density 2.75, dp(48) = 132 and dp(8) = 22.
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // Every control calls this as its begin check. begin() runs last and only when the local
    // checks pass, so edit mode, hidden or unfocused views never reach the host.
    private fun allowed(): Boolean =
        !editing && ready && isShown && hasWindowFocus() && begin()

    private fun addButton(
        context: Context,
        mask: Int,
        label: String,
        description: String,
        extra: Boolean = false,
    ) {
        val button = GamepadHeldButton(
            context = context,
            label = label,
            name = description,
            begin = ::allowed,
        ) { pressed ->
            if (pressed) heldButtons += mask else heldButtons -= mask
            // The pressed set is rebuilt through the profile each time, so a remapped button sends
            // its target mask and an unmapped one can send nothing.
            update(current.copy(buttons = profile.mappedButtons(heldButtons)))
        }
        buttons[mask] = button
        addView(button)
        // This id format is what attachEditor strips to recover the mask on a tap.
        controlIds[button] = "button-$mask"
        buttonLabels[mask] = label to description
        if (extra) extraMasks += mask
    }

    init {
        setWillNotDraw(false)
        setMotionEventSplittingEnabled(true)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = "Геймпад ВЕДРО"
        // Each stick replaces only its own axes in current; the other fields carry over from the
        // last update.
        leftStick = GamepadStickView(context, "Левый стик", ::allowed) { x, y ->
            update(current.copy(leftX = x, leftY = y))
        }
        rightStick = GamepadStickView(context, "Правый стик", ::allowed) { x, y ->
            update(current.copy(rightX = x, rightY = y))
        }
        addView(leftStick)
        addView(rightStick)
        controlIds[leftStick] = "left-stick"
        controlIds[rightStick] = "right-stick"

        addButton(context, GamepadButtons.A, "×", "Крест — A")
        addButton(context, GamepadButtons.B, "○", "Круг — B")
        addButton(context, GamepadButtons.X, "□", "Квадрат — X")
        addButton(context, GamepadButtons.Y, "△", "Треугольник — Y")
        addButton(context, GamepadButtons.L1, "L1", "Левая верхняя кнопка L1")
        addButton(context, GamepadButtons.L2, "L2", "Левый курок L2")
        addButton(context, GamepadButtons.R1, "R1", "Правая верхняя кнопка R1")
        addButton(context, GamepadButtons.R2, "R2", "Правый курок R2")
        addButton(context, GamepadButtons.SELECT, "Share", "Share — Select", extra = true)
        addButton(context, GamepadButtons.START, "Options", "Options — Start", extra = true)
        addButton(context, GamepadButtons.L3, "L3", "Нажать левый стик L3")
        addButton(context, GamepadButtons.R3, "R3", "Нажать правый стик R3")

        // This order fixes the insertion order of directions and of the child views.
        listOf(
            JoystickDirection.UP,
            JoystickDirection.RIGHT,
            JoystickDirection.DOWN,
            JoystickDirection.LEFT,
        ).forEach { direction ->
            val button = GamepadHeldButton(
                context = context,
                label = direction.symbol,
                name = "Крестовина: ${direction.title}",
                begin = ::allowed,
            ) { pressed ->
                if (pressed) heldDirections += direction else heldDirections -= direction
                // The hat is recomputed from all four held flags on every change, so releasing one
                // direction of a diagonal leaves the other in effect.
                update(
                    current.copy(
                        hat = GamepadTouchMath.hat(
                            heldDirections.contains(JoystickDirection.UP),
                            heldDirections.contains(JoystickDirection.RIGHT),
                            heldDirections.contains(JoystickDirection.DOWN),
                            heldDirections.contains(JoystickDirection.LEFT),
                        ),
                    ),
                )
            }
            directions[direction] = button
            addView(button)
            // Ids are "up", "right", "down" and "left"; they serve only as position keys because
            // attachEditor treats only "button-" ids as taps.
            controlIds[button] = direction.name.lowercase()
        }

        more = RemoteStyle.icon(
            context,
            R.drawable.ui_ellipsis,
            "Дополнительные кнопки геймпада",
        ) {
            // Releases before the page switch so that no control hidden by the switch stays
            // pressed.
            releaseAll()
            extras = !extras
            updateVisibility()
            requestLayout()
        }.apply { background = ControllerChrome(context) }
        maximize = RemoteStyle.icon(
            context,
            R.drawable.ui_maximize_2,
            "Развернуть геймпад",
        ) {
            releaseAll()
            expand()
        }.apply { background = ControllerChrome(context) }
        addView(more)
        addView(maximize)
        settings = RemoteStyle.button(context, "Настроить геймпад") { showSettings() }.apply {
            contentDescription = "Настроить геймпад"
        }
        saveLayout = RemoteStyle.button(context, "Сохранить", primary = true) {
            finishEditing(true)
        }.apply { contentDescription = "Сохранить расположение геймпада" }
        cancelLayout = RemoteStyle.button(context, "Отмена") {
            finishEditing(false)
        }.apply { contentDescription = "Отменить расположение геймпада" }
        addView(settings)
        addView(saveLayout)
        addView(cancelLayout)
        // Only views registered in controlIds get the editor, so the chrome buttons cannot be
        // dragged or remapped.
        controlIds.forEach { (view, id) -> attachEditor(view, id) }
        // initialized must be true before applyProfile, so its releaseAll also resets the
        // controls. setReady(false) leaves input disabled until the host enables it.
        initialized = true
        applyProfile(profile)
        updateVisibility()
        setReady(false)
    }

    // Changes only the icon, label and tooltip; expand is what the host uses to change the size.
    fun setExpanded(expanded: Boolean) {
        maximize.contentDescription = if (expanded) {
            "Свернуть геймпад"
        } else {
            "Развернуть геймпад"
        }
        maximize.tooltipText = maximize.contentDescription
        maximize.setImageResource(
            if (expanded) R.drawable.ui_minimize_2 else R.drawable.ui_maximize_2,
        )
    }

    // Releases only on a true-to-false change. Controls stay enabled while editing even when not
    // ready, so they can still be dragged.
    fun setReady(value: Boolean) {
        if (!value && ready) releaseAll()
        ready = value
        changing = true
        try {
            buttons.values.forEach { it.isEnabled = value || editing }
            directions.values.forEach { it.isEnabled = value || editing }
            leftStick.isEnabled = value || editing
            rightStick.isEnabled = value || editing
        } finally {
            changing = false
        }
        invalidate()
    }

    // True while any stick or button reports a touch in progress, even if its value is currently
    // neutral.
    private fun hasTouches(): Boolean =
        leftStick.touching ||
            rightStick.touching ||
            buttons.values.any { it.held } ||
            directions.values.any { it.held }

    // Losing readiness, visibility or focus turns any incoming change into a full release instead
    // of a send.
    private fun update(state: GamepadState) {
        if (changing || !initialized) return
        if (!ready || !isShown || !hasWindowFocus()) {
            releaseAll()
            return
        }
        current = state
        // A neutral state with nothing touched ends the session through releaseAll, which calls
        // stop if a non-neutral state had been sent.
        if (!hasTouches() && state == GamepadState.NEUTRAL) {
            releaseAll()
            return
        }
        if (current != lastSent) schedule()
    }

    // Sends at most once per 17 ms; later changes are coalesced into one delayed flush.
    private fun schedule() {
        // A flush is already pending; it reads current when it runs, so the newest state is sent.
        if (scheduled != null) return
        // Example: last send at 1000 ms and now 1010 gives a 7 ms delay; now 1020 gives -3, raised
        // to 0, so the state is sent at once.
        val delay = (17 - (SystemClock.uptimeMillis() - lastSentAt)).coerceAtLeast(0)
        val token = generation
        if (delay == 0L) {
            flush(token)
            return
        }
        scheduled = Runnable {
            scheduled = null
            flush(token)
        }.also { handler.postDelayed(it, delay) }
    }

    // Drops the flush if a release happened since scheduling, or if the view can no longer send.
    private fun flush(token: Int) {
        if (
            token != generation ||
            !ready ||
            !isShown ||
            !hasWindowFocus()
        ) {
            return
        }
        val state = current
        if (state == lastSent) return
        // A failed send clears all input and disables the controls until the host calls
        // setReady(true) again.
        if (!send(state)) {
            releaseAll()
            setReady(false)
            return
        }
        // send runs host code that may lead to releaseAll; in that case generation has moved, and
        // lastSent keeps the neutral value releaseAll set.
        if (token == generation) {
            lastSent = state
            lastSentAt = SystemClock.uptimeMillis()
        }
    }

    // Also called by the host. It clears pending work before touching controls, and computes
    // hadState before the reset so stop fires only when something was active.
    fun releaseAll() {
        generation++
        scheduled?.let(handler::removeCallbacks)
        scheduled = null
        val hadState =
            current != GamepadState.NEUTRAL ||
                lastSent != GamepadState.NEUTRAL ||
                (initialized && hasTouches())
        changing = true
        try {
            // Before init completes, the control fields may not yet be assigned, so only the plain
            // state is reset.
            if (initialized) {
                leftStick.release(false)
                rightStick.release(false)
                buttons.values.forEach { it.cancel(false) }
                directions.values.forEach { it.cancel(false) }
            }
            heldDirections.clear()
            heldButtons.clear()
            current = GamepadState.NEUTRAL
            lastSent = GamepadState.NEUTRAL
        } finally {
            changing = false
        }
        if (hadState) stop()
        ended()
        invalidate()
    }

    // The extras page and the main page swap controls with INVISIBLE, so the hidden views keep
    // their measured space. Example: the SELECT mask with extras false gives true == false, so it
    // is hidden.
    private fun updateVisibility() {
        leftStick.visibility = if (extras) INVISIBLE else VISIBLE
        rightStick.visibility = leftStick.visibility
        directions.values.forEach { it.visibility = leftStick.visibility }
        buttons.forEach { (mask, button) ->
            button.visibility = if ((mask in extraMasks) == extras) VISIBLE else INVISIBLE
        }
        // The settings button shows only on the extras page outside edit mode; save and cancel
        // show only while editing.
        settings.visibility = if (extras && !editing) VISIBLE else GONE
        more.visibility = VISIBLE
        maximize.visibility = if (editing) GONE else VISIBLE
        saveLayout.visibility = if (editing) VISIBLE else GONE
        cancelLayout.visibility = saveLayout.visibility
        more.contentDescription = if (extras) {
            "Вернуть основные кнопки геймпада"
        } else {
            "Дополнительные кнопки геймпада"
        }
        more.tooltipText = more.contentDescription
    }

    // validate runs before anything changes, so if it throws the view keeps its old profile.
    internal fun applyProfile(value: GamepadProfile) {
        value.validate()
        releaseAll()
        profile = value
        leftStick.configure(value.sensitivity, value.deadZone)
        rightStick.configure(value.sensitivity, value.deadZone)
        buttons.forEach { (mask, button) ->
            val (baseLabel, description) = buttonLabels.getValue(mask)
            val mapped = value.mappedButton(mask)
            // Example: A mapped to itself shows "×"; mapped to 0 it shows "—"; any other mapping
            // shows the part of the target title before " / ".
            val label = when {
                mapped == mask -> baseLabel
                mapped == 0 -> "—"
                else -> GamepadProfile.buttonTitle(mapped).substringBefore(" / ")
            }
            button.setText(label)
            // Labels longer than two characters, such as "Options", get 12sp so they fit a button
            // at least 48dp wide.
            button.textSize = if (button.text.length > 2) 12f else 25f
            button.contentDescription =
                if (mapped == mask) description else "$description → ${GamepadProfile.buttonTitle(mapped)}"
            button.tooltipText = button.contentDescription
        }
        requestLayout()
        invalidate()
    }

    // The dialog receives applyProfile and startEditing as callbacks, so its choices come back
    // through the same paths as the view's own.
    internal fun showSettings() {
        releaseAll()
        GamepadSettingsDialog(
            context,
            profile,
            profileStore,
            ::applyProfile,
            ::startEditing,
        ).show()
    }

    // beforeEdit is taken before value is applied, so cancelling restores the profile that was in
    // use, not the one passed in.
    internal fun startEditing(value: GamepadProfile = profile) {
        releaseAll()
        beforeEdit = profile
        editing = true
        extras = false
        applyProfile(value)
        updateVisibility()
        // Re-applies the enabled flags now that editing is true.
        setReady(ready)
        requestLayout()
        Toast.makeText(
            context,
            "Перетащите кнопки и стики. Касание меняет назначение. «…» показывает Share и Options.",
            Toast.LENGTH_LONG,
        ).show()
    }

    // If saving throws, the view stays in edit mode with the unsaved layout, so the user can retry
    // or cancel.
    internal fun finishEditing(save: Boolean) {
        if (!editing) return
        if (save) {
            try {
                profileStore.save(profile)
            } catch (exception: Exception) {
                Toast.makeText(
                    context,
                    exception.message ?: "Не удалось сохранить профиль",
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
        }
        // On cancel it falls back to the stored active profile if no snapshot exists.
        val restored = if (save) profile else beforeEdit ?: profileStore.read().active
        editing = false
        beforeEdit = null
        applyProfile(restored)
        updateVisibility()
        setReady(ready)
        requestLayout()
    }

    // Each view gets its own closure state. When not editing the listener returns false, so the
    // control's normal touch handling runs.
    private fun attachEditor(view: View, id: String) {
        var pointer = MotionEvent.INVALID_POINTER_ID
        var startX = 0f
        var startY = 0f
        var startCenterX = 0f
        var startCenterY = 0f
        var dragged = false
        view.setOnTouchListener { touched, event ->
            if (!editing) return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    pointer = event.getPointerId(0)
                    startX = event.rawX
                    startY = event.rawY
                    startCenterX = touched.left + touched.width / 2f
                    startCenterY = touched.top + touched.height / 2f
                    dragged = false
                    // Stops ancestors from taking the gesture while a control is being dragged.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Only moves from the pointer that started the gesture reach the drag code.
                    if (pointer != event.getPointerId(0)) return@setOnTouchListener true
                    val dx = event.rawX - startX
                    val dy = event.rawY - startY
                    // Movement past 8dp turns the gesture into a drag, and it stays a drag until
                    // the next down.
                    if (hypot(dx, dy) > dp(8)) dragged = true
                    if (dragged) {
                        // Matches the editing height in onLayout, which keeps a 64dp strip at the
                        // bottom for save and cancel.
                        val gamepadHeight = (height - dp(64)).coerceAtLeast(dp(120))
                        // Keeps the control fully inside; coerceAtLeast prevents an inverted range
                        // when the control is wider than the view.
                        val x = (startCenterX + dx).coerceIn(
                            touched.width / 2f,
                            (width - touched.width / 2f).coerceAtLeast(touched.width / 2f),
                        )
                        val y = (startCenterY + dy).coerceIn(
                            touched.height / 2f,
                            (gamepadHeight - touched.height / 2f)
                                .coerceAtLeast(touched.height / 2f),
                        )
                        // Positions are stored per orientation under the same 1.3 width-to-height
                        // test that place uses.
                        val landscape = width > height * 1.3f
                        val keyName = GamepadProfile.positionKey(landscape, id)
                        // Saved as fractions of width and playing height. Example: a centre at 540
                        // in a 1080px width is stored as 0.5.
                        profile = profile.copy(
                            positions = profile.positions + (
                                keyName to
                                    GamepadPosition(x / width, y / gamepadHeight)
                                ),
                        )
                        requestLayout()
                        invalidate()
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    pointer = MotionEvent.INVALID_POINTER_ID
                    parent?.requestDisallowInterceptTouchEvent(false)
                    // A tap without a drag on a button opens the mapping chooser. Sticks and d-pad
                    // directions ignore taps.
                    if (!dragged && id.startsWith("button-")) {
                        val mask = id.substringAfter("button-").toInt()
                        chooseGamepadButton(
                            context,
                            mask,
                            profile.mappedButton(mask),
                        ) { result ->
                            applyProfile(profile.copy(mappings = profile.mappings + (mask to result)))
                        }
                    }
                    true
                }
                MotionEvent.ACTION_CANCEL -> {
                    pointer = MotionEvent.INVALID_POINTER_ID
                    parent?.requestDisallowInterceptTouchEvent(false)
                    true
                }
                else -> true
            }
        }
    }

    // Stick and button sizes scale with profile.size but never go below 80dp and 48dp. Example:
    // density 2, landscape, size 1.5 gives 216 × 1.5 = 324px sticks.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
        val landscape = width > height * 1.3f
        val stickNominal = dp(if (landscape) 108 else 112) * profile.size
        val stickSize = maxOf(dp(80), stickNominal.toInt())
        val buttonSize = maxOf(dp(48), (dp(48) * profile.size).toInt())
        leftStick.measure(
            MeasureSpec.makeMeasureSpec(stickSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(stickSize, MeasureSpec.EXACTLY),
        )
        rightStick.measure(
            MeasureSpec.makeMeasureSpec(stickSize, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(stickSize, MeasureSpec.EXACTLY),
        )
        buttons.forEach { (mask, button) ->
            val nominalWidth = if (mask in extraMasks) {
                dp(80)
            } else {
                buttonSize
            }
            button.measure(
                MeasureSpec.makeMeasureSpec(nominalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
            )
        }
        directions.values.forEach { button ->
            button.measure(
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY),
            )
        }
        listOf(more, maximize).forEach { button ->
            button.measure(
                MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
            )
        }
        // Example: at density 2 and width 1080, 1080 − 64 = 1016 is capped at 520px.
        settings.measure(
            MeasureSpec.makeMeasureSpec(
                (width - dp(32)).coerceAtMost(dp(260)).coerceAtLeast(dp(48)),
                MeasureSpec.EXACTLY,
            ),
            MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
        )
        listOf(saveLayout, cancelLayout).forEach { button ->
            button.measure(
                MeasureSpec.makeMeasureSpec(
                    (width / 2 - dp(16)).coerceAtMost(dp(160)).coerceAtLeast(dp(48)),
                    MeasureSpec.EXACTLY,
                ),
                MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY),
            )
        }
    }

    // Computes a default centre for each control; place replaces it with any saved position for
    // that control.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val landscape = width > height * 1.3f
        val gamepadHeight = if (editing) (height - dp(64)).coerceAtLeast(dp(120)) else height
        // Example in landscape with a 400px height at density 2: 400 × 0.47 = 188, inside the
        // range 148 to 252.
        val centerY = if (landscape) {
            (gamepadHeight * 0.47f).coerceIn(
                dp(74).toFloat(),
                (gamepadHeight - dp(74)).coerceAtLeast(dp(74)).toFloat(),
            )
        } else {
            (gamepadHeight * 0.34f).coerceAtMost(dp(190).toFloat())
        }
        val leftX = if (landscape) {
            (width * 0.11f).coerceAtLeast(dp(74).toFloat())
        } else {
            dp(74).toFloat()
        }
        val rightX = if (landscape) {
            (width * 0.89f).coerceAtMost(width - dp(74).toFloat())
        } else {
            width - dp(74).toFloat()
        }
        // The spacing for the d-pad and face-button diamonds follows the measured width of A, at
        // least 48dp.
        val dpad = maxOf(dp(48), buttons.getValue(GamepadButtons.A).measuredWidth).toFloat()
        directions.forEach { (direction, button) ->
            val dx = when (direction) {
                JoystickDirection.LEFT -> -dpad
                JoystickDirection.RIGHT -> dpad
                else -> 0f
            }
            val dy = when (direction) {
                JoystickDirection.UP -> -dpad
                JoystickDirection.DOWN -> dpad
                else -> 0f
            }
            place(button, leftX + dx, centerY + dy)
        }
        place(buttons.getValue(GamepadButtons.A), rightX, centerY + dpad)
        place(buttons.getValue(GamepadButtons.B), rightX + dpad, centerY)
        place(buttons.getValue(GamepadButtons.X), rightX - dpad, centerY)
        place(buttons.getValue(GamepadButtons.Y), rightX, centerY - dpad)
        // On narrow landscape screens L3 and R3 move to the bottom row, and the sticks sit 110dp
        // above the bottom.
        val lowTouchCompact = landscape && width < dp(700)
        val stickY = if (landscape) {
            (gamepadHeight * 0.65f).coerceAtMost(
                (gamepadHeight - dp(if (lowTouchCompact) 110 else 74)).toFloat(),
            )
        } else {
            (gamepadHeight * 0.72f).coerceAtLeast(dp(210).toFloat())
                .coerceAtMost((gamepadHeight - dp(132)).toFloat())
        }
        // max keeps the left stick at least 32dp plus half its width to the right of the d-pad;
        // min does the same for the right stick and the face buttons.
        val leftStickX = if (landscape) {
            max(width * 0.31f, leftX + dpad + dp(32) + leftStick.measuredWidth / 2f)
        } else {
            width * 0.29f
        }
        val rightStickX = if (landscape) {
            min(width * 0.69f, rightX - dpad - dp(32) - rightStick.measuredWidth / 2f)
        } else {
            width * 0.71f
        }
        place(leftStick, leftStickX, stickY)
        place(rightStick, rightStickX, stickY)

        val shoulderLeft = if (landscape) width * 0.31f else dp(52).toFloat()
        val shoulderRight = if (landscape) width * 0.69f else width - dp(52).toFloat()
        place(buttons.getValue(GamepadButtons.L1), shoulderLeft - dp(28), dp(24).toFloat())
        place(buttons.getValue(GamepadButtons.L2), shoulderLeft + dp(28), dp(24).toFloat())
        place(buttons.getValue(GamepadButtons.R2), shoulderRight - dp(28), dp(24).toFloat())
        place(buttons.getValue(GamepadButtons.R1), shoulderRight + dp(28), dp(24).toFloat())
        place(more, width / 2f, dp(24).toFloat())
        place(maximize, width / 2f, gamepadHeight - dp(24).toFloat())
        place(buttons.getValue(GamepadButtons.SELECT), width / 2f - dp(44), gamepadHeight / 2f - dp(28))
        place(buttons.getValue(GamepadButtons.START), width / 2f + dp(44), gamepadHeight / 2f - dp(28))
        place(
            buttons.getValue(GamepadButtons.L3),
            leftStickX + if (landscape && !lowTouchCompact) dp(86) else 0,
            if (lowTouchCompact) (gamepadHeight - dp(24)).toFloat() else stickY + if (landscape) 0 else dp(100),
        )
        place(
            buttons.getValue(GamepadButtons.R3),
            rightStickX - if (landscape && !lowTouchCompact) dp(86) else 0,
            if (lowTouchCompact) (gamepadHeight - dp(24)).toFloat() else stickY + if (landscape) 0 else dp(100),
        )
        place(
            settings,
            width / 2f,
            (gamepadHeight / 2f + dp(72)).coerceAtMost((gamepadHeight - dp(80)).toFloat()),
        )
        // Save and cancel are laid out directly, not through place, so saved positions and the
        // playing height never move them from the bottom strip.
        val actionY = height - dp(24)
        cancelLayout.layout(
            width / 2 - cancelLayout.measuredWidth - dp(4),
            actionY - dp(24),
            width / 2 - dp(4),
            actionY + dp(24),
        )
        saveLayout.layout(
            width / 2 + dp(4),
            actionY - dp(24),
            width / 2 + saveLayout.measuredWidth + dp(4),
            actionY + dp(24),
        )
    }

    // A saved fraction replaces the default centre; either way the result is clamped so the child
    // stays inside. Example: x 0.95 in a 1000px width with a 120px child gives 950, clamped to
    // 940.
    private fun place(child: View, x: Float, y: Float) {
        val halfWidth = child.measuredWidth / 2
        val halfHeight = child.measuredHeight / 2
        val landscape = width > height * 1.3f
        val id = controlIds[child]
        val saved = id?.let { profile.positions[GamepadProfile.positionKey(landscape, it)] }
        val resolvedX = ((saved?.x?.times(width)) ?: x).coerceIn(
            halfWidth.toFloat(),
            (width - halfWidth).toFloat().coerceAtLeast(halfWidth.toFloat()),
        )
        val gamepadHeight = if (editing) (height - dp(64)).coerceAtLeast(dp(120)) else height
        val resolvedY = ((saved?.y?.times(gamepadHeight)) ?: y).coerceIn(
            halfHeight.toFloat(),
            (gamepadHeight - halfHeight).toFloat().coerceAtLeast(halfHeight.toFloat()),
        )
        child.layout(
            resolvedX.toInt() - halfWidth,
            resolvedY.toInt() - halfHeight,
            resolvedX.toInt() + halfWidth,
            resolvedY.toInt() + halfHeight,
        )
    }

    // Draws the rounded body behind the children, then the title and stick captions.
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val palette = AppTheme.palette(context)
        val density = resources.displayMetrics.density
        val inset = 2f * density
        body.set(inset, inset, width - inset, height - inset)
        paint.style = Paint.Style.FILL
        paint.color = palette.selected
        val radius = 36f * density
        canvas.drawRoundRect(body, radius, radius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f * density
        paint.color = palette.line
        canvas.drawRoundRect(body, radius, radius, paint)
        paint.style = Paint.Style.FILL
        paint.color = palette.accent
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = 12f * density * resources.configuration.fontScale
        // The extras page shows only the profile name and skips the stick captions.
        if (extras) {
            canvas.drawText("Профиль: ${profile.name.take(22)}", width / 2f, height * 0.28f, paint)
            return
        }
        val title = when {
            editing -> "Перетащите кнопки"
            profile.id == "default" -> "ВЕДРО"
            else -> profile.name.take(22)
        }
        canvas.drawText(title, width / 2f, height * 0.45f, paint)
        paint.color = palette.muted
        paint.textSize = 11f * density * resources.configuration.fontScale
        val landscape = width > height * 1.3f
        // Uses the same narrow-landscape test as onLayout, where L3 and R3 sit on the bottom row.
        val compact = landscape && width < dp(700)
        if (!compact) {
            canvas.drawText("Левый стик", leftStick.x + leftStick.width / 2f, leftStick.bottom + 18f * density, paint)
            canvas.drawText("Правый стик", rightStick.x + rightStick.width / 2f, rightStick.bottom + 18f * density, paint)
        }
    }

    // Any size change releases input, since the controls are about to be placed again.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (initialized && (w != oldw || h != oldh)) releaseAll()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    // Releases only once init is done and the view is no longer visible.
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if (initialized && visibility != VISIBLE) releaseAll()
        super.onVisibilityChanged(changedView, visibility)
    }

    // Losing focus releases input; update and flush already refuse to send without focus.
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (initialized && !hasWindowFocus) releaseAll()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        // Detaching while editing discards the unsaved layout before the final release.
        if (editing) finishEditing(false)
        releaseAll()
        super.onDetachedFromWindow()
    }
}
