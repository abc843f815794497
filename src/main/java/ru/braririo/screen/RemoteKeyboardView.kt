/*
 * Builds a Latin or Russian on-screen keyboard from rows of buttons and turns presses into HID key
 * reports passed to send. Layer, case and modifier state live in plain flags, and rebuild
 * recreates every row from them, while refreshLabels only relabels letter keys and highlights the
 * Shift, Ctrl and Alt buttons. Modifiers stay latched until a send reports success, and are then
 * cleared. onMeasure can stretch the rows to fill the height the parent gives.
 */
package ru.braririo.screen

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

/**
 * On-screen keyboard with Latin and Russian letter layers, a symbol layer and
 * sticky Shift, Ctrl and Alt modifiers. Pressed keys are passed to [send].
 */
class RemoteKeyboardView(
    context: Context,
    private val send: (HidReports.Key) -> Boolean,
) : LinearLayout(context) {
    /**
     * Selects Cyrillic rows and the Russian shifted digit symbols; changing it goes through
     * setRussian, which rebuilds the rows.
     */
    private var russian = false
    private var shift = false
    private var control = false
    private var alt = false
    private var symbols = false
    /**
     * Row height in dp, converted by dp(); onMeasure replaces it when the keyboard fills its
     * height.
     */
    private var rowHeight = 52
    private var functionRow = true
    private var fillAvailableHeight = false
    private var combined = false
    private var shiftButton: Button? = null
    private var ctrlButton: Button? = null
    private var altButton: Button? = null
    private val keyButtons = mutableListOf<Button>()
    /**
     * Pairs each character button with its unshifted character, so refreshLabels can relabel the
     * keys without rebuilding them.
     */
    private val letters = mutableListOf<Pair<Button, Char>>()
    /**
     * Gates every key click, long press and the public modifier toggles.
     */
    private var ready = false

    init {
        orientation = VERTICAL
        rebuild()
    }

    /**
     * Clears modifiers on disable so no latched Shift, Ctrl or Alt survives it; rebuild calls this
     * again to apply the state to new buttons.
     */
    fun setReady(value: Boolean) {
        if (!value) resetModifiers()
        ready = value
        keyButtons.forEach {
            it.isEnabled = value
            it.alpha = if (value) 1f else 0.6f
        }
    }

    fun setRussian(value: Boolean) {
        if (russian == value) return
        russian = value
        resetModifiers()
        rebuild()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Row height is 40 dp for compact landscape, 44 dp for compact and 52 dp otherwise. A change
     * only to the landscape fill flag triggers a relayout, not a rebuild. This clears combined, so
     * setCombinedLayout sets that flag afterwards.
     */
    fun setLayout(compact: Boolean, functions: Boolean, landscape: Boolean) {
        combined = false
        val next = when {
            compact && landscape -> 40
            compact -> 44
            else -> 52
        }
        if (fillAvailableHeight != landscape) {
            fillAvailableHeight = landscape
            requestLayout()
        }
        if (rowHeight == next && functionRow == functions) return
        resetModifiers()
        rowHeight = next
        functionRow = functions
        rebuild()
    }

    fun setCombinedLayout(functions: Boolean, landscape: Boolean) {
        setLayout(false, functions, landscape)
        combined = true
        requestLayout()
    }

    fun auxiliaryKey(usage: Int) {
        if (ready) sendKey(usage)
    }

    fun toggleControl() { if (ready) { control = !control; refreshLabels() } }

    fun toggleAlt() { if (ready) { alt = !alt; refreshLabels() } }

    /**
     * With fill or combined active and a bounded height, each row gets availableHeight /
     * childCount. For example, 300 px over 5 rows gives 60 px per row and 60 minus the margins per
     * button; the integer remainder goes unused. Otherwise rows use dp(rowHeight).
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val exactHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
        val availableHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom).coerceAtLeast(0)
        val targetRowHeight = if ((fillAvailableHeight || combined) && exactHeight && childCount > 0) availableHeight / childCount else dp(rowHeight)
        repeat(childCount) { index ->
            (getChildAt(index) as LinearLayout).also { row ->
                val height = targetRowHeight.coerceAtLeast(1)
                row.layoutParams.height = height
                repeat(row.childCount) { child ->
                    val params = row.getChildAt(child).layoutParams as LayoutParams
                    params.height = (height - params.topMargin - params.bottomMargin).coerceAtLeast(1)
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }


    fun resetModifiers() {
        shift = false
        control = false
        alt = false
        refreshLabels()
    }

    /**
     * Under Shift, letters are uppercased and each digit maps to the symbol at the same index. For
     * example, '2' becomes '@' on the Latin layer and '"' on the Russian one; other characters are
     * unchanged.
     */
    private fun displayed(character: Char): Char = when {
        !shift -> character
        Character.isLetter(character) -> Character.toUpperCase(character)
        else -> {
            val base = "1234567890"
            val shifted = if (russian) "!\"№;%:?*()" else "!@#$%^&*()"
            base.indexOf(character).takeIf { it >= 0 }?.let { shifted[it] } ?: character
        }
    }

    /**
     * Every button is added to keyButtons so setReady can enable it. Labels longer than two
     * characters get 13 sp text, auto-sized from 10 to 13, instead of 19 sp auto-sized from 12 to
     * 19.
     */
    private fun key(line: LinearLayout, label: String, description: String = label, weight: Float = 1f, action: () -> Unit): Button {
        val button = Button(context).apply {
            RemoteStyle.style(this)
            text = label
            contentDescription = description
            tooltipText = description
            isAllCaps = false
            textSize = if (label.length > 2) 13f else 19f
            setAutoSizeTextTypeUniformWithConfiguration(if (label.length > 2) 10 else 12, if (label.length > 2) 13 else 19, 1, 2)
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            gravity = Gravity.CENTER
            maxLines = 1
            setTextColor(RemoteStyle.textColors())
            setOnClickListener { if (ready) action() }
        }
        keyButtons += button
        button.layoutParams = LayoutParams(0, dp(rowHeight - 4), weight).apply { setMargins(dp(1), dp(2), dp(1), dp(2)) }
        line.addView(button)
        return button
    }

    private fun row(body: LinearLayout.() -> Unit) {
        LinearLayout(context).apply {
            isBaselineAligned = false
            this@RemoteKeyboardView.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, dp(rowHeight)))
            body()
        }
    }

    /**
     * Modifier bits follow the HID modifier byte: Ctrl 1, Shift 2, Alt 4. A failed send leaves
     * them latched for the next key.
     */
    private fun sendKey(usage: Int) {
        val modifier = (if (shift) 2 else 0) or
            (if (control) 1 else 0) or
            (if (alt) 4 else 0)
        if (send(HidReports.Key(usage, modifier))) resetModifiers()
    }

    private fun character(line: LinearLayout, character: Char) {
        val keyButton = key(line, character.toString()) {
            // single() throws unless HidReports.text yields exactly one report. Shift is not ORed
            // in here; it is applied by sending the displayed, already shifted character.
            send(HidReports.text(displayed(character).toString(), russian).single().let {
                it.copy(modifier = it.modifier or
                    (if (control) 1 else 0) or
                    (if (alt) 4 else 0))
            }).also { if (it) resetModifiers() }
        }
        // Long press on "е" and "ь" types "ё" and "ъ"
        if (character == 'е' || character == 'ь') {
            val alternate = if (character == 'е') 'ё' else 'ъ'
            keyButton.tooltipText = "$character / $alternate"
            keyButton.setOnLongClickListener {
                if (ready) {
                    // Always converts with the Russian flag set, since only Russian keys get this
                    // listener. Returning true consumes the long press.
                    send(HidReports.text((if (shift) alternate.uppercaseChar() else alternate).toString(), true).single()
                        .let {
                            it.copy(modifier = it.modifier or
                                (if (control) 1 else 0) or
                                (if (alt) 4 else 0))
                        })
                        .also { if (it) resetModifiers() }
                }
                true
            }
        }
        letters += keyButton to character
    }

    private fun special(line: LinearLayout, label: String, description: String, usage: Int, weight: Float = 1f) {
        key(line, label, description, weight) { sendKey(usage) }
    }

    /**
     * Clears the button lists and modifier button references first, because they point at the
     * removed views. Rows are added in this order: the optional function row, digits, three layer
     * rows with Shift and Backspace around the third, then the bottom row.
     */
    private fun rebuild() {
        removeAllViews(); keyButtons.clear(); letters.clear(); shiftButton = null; ctrlButton = null; altButton = null
        if (functionRow) row {
            special(this, "Esc", "Escape", 0x29)
            special(this, "Tab", "Tab", 0x2b)
            ctrlButton = key(this, "Ctrl", "Control") { control = !control; refreshLabels() }
            altButton = key(this, "Alt") { alt = !alt; refreshLabels() }
            special(this, "←", "Стрелка влево", 0x50)
            special(this, "↑", "Стрелка вверх", 0x52)
            special(this, "↓", "Стрелка вниз", 0x51)
            special(this, "→", "Стрелка вправо", 0x4f)
        }
        row { "1234567890".forEach { character(this, it) } }

        val lines = if (symbols) {
            if (russian) {
                listOf("!\"№;%:?*()", "-_=+\\/.,", "ёъ")
            } else {
                listOf("!@#$%^&*()", "-_=+[]{}\\|", ";:'\",.<>/?`~")
            }
        } else {
            if (russian) listOf("йцукенгшщзх", "фывапролджэ", "ячсмитьбю")
            else listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        }
        lines.forEachIndexed { index, text ->
            row {
                if (index == 2) shiftButton = key(this, "⇧", "Shift", 1.25f) { shift = !shift; refreshLabels() }
                text.forEach { character(this, it) }
                if (index == 2) special(this, "⌫", "Backspace", 0x2a, 1.25f)
            }
        }
        row {
            // Switching between letters and symbols rebuilds the rows but keeps latched modifiers.
            key(this, if (symbols) "ABC" else "?123", "Буквы и символы", 1.4f) { symbols = !symbols; rebuild() }
            character(this, ',')
            special(this, "Пробел", "Пробел", 0x2c, 4f)
            character(this, '.')
            special(this, "↵", "Enter", 0x28, 1.7f)
        }
        setReady(ready)
        refreshLabels()
    }

    /**
     * An active modifier gets a sage tint, and null restores the default. The Ctrl and Alt
     * references are null when the function row is off, and ?. skips them.
     */
    private fun refreshLabels() {
        letters.forEach { (button, base) ->
            button.text = displayed(base).toString()
            button.contentDescription = button.text
        }
        listOf(shiftButton to shift, ctrlButton to control, altButton to alt).forEach { (button, active) ->
            button?.isSelected = active
            button?.backgroundTintList = if (active) ColorStateList.valueOf(RemoteStyle.sage) else null
        }
    }
}
