/*
 * Builds styled text views, buttons, icon buttons and state-dependent backgrounds from one fixed
 * palette, with every size given in dp and converted to pixels through the context's display
 * density. Every background starts as a rounded rectangle from surface(). actionBackground,
 * tabBackground and qrBackground combine several of these into state lists keyed on focus,
 * selection and enabled state, and the first two wrap theirs in a ripple. action() and styleIcon()
 * apply these backgrounds and matching text or icon tints to views. No mutable state is shared, so
 * each call creates fresh drawables.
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
import android.widget.TextView

object TvHomeStyle {
    val ink: Int = Color.rgb(0x17, 0x3A, 0x2D)
    val muted: Int = Color.rgb(0x5E, 0x74, 0x61)
    val accent: Int = Color.rgb(0x13, 0x3F, 0x31)
    val paper: Int = Color.rgb(0xFB, 0xFC, 0xF6)
    val line: Int = Color.rgb(0xD5, 0xE0, 0xCD)
    private val gold: Int = Color.rgb(0xBD, 0xA3, 0x63)
    private val sage: Int = Color.rgb(0xE7, 0xED, 0xDB)

    internal val green: Int
        get() = accent

    internal val ivory: Int
        get() = paper

    /**
     * A state list uses the first spec that matches, so the selected entry must come before the
     * empty catch-all. Selected tabs get green, which is accent; all other tabs get ink.
     */
    internal val tabColors: ColorStateList = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
        intArrayOf(green, ink),
    )

    /**
     * The result is truncated toward zero. For example, 14 dp at density 1.33 gives 18.62, which
     * becomes 18 px.
     */
    private fun Context.dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    fun text(context: Context, value: String, size: Float = 16f, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(ink)
            includeFontPadding = false
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        }

    fun surface(context: Context, radius: Int = 16): Drawable =
        surface(context, radius, ivory, line)

    /**
     * Both radius and stroke are in dp. Each call returns a new drawable, so results can be handed
     * to separate state entries without sharing.
     */
    internal fun surface(
        context: Context,
        radius: Int,
        fill: Int,
        border: Int,
        stroke: Int = 1,
    ): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = context.dp(radius).toFloat()
            setColor(fill)
            setStroke(context.dp(stroke), border)
        }

    /**
     * A negated attribute matches when that state is absent, so disabled views get muted. Enabled
     * views get white when primary and ink otherwise.
     */
    private fun actionColors(primary: Boolean): ColorStateList =
        ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(muted, if (primary) Color.WHITE else ink),
        )

    /**
     * The first matching entry wins, so this order sets priority. A disabled view shows sage even
     * while focused. A focused view shows the 3 dp gold border even when it is also selected.
     * Selection shows only without focus.
     */
    private fun actionBackground(context: Context, primary: Boolean): RippleDrawable {
        val fill = if (primary) green else ivory
        val state = StateListDrawable().apply {
            addState(
                intArrayOf(-android.R.attr.state_enabled),
                surface(context, 14, sage, line),
            )
            addState(intArrayOf(android.R.attr.state_focused), surface(context, 14, fill, gold, 3))
            addState(
                intArrayOf(android.R.attr.state_selected),
                surface(context, 14, if (primary) green else sage, green, 2),
            )
            addState(intArrayOf(), surface(context, 14, fill, if (primary) green else line))
        }
        // The third argument is the ripple mask: the opaque white 14 dp shape limits the ripple,
        // drawn at alpha 55 of 255, to the rounded outline.
        return RippleDrawable(
            ColorStateList.valueOf(Color.argb(55, 177, 191, 156)),
            state,
            surface(context, 14, Color.WHITE, Color.WHITE),
        )
    }

    fun action(
        context: Context,
        label: String,
        icon: Int = 0,
        primary: Boolean = false,
        onClick: () -> Unit,
    ): Button =
        Button(context).apply {
            text = label
            isAllCaps = false
            textSize = 16f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            letterSpacing = 0f
            minWidth = 0
            minimumWidth = 0
            minHeight = context.dp(48)
            minimumHeight = context.dp(48)
            setPadding(
                context.dp(16),
                context.dp(8),
                context.dp(16),
                context.dp(8),
            )
            maxLines = 2
            gravity = Gravity.CENTER
            isFocusable = true
            // Clearing the tint keeps a theme tint from recoloring the custom background. Removing
            // the state list animator and elevation removes any press-lift shadow.
            backgroundTintList = null
            background = actionBackground(context, primary)
            stateListAnimator = null
            elevation = 0f
            setTextColor(actionColors(primary))
            if (icon != 0) {
                // mutate() lets the tint apply to this button's icon alone, not to others loaded
                // from the same resource. checkNotNull throws IllegalStateException if the lookup
                // returns null. Explicit 22 dp bounds are set because the compound-drawable call
                // uses the drawable's own bounds.
                val tintedIcon = checkNotNull(context.getDrawable(icon)).mutate().apply {
                    setBounds(0, 0, context.dp(22), context.dp(22))
                    setTintList(actionColors(primary))
                }
                setCompoundDrawablesRelative(tintedIcon, null, null, null)
                compoundDrawablePadding = context.dp(9)
            }
            setOnClickListener { onClick() }
        }

    /**
     * Gives an image button the same 48 dp minimum touch size, secondary tint and secondary
     * background as a non-primary action().
     */
    fun styleIcon(button: ImageButton) {
        button.minimumWidth = button.context.dp(48)
        button.minimumHeight = button.context.dp(48)
        button.setPadding(
            button.context.dp(11),
            button.context.dp(11),
            button.context.dp(11),
            button.context.dp(11),
        )
        button.scaleType = ImageView.ScaleType.FIT_CENTER
        button.isFocusable = true
        button.imageTintList = actionColors(false)
        button.backgroundTintList = null
        button.background = actionBackground(button.context, false)
        button.stateListAnimator = null
        button.elevation = 0f
    }

    internal fun tabBackground(context: Context): RippleDrawable {
        val state = StateListDrawable().apply {
            // The selected-and-focused spec must come first. Otherwise the focused-only entry
            // would match first and hide the selection fill.
            addState(
                intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused),
                surface(context, 14, sage, gold, 3),
            )
            addState(intArrayOf(android.R.attr.state_focused), surface(context, 14, ivory, gold, 3))
            addState(intArrayOf(android.R.attr.state_selected), surface(context, 14, sage, line))
            // Tabs that are neither focused nor selected draw a fully transparent surface, so only
            // the ripple shows.
            addState(intArrayOf(), surface(context, 14, Color.TRANSPARENT, Color.TRANSPARENT))
        }
        return RippleDrawable(
            ColorStateList.valueOf(Color.argb(45, 177, 191, 156)),
            state,
            surface(context, 17, Color.WHITE, Color.WHITE),
        )
    }

    /**
     * No ripple is added here. Focus shows a 4 dp gold border; otherwise the border matches the
     * white fill, so no outline appears.
     */
    internal fun qrBackground(context: Context): StateListDrawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), surface(context, 16, Color.WHITE, gold, 4))
            addState(intArrayOf(), surface(context, 16, Color.WHITE, Color.WHITE))
        }
}
