/*
 * Holds the eight colors that theme a PIN entry screen, a selection dialog and a tip-prompt view,
 * and paints them onto Android views that are already inflated, finding each one by resource id.
 * Callers take a companion preset or build their own instance. They then call an applyStyle
 * overload or applyStyleToPredefinedTipView once the layout exists, because every lookup goes
 * through findViewById. KeypadDigitLayout groups one key's card and labels so that every listed
 * key gets the same three colors. The nested Serializer stores each color as an eight-digit hex
 * string. It writes only colors that differ from defaultMode and, on read, fills any absent ones
 * from lightMode.
 */
package com.valrefen.poi.ui.sdk

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

/**
 * Each property is an ARGB Int as returned by Color.parseColor. The custom serializer replaces the
 * generated one, so colors travel as hex strings instead of signed integers.
 */
@Serializable(with = PinpadStyle.Serializer::class)
class PinpadStyle(
        val numericalTextColor: Int = Color.parseColor("#FF2E2E2E"),
        val numericalSubtextColor: Int = Color.parseColor("#FF858585"),
        val numericalButtonColor: Int = Color.parseColor("#FFFFFFFF"),
        val labelTextColor: Int = Color.parseColor("#FF2E2E2E"),
        val backgroundColor: Int = Color.parseColor("#FFE9E9E9"),
        val secondaryBackgroundColor: Int = Color.parseColor("#FFD9D9D9"),
        val submitButtonColor: Int = Color.parseColor("#FFB4B4B4"),
        val submitTextColor: Int = Color.parseColor("#FFFFFFFF"),
) {
    companion object {
        /**
         * defaultMode and lightMode are separate instances with identical values. The serializer
         * skips fields equal to defaultMode and restores missing ones from lightMode, so a round
         * trip gives back the same colors only while these two stay equal.
         */
        val defaultMode = PinpadStyle()
        val lightMode = PinpadStyle()
        /**
         * Dark preset: it changes every color except numericalSubtextColor and submitTextColor,
         * which keep the light values.
         */
        val darkMode = PinpadStyle(
                numericalTextColor = Color.parseColor("#FFFFFFFF"),
                numericalSubtextColor = Color.parseColor("#FF858585"),
                numericalButtonColor = Color.parseColor("#FF1E1E1E"),
                labelTextColor = Color.parseColor("#FFFFFFFF"),
                backgroundColor = Color.parseColor("#FF1E1E1E"),
                secondaryBackgroundColor = Color.parseColor("#FF2E2E2E"),
                submitButtonColor = Color.parseColor("#FF1E1E1E"),
                submitTextColor = Color.parseColor("#FFFFFFFF"))
    }

    /**
     * When hasVirtualPin is false, only the header, the label and the entered-text card are
     * colored, and no keypad id is looked up. A layout without on-screen keys can therefore be
     * styled this way.
     */
    fun applyStyle(view: View, hasVirtualPin: Boolean) {
        // The first three lookups use ?., so those ids may be missing from the layout. The later
        // ones are called without a null check, so the layout must contain them or a
        // NullPointerException is thrown.
        view.findViewById<ViewGroup>(R.id.root_layout)?.setBackgroundColor(secondaryBackgroundColor)
        view.findViewById<View>(R.id.header_padding)?.setBackgroundColor(backgroundColor)
        view.findViewById<ViewGroup>(R.id.header)?.setBackgroundColor(backgroundColor)
        view.findViewById<TextView>(R.id.entry_description_label).setTextColor(labelTextColor)

        view.findViewById<CardView>(R.id.entered_text_card).setCardBackgroundColor(secondaryBackgroundColor)
        view.findViewById<TextView>(R.id.entered_text_label).setTextColor(numericalTextColor)

        // Every keypad id inside this block is dereferenced without ?., so a layout styled with
        // hasVirtualPin true must contain all of them.
        if(hasVirtualPin) {
            view.findViewById<LinearLayout>(R.id.enter_layout).setBackgroundColor(secondaryBackgroundColor)
            view.findViewById<CardView>(R.id.KBD_Enter).setCardBackgroundColor(submitButtonColor)
            view.findViewById<TextView>(R.id.enter_text_label).setTextColor(submitTextColor)
            
            // apply to all keys
            listOf(
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD1),
                            view.findViewById<TextView>(R.id.one_numerical),
                            view.findViewById<TextView>(R.id.one_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD2),
                            view.findViewById<TextView>(R.id.two_numerical),
                            view.findViewById<TextView>(R.id.two_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD3),
                            view.findViewById<TextView>(R.id.three_numerical),
                            view.findViewById<TextView>(R.id.three_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD4),
                            view.findViewById<TextView>(R.id.four_numerical),
                            view.findViewById<TextView>(R.id.four_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD5),
                            view.findViewById<TextView>(R.id.five_numerical),
                            view.findViewById<TextView>(R.id.five_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD6),
                            view.findViewById<TextView>(R.id.six_numerical),
                            view.findViewById<TextView>(R.id.six_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD7),
                            view.findViewById<TextView>(R.id.seven_numerical),
                            view.findViewById<TextView>(R.id.seven_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD8),
                            view.findViewById<TextView>(R.id.eight_numerical),
                            view.findViewById<TextView>(R.id.eight_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD9),
                            view.findViewById<TextView>(R.id.nine_numerical),
                            view.findViewById<TextView>(R.id.nine_alphabetical)
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD_Cancel),
                            view.findViewById<TextView>(R.id.cancel_text_label),
                    ),
                    KeypadDigitLayout(this,
                            view.findViewById<CardView>(R.id.KBD0),
                            view.findViewById<TextView>(R.id.zero_numerical),
                    )
            ).forEach { it.applyStyle() }

            // Backspace is styled outside the key list because its glyph is an ImageView. It is
            // tinted through setColorFilter with numericalTextColor rather than given a text
            // color.
            view.findViewById<CardView>(R.id.KBD_Backspace).setCardBackgroundColor(numericalButtonColor)
            view.findViewById<ImageView>(R.id.backspace_vector).setColorFilter(numericalTextColor)
        }
    }

    /**
     * The root layout's background must be a GradientDrawable, or the cast throws
     * ClassCastException. setColor changes its fill while keeping its shape.
     */
    fun applyStyle(dialog: Dialog) {
        (dialog.findViewById<ConstraintLayout>(R.id.root_dialog_layout).background as GradientDrawable).setColor(backgroundColor)
        var cancelLabel = dialog.findViewById<TextView>(R.id.dialog_cancel_textview).apply {
            setTextColor(labelTextColor)
        }
        // SRC_IN recolors each compound drawable with labelTextColor but keeps the drawable's own
        // alpha, so icons keep their outline. Empty slots are null and are skipped by ?.
        cancelLabel.compoundDrawablesRelative.forEach {
            it?.colorFilter = PorterDuffColorFilter(labelTextColor, PorterDuff.Mode.SRC_IN)
        }
        dialog.findViewById<TextView>(R.id.dialog_title_textview).apply {
            setTextColor(labelTextColor)
        }

        dialog.findViewById<CardView>(R.id.list_card_view).setCardBackgroundColor(secondaryBackgroundColor)

        dialog.findViewById<LinearLayoutCompat>(R.id.list_card_view_layout).apply {
            // Only children that are TextViews are recolored, text and compound drawables alike.
            // Other child types keep their colors.
            for(i in 0..childCount) {
                getChildAt(i).apply {
                    if(this is TextView) {
                        setTextColor(labelTextColor)
                        compoundDrawablesRelative.forEach {
                            it?.colorFilter = PorterDuffColorFilter(labelTextColor, PorterDuff.Mode.SRC_IN)
                        }
                    }
                }
            }
        }
        // The cancel label is colored a second time. This pass tints compoundDrawables (left, top,
        // right, bottom) rather than the relative start/end set handled above.
        cancelLabel = dialog.findViewById<TextView>(R.id.dialog_cancel_textview).apply {
            setTextColor(labelTextColor)
        }
        cancelLabel.compoundDrawables.forEach {
            it?.colorFilter = PorterDuffColorFilter(labelTextColor, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Holds a reference to the PinpadStyle it was built with, so applyStyle reads that instance's
     * colors. subTextView stays null for keys built with only two views, such as the cancel and 0
     * keys.
     */
    data class KeypadDigitLayout(
            val style: PinpadStyle,
            val cardView: CardView,
            val textView: TextView,
            val subTextView: TextView? = null
    ) {
        /**
         * The card takes numericalButtonColor, the main label numericalTextColor and the optional
         * second label numericalSubtextColor. A null subTextView is simply skipped.
         */
        fun applyStyle() {
            cardView.setCardBackgroundColor(style.numericalButtonColor)
            textView.setTextColor(style.numericalTextColor)
            subTextView?.setTextColor(style.numericalSubtextColor)

        }
    }

    /**
     * Hides labels_and_values and shows the prompt groups. A null prompt argument leaves that
     * view's existing text. labels_and_values must exist, while the group ids are optional because
     * they use ?.
     */
    fun applyStyleToPredefinedTipView(
            view: View,
            mainPromptText: String?,
            prompt1Text: String?,
            prompt2Text: String?,
            prompt3Text: String?,
            prompt4Text: String?,
            prompt5Text: String?
    ) {
        view.setBackgroundColor(secondaryBackgroundColor)
        view.findViewById<ViewGroup>(R.id.labels_and_values).visibility = View.GONE
        view.findViewById<ViewGroup>(R.id.main_prompt)?.visibility = View.VISIBLE
        view.findViewById<ViewGroup>(R.id.prompt_group)?.visibility = View.VISIBLE
        view.findViewById<ViewGroup>(R.id.prompt_group1)?.visibility = View.VISIBLE
        view.findViewById<ViewGroup>(R.id.prompt_group2)?.visibility = View.VISIBLE
        // The main prompt gets a color only when mainPromptText is non-null. With null, both its
        // color and its text stay as the layout set them.
        view.findViewById<TextView>(R.id.main_prompt_text).apply {
            mainPromptText?.let {
                setTextColor(numericalTextColor)
                text = mainPromptText
            }
        }
        val lines = listOf(
                view.findViewById<TextView>(R.id.prompt_line1_text),
                view.findViewById<TextView>(R.id.prompt_line2_text),
                view.findViewById<TextView>(R.id.prompt_line3_text),
                view.findViewById<TextView>(R.id.prompt_line4_text),
                view.findViewById<TextView>(R.id.prompt_line5_text),
        )
        // The list position picks the argument: index 0 uses prompt1Text and index 4 uses
        // prompt5Text. Every line gets submitTextColor, even when its text is left unchanged.
        lines.forEachIndexed { idx, textView ->
            textView.apply {
                setTextColor(submitTextColor)
                if (idx == 0)
                    prompt1Text?.let { text = prompt1Text }
                if (idx == 1)
                    prompt2Text?.let { text = prompt2Text }
                if (idx == 2)
                    prompt3Text?.let { text = prompt3Text }
                if (idx == 3)
                    prompt4Text?.let { text = prompt4Text }
                if (idx == 4)
                    prompt5Text?.let { text = prompt5Text }
            }
        }
        // The five button cards take submitButtonColor, so the line labels set above are drawn in
        // submitTextColor over it.
        listOf<CardView>(
                view.findViewById(R.id.prompt_line1_button),
                view.findViewById(R.id.prompt_line2_button),
                view.findViewById(R.id.prompt_line3_button),
                view.findViewById(R.id.prompt_line4_button),
                view.findViewById(R.id.prompt_line5_button),
        ).forEach { cardView ->
            cardView.setCardBackgroundColor(submitButtonColor)
        }

    }

    /**
     * Encodes a PinpadStyle as an object with up to eight hex-string fields, with indices fixed by
     * descriptor.
     */
    class Serializer : KSerializer<PinpadStyle> {
        override fun deserialize(decoder: Decoder): PinpadStyle {
            // Working copy of the light colors in descriptor order. Each decoded element
            // overwrites its slot, and absent elements keep their light values.
            val defaultColors = arrayOf(lightMode.numericalTextColor, lightMode.numericalSubtextColor, lightMode.numericalButtonColor, lightMode.labelTextColor, lightMode.backgroundColor, lightMode.secondaryBackgroundColor, lightMode.submitButtonColor, lightMode.submitTextColor)
            return decoder.decodeStructure(descriptor) {
                var style = lightMode
                var decoded = false;
                while (!decoded) {
                    val memberIndex = decodeElementIndex(descriptor)
                    when {
                        // DECODE_DONE is itself negative, so this branch must come before the
                        // memberIndex < 0 branch. Otherwise a finished read would skip building
                        // the style and drop every decoded color.
                        memberIndex == CompositeDecoder.DECODE_DONE -> {
                            style = try {
                                // Builds the result from the array, which mixes decoded and light
                                // colors. Any exception while constructing falls back to
                                // lightMode.
                                PinpadStyle(defaultColors[0],defaultColors[1],defaultColors[2],defaultColors[3],defaultColors[4],defaultColors[5],defaultColors[6],defaultColors[7])
                            } catch (e: Exception) {
                                lightMode
                            }
                            decoded = true
                        }
                        // any other negative index falls back to the light mode
                        memberIndex < 0 -> {
                            decoded = true
                        }
                        else -> {
                            // The element index is used directly as the array index, so descriptor
                            // order must match the array order. For example,
                            // {"backgroundColor":"ff000000"} gives index 4, and "#ff000000" is
                            // parsed into defaultColors[4], with the slot's current value passed
                            // as the fallback.
                            val hexColor = decodeStringElement(descriptor, memberIndex)
                            defaultColors[memberIndex] = parseColorOrDefault("#$hexColor", defaultColors[memberIndex])
                        }
                    }
                }
                style
            }
        }

        /**
         * The element order sets indices 0 to 7, which serialize writes and deserialize maps into
         * defaultColors; reordering changes which property each key fills. The getter builds a new
         * descriptor on each access.
         */
        override val descriptor: SerialDescriptor
            get() = buildClassSerialDescriptor("com.valrefen.poi.ui.sdk.PinpadStyle") {
                element("numericalTextColor", String.serializer().descriptor)
                element("numericalSubtextColor", String.serializer().descriptor)
                element("numericalButtonColor", String.serializer().descriptor)
                element("labelTextColor", String.serializer().descriptor)
                element("backgroundColor", String.serializer().descriptor)
                element("secondaryBackgroundColor", String.serializer().descriptor)
                element("submitButtonColor", String.serializer().descriptor)
                element("submitTextColor", String.serializer().descriptor)
            }

        /**
         * Only colors that differ from defaultMode are written, so a defaultMode style encodes as
         * an empty object. On read, each missing field falls back to lightMode's equal value.
         */
        override fun serialize(encoder: Encoder, value: PinpadStyle) {

            encoder.encodeStructure(descriptor) {
                if(value.numericalTextColor != PinpadStyle.defaultMode.numericalTextColor)
                    // %08x prints an Int as eight lowercase hex digits in two's complement, so -1
                    // becomes "ffffffff". No "#" is written; deserialize adds it back before
                    // parsing.
                    encodeStringElement(descriptor, 0, "%08x".format(value.numericalTextColor))
                if(value.numericalSubtextColor != PinpadStyle.defaultMode.numericalSubtextColor)
                    encodeStringElement(descriptor, 1, "%08x".format(value.numericalSubtextColor))
                if(value.numericalButtonColor != PinpadStyle.defaultMode.numericalButtonColor)
                    encodeStringElement(descriptor, 2, "%08x".format(value.numericalButtonColor))
                if(value.labelTextColor != PinpadStyle.defaultMode.labelTextColor)
                    encodeStringElement(descriptor, 3, "%08x".format(value.labelTextColor))
                if(value.backgroundColor != PinpadStyle.defaultMode.backgroundColor)
                    encodeStringElement(descriptor, 4, "%08x".format(value.backgroundColor))
                if(value.secondaryBackgroundColor != PinpadStyle.defaultMode.secondaryBackgroundColor)
                    encodeStringElement(descriptor, 5, "%08x".format(value.secondaryBackgroundColor))
                if(value.submitButtonColor != PinpadStyle.defaultMode.submitButtonColor)
                    encodeStringElement(descriptor, 6, "%08x".format(value.submitButtonColor))
                if(value.submitTextColor != PinpadStyle.defaultMode.submitTextColor)
                    encodeStringElement(descriptor, 7, "%08x".format(value.submitTextColor))
            }
        }
    }
}
