/*
 * Builds buttons, icon buttons and collapsible sections that share one look: a rounded,
 * state-dependent background inside a ripple, with text and icon tints from a colour list that
 * greys out disabled controls. Every builder uses the classic palette. restyle later rebuilds the
 * background and tints of any view whose background is a Fill, and skips other views and views
 * already in the requested palette. disclosure combines button() and buttonIcon() with a content
 * view that it shows or hides.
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
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

object UiControls {
    val ink = Color.rgb(26, 39, 42)

    // Controls are built in the classic light palette; AppTheme.refreshWindow restyles them to the current one.
    private val classic = PalettePreference.CLASSIC.light

    /** A control's background, keeping its role and palette so a restyle to the same palette changes nothing. */
    private class Fill(val primary: Boolean, val palette: AppearancePalette, content: Drawable, mask: Drawable) :
        RippleDrawable(ColorStateList.valueOf(Color.argb(45, 8, 124, 117)), content, mask)

    private fun Context.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * A colour state list takes the first matching state, so the disabled grey must come before
     * the empty set, which matches everything else. Enabled text uses primaryInk for primary
     * controls and ink otherwise.
     */
    private fun colors(primary: Boolean, palette: AppearancePalette = classic) = ColorStateList(
        arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
        intArrayOf(Color.rgb(119, 136, 140), if (primary) palette.primaryInk else palette.ink)
    )

    /**
     * `width` is in dp, like the corner radius, and is converted with the screen density.
     */
    private fun shape(context: Context, fill: Int, stroke: Int, width: Int = 1) =
        GradientDrawable().apply {
            cornerRadius = context.dp(14).toFloat()
            setColor(fill)
            setStroke(context.dp(width), stroke)
        }

    private fun background(context: Context, primary: Boolean, palette: AppearancePalette = classic): RippleDrawable {
        val fill = if (primary) palette.primary else palette.surface
        // States match in the order they are added, so disabled wins over focus. A view that is
        // both focused and selected shows the 3 dp focus stroke, not the 2 dp selection one.
        val selector = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), shape(context, Color.rgb(238, 242, 243), Color.rgb(218, 226, 228)))
            // A focused primary control uses a fixed dark fill whatever the palette.
            addState(intArrayOf(android.R.attr.state_focused), shape(
                context,
                if (primary) Color.rgb(5, 88, 84) else palette.selected,
                palette.accent,
                3
            ))
            addState(intArrayOf(android.R.attr.state_selected), shape(context, palette.selected, palette.accent, 2))
            addState(intArrayOf(), shape(context, fill, if (primary) palette.primary else palette.line))
        }
        // The solid white shape is the ripple mask, which keeps the ripple inside the rounded
        // corners.
        return Fill(primary, palette, selector, shape(context, Color.WHITE, Color.WHITE))
    }

    /** Gives a control styled here the palette's fill, stroke, text and icon colours; other views are left alone. */
    fun restyle(view: View, palette: AppearancePalette) {
        val fill = view.background as? Fill ?: return
        if (fill.palette == palette) return
        // One colour list tints the text, the image and any non-null compound drawables alike.
        val colors = colors(fill.primary, palette)
        // Mutated before it is set: the view mutates it for the cleared tint after passing it the
        // state, and a mutated ripple's layers would lose that state.
        view.background = background(view.context, fill.primary, palette).mutate()
        (view as? ImageButton)?.imageTintList = colors
        (view as? Button)?.run { setTextColor(colors); compoundDrawablesRelative.forEach { it?.setTintList(colors) } }
    }

    fun style(button: Button, primary: Boolean = false) {
        button.isAllCaps = false
        button.textSize = 15f
        button.letterSpacing = 0f
        button.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // TextView's minWidth/minHeight and View's minimum size are separate limits, so each pair
        // is set.
        button.minWidth = 0
        button.minimumWidth = 0
        button.minHeight = button.context.dp(48)
        button.minimumHeight = button.context.dp(48)
        button.setPadding(button.context.dp(16), button.context.dp(8), button.context.dp(16), button.context.dp(8))
        button.setTextColor(colors(primary))
        // Cleared so that no background tint recolours the state drawables.
        button.backgroundTintList = null
        button.background = background(button.context, primary)
        // Dropping the state animator and elevation keeps the button flat in every state.
        button.stateListAnimator = null
        button.elevation = 0f
        button.gravity = Gravity.CENTER
        button.maxLines = 2
    }

    fun button(context: Context, text: String, icon: Int = 0, primary: Boolean = false, action: () -> Unit) =
        Button(context).apply {
            this.text = text
            style(this, primary)
            // Zero means no icon.
            if (icon != 0) buttonIcon(this, icon, primary)
            setOnClickListener { action() }
        }

    fun buttonIcon(button: Button, resource: Int, primary: Boolean = false) {
        button.setCompoundDrawablesRelative(
            button.context.getDrawable(resource)!!.mutate().apply {
                setBounds(0, 0, button.context.dp(20), button.context.dp(20))
                setTintList(colors(primary))
            },
            null,
            null,
            null
        )
        button.compoundDrawablePadding = button.context.dp(6)
    }

    fun icon(context: Context, resource: Int, name: String, action: () -> Unit) =
        ImageButton(context).apply {
            setImageResource(resource)
            contentDescription = name
            tooltipText = name
            minimumWidth = context.dp(48)
            minimumHeight = context.dp(48)
            imageTintList = colors(false)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            background = background(context, false)
            setPadding(context.dp(10), context.dp(10), context.dp(10), context.dp(10))
            stateListAnimator = null
            setOnClickListener { action() }
        }

    /**
     * `open` lives in the closure shared by refresh() and the click listener. That listener
     * replaces the empty action passed to button().
     */
    fun disclosure(context: Context, title: String, content: View, initiallyOpen: Boolean = false) =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            var open = initiallyOpen
            val button = button(context, title) {}
            fun refresh() {
                content.visibility = if (open) View.VISIBLE else View.GONE
                button.contentDescription = "$title, ${if (open) "свернуть" else "раскрыть"}"
                buttonIcon(button, if (open) R.drawable.ui_chevron_up else R.drawable.ui_chevron_down)
                // When the section is closed, the content and its children are hidden from
                // accessibility as well as from view.
                content.importantForAccessibility =
                    if (open) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
            button.setOnClickListener {
                open = !open
                refresh()
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(button, LinearLayout.LayoutParams(-1, context.dp(48)))
            addView(content, LinearLayout.LayoutParams(-1, -2).apply { topMargin = context.dp(10) })
            refresh()
        }

    /**
     * Gives an existing button only the secondary background, without the text, size or padding
     * settings that style applies.
     */
    fun key(button: Button) {
        button.background = background(button.context, false)
        button.backgroundTintList = null
        button.stateListAnimator = null
    }
}
