/*
 * Builds the look shared by the remote screen's controls: a fixed color palette, dp conversion,
 * rounded GradientDrawable surfaces and state-aware text colors. The private interactiveBackground
 * stacks these surfaces into a StateListDrawable inside a RippleDrawable. style and styleIcon
 * apply that background to Button and ImageButton views. The button, icon and tab factories call
 * style or styleIcon first and then set their own values, so any override of padding, height or
 * background must come after that call.
 */
package ru.braririo.screen

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView

internal object RemoteStyle {
    val ink: Int = Color.rgb(25, 58, 50)
    val accent: Int = Color.rgb(21, 94, 78)
    val ivory: Int = Color.rgb(248, 250, 244)
    val sage: Int = Color.rgb(222, 234, 216)
    val gold: Int = Color.rgb(172, 150, 96)
    val muted: Int = Color.rgb(100, 119, 105)
    val line: Int = Color.rgb(207, 221, 201)
    val white: Int = Color.rgb(255, 255, 252)
    private val pressedAccent: Int = Color.rgb(13, 72, 60)
    private val disabledInk: Int = Color.rgb(147, 160, 147)
    private val disabledFill: Int = Color.rgb(240, 244, 236)
    private val selectedFill: Int = Color.rgb(232, 242, 224)

    /**
     * Rounds to the nearest pixel for non-negative input by adding 0.5 before truncating; for
     * example 7 dp at density 2.625 gives 18.375 + 0.5 = 18.875, stored as 18.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Radius and borderWidth are in dp; a borderWidth of zero or less leaves the shape without a
     * stroke, which the ripple mask relies on.
     */
    fun surface(
        context: Context,
        radius: Int = 20,
        fill: Int = white,
        border: Int = line,
        borderWidth: Int = 1
    ) = GradientDrawable().apply {
        cornerRadius = dp(context, radius).toFloat()
        setColor(fill)
        if (borderWidth > 0) setStroke(dp(context, borderWidth), border)
    }

    /**
     * ColorStateList takes the first state set that matches, so a disabled view stays grey even
     * when selected, and the empty set is the fallback. The page color only reaches the default
     * state of a non-primary control.
     */
    fun textColors(primary: Boolean = false, page: Int = ink): ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_selected),
            intArrayOf()
        ),
        intArrayOf(
            disabledInk,
            if (primary) white else accent,
            if (primary) white else page
        )
    )

    /**
     * Tabs get a smaller radius and no fill or border when idle or disabled, so only a selected or
     * focused tab shows a shape.
     */
    private fun interactiveBackground(
        context: Context,
        primary: Boolean = false,
        tab: Boolean = false
    ): Drawable {
        val radius = if (tab) 14 else 16
        val states = StateListDrawable()
        states.addState(
            intArrayOf(-android.R.attr.state_enabled),
            surface(context, radius, if (tab) Color.TRANSPARENT else disabledFill, if (tab) Color.TRANSPARENT else line)
        )
        // Listed before selected so focus, with its 2 dp accent border, wins over selection when
        // both apply.
        states.addState(
            intArrayOf(android.R.attr.state_focused),
            surface(context, radius, if (primary) pressedAccent else selectedFill, accent, 2)
        )
        states.addState(
            intArrayOf(android.R.attr.state_selected),
            surface(context, radius, if (primary) pressedAccent else selectedFill, if (primary) pressedAccent else if (tab) selectedFill else accent)
        )
        states.addState(
            intArrayOf(),
            surface(context, radius, if (primary) accent else if (tab) Color.TRANSPARENT else white, if (primary) accent else if (tab) Color.TRANSPARENT else line)
        )
        // The opaque mask confines the ripple to the rounded outline of the state surfaces.
        val mask = surface(context, radius, Color.WHITE, Color.TRANSPARENT, 0)
        return RippleDrawable(
            ColorStateList.valueOf(if (primary) Color.argb(34, 255, 255, 245) else Color.argb(25, 21, 94, 78)),
            states,
            mask
        )
    }

    /**
     * Sets both the TextView minimums and the View minimums, since each is kept separately;
     * clearing the tint, state animator and elevation leaves the state list drawable as the only
     * visual feedback.
     */
    fun style(button: Button, primary: Boolean = false, compact: Boolean = false) {
        button.isAllCaps = false
        button.textSize = if (compact) 13f else 15f
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        button.letterSpacing = 0f
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = dp(button.context, 48)
        button.minimumHeight = dp(button.context, 48)
        button.setPadding(
            dp(button.context, if (compact) 10 else 16),
            dp(button.context, 7),
            dp(button.context, if (compact) 10 else 16),
            dp(button.context, 7)
        )
        button.setTextColor(textColors(primary))
        button.backgroundTintList = null
        button.background = interactiveBackground(button.context, primary = primary)
        button.stateListAnimator = null
        button.elevation = 0f
        button.gravity = Gravity.CENTER
        button.maxLines = 2
        button.includeFontPadding = false
    }

    fun button(
        context: Context,
        text: String,
        primary: Boolean = false,
        icon: Int = 0,
        action: () -> Unit
    ): Button = Button(context).apply {
        this.text = text
        style(this, primary)
        // A resource id of 0 means no icon. The drawable is mutated so tinting it does not change
        // other users of the same resource, and its bounds are set because the compound drawable
        // setter keeps them as given.
        if (icon != 0) {
            val drawable = context.getDrawable(icon)?.mutate()
            drawable?.setBounds(0, 0, dp(context, 20), dp(context, 20))
            drawable?.setTintList(textColors(primary))
            setCompoundDrawablesRelative(drawable, null, null, null)
            compoundDrawablePadding = dp(context, 8)
        }
        setOnClickListener { action() }
    }

    fun styleIcon(view: ImageButton, resource: Int, primary: Boolean = false) {
        view.setImageResource(resource)
        view.imageTintList = textColors(primary)
        view.scaleType = ImageView.ScaleType.CENTER_INSIDE
        view.backgroundTintList = null
        view.background = interactiveBackground(view.context, primary = primary)
        // Twelve dp on each side of a 48 dp minimum leaves 24 dp for the centred image.
        view.setPadding(dp(view.context, 12), dp(view.context, 12), dp(view.context, 12), dp(view.context, 12))
        view.minimumWidth = dp(view.context, 48)
        view.minimumHeight = dp(view.context, 48)
        view.stateListAnimator = null
        view.elevation = 0f
    }

    fun icon(context: Context, resource: Int, name: String, action: () -> Unit): ImageButton =
        ImageButton(context).apply {
            styleIcon(this, resource)
            // The same name serves screen readers and the long-press tooltip.
            contentDescription = name
            tooltipText = name
            setOnClickListener { action() }
        }

    fun tab(context: Context, text: String, icon: Int = 0, action: () -> Unit): Button =
        Button(context).apply {
            this.text = text
            // Compact style runs first; the lines after it replace its text size, height, padding,
            // background and line count with tab values.
            style(this, compact = true)
            textSize = 11f
            minHeight = dp(context, 54)
            minimumHeight = dp(context, 54)
            setPadding(dp(context, 4), dp(context, 5), dp(context, 4), dp(context, 5))
            background = interactiveBackground(context, tab = true)
            maxLines = 1
            // An unchosen tab has no fill, so its label and icon take the ink of the page's palette.
            val colors = textColors(page = AppTheme.palette(context).ink)
            setTextColor(colors)
            if (icon != 0) {
                val drawable = context.getDrawable(icon)?.mutate()
                drawable?.setBounds(0, 0, dp(context, 20), dp(context, 20))
                drawable?.setTintList(colors)
                setCompoundDrawablesRelative(null, drawable, null, null)
                compoundDrawablePadding = dp(context, 3)
            }
            setOnClickListener { action() }
        }
}
