package com.torlatro.sdk.feature.qrc.ui.view

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.UpdateAppearance
import android.util.AttributeSet
import android.view.accessibility.AccessibilityManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

/**
 * Renders Spannable HTML, splitting clickable spans into separate views when TalkBack is on.
 */
internal class HtmlClickableTextViewCompat @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Parts are stacked top to bottom, so in the TalkBack layout each link sits on its own line.
     */
    init {
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Null keeps the TextView's default appearance.
     */
    private var textAppearance: Int? = null

    /**
     * Default layout: a single TextView rendering the whole Spannable.
     */
    private fun inflateDefaultLayout(input: Spannable) {
        val textView = inflateTextView()
        textView.text = input
        addView(textView)
    }

    /**
     * The layout. It assumes that TalkBack is on. We create views for each clickable part of Spannable
     * so A11y handles it as a list of clickable links. Text elements are non clickable.
     */
    private fun inflateTalkBackLayout(input: Spannable) {
        // Parts alternate text and link and end with a text part, which may be empty.
        val parts = input.toParts()
        val spans = parts.mapNotNull { it as? Part.SpanClickable }
        // Nothing to do here - we expect the default layout handle this properly.
        if (spans.isEmpty()) {
            inflateDefaultLayout(input)
            return
        }

        // With one link, the whole text becomes a single clickable view rather than being split.
        if (spans.size == 1) {
            val textView = inflateTextView()
            textView.text = input

            // With a single link the whole content acts as that link.
            textView.setOnClickListener {
                // The outer span is the wrapper and the inner one is the original ClickableSpan
                // whose click is forwarded.
                spans.first().span.span.onClick(it)
            }
            addView(textView)
        } else {
            parts.onEach { part ->
                val textView = inflateTextView().also { textView ->
                    when (part) {
                        is Part.SpanClickable -> {
                            textView.setOnClickListener {
                                part.span.span.onClick(it)
                            }
                            textView.text =
                                SpannableStringBuilder(part.value)
                                    .apply {
                                        // The wrapper only draws the link style.
                                        // LinkMovementMethod does not see it as a link, so the
                                        // click comes only from the view's listener. The span
                                        // covers the whole part.
                                        setSpan(
                                            part.span,
                                            0,
                                            part.value.length,
                                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                                        )
                                    }
                        }
                        is Part.Text -> {
                            textView.text = part.value

                            // Blank text is hidden from accessibility services.
                            if (part.value.isBlank()) {
                                // Empty text parts, such as one after the last link, get no
                                // accessibility focus.
                                textView.importantForAccessibility =
                                    IMPORTANT_FOR_ACCESSIBILITY_NO
                            }
                        }
                    }
                }
                addView(textView)
            }
        }
    }

    /**
     * The appearance applies only to TextViews created later, so call this before
     * setSpannableHtml.
     */
    fun setTextAppearance(@StyleRes resId: Int) {
        textAppearance = resId
    }

    /**
     * Inflates a new TextView taking the text appearance into account.
     */
    private fun inflateTextView() = TextView(context).apply {
        // Lets ClickableSpans in the default layout respond to taps.
        movementMethod = LinkMovementMethod.getInstance()
        textAppearance?.let { TextViewCompat.setTextAppearance(this, it) }
    }

    /**
     * Returns true if talkback is enabled, false otherwise.
     */
    private fun Context.isTalkBackEnabled(): Boolean {
        return ContextCompat.getSystemService(this, AccessibilityManager::class.java)?.let {
            // Touch exploration is checked as well because isEnabled alone is true for any
            // accessibility service. A missing AccessibilityManager counts as disabled.
            it.isEnabled && it.isTouchExplorationEnabled
        } ?: false
    }

    /**
     * Converts Spannable to the List of [Part]s. This involves extracting [ClickableSpan]s and their
     * text values.
     */
    private fun Spannable.toParts(): List<Part> = buildList span@{
        var index = 0
        // The spans are assumed to come in text order and not overlap; index moves forward to each
        // span's end.
        getSpans(0, length, ClickableSpan::class.java).map { span ->
            val startIndex = getSpanStart(span)
            val endIndex = getSpanEnd(span)

            // Text before the span is cut at its last line break.
            var textValue = subSequence(index, startIndex).toString()
            // The text after the last line break is dropped. For example, "Intro\nSee " before a
            // link becomes "Intro".
            var newlineIndex = textValue.lastIndexOf("\n")
            if (newlineIndex != -1) {
                textValue = textValue.substring(0, newlineIndex)
            }
            add(Part.Text(textValue))

            add(
                Part.SpanClickable(
                    value = subSequence(startIndex, endIndex).toString(),
                    span = ClickableSpanWrapper(span)
                )
            )
            index = endIndex
        }
        // Text after the last span, or the whole text when there are no spans.
        add(Part.Text(subSequence(index, length).toString()))
    }

    sealed class Part {
        class Text(val value: String) : Part()
        class SpanClickable(val value: String, val span: ClickableSpanWrapper) : Part()
    }

    /**
     * Delegates drawing to the wrapped span without being a ClickableSpan itself.
     */
    class ClickableSpanWrapper(val span: ClickableSpan) :
        CharacterStyle(), UpdateAppearance {
        /**
         * This is not a ClickableSpan, so getSpans(ClickableSpan) and LinkMovementMethod ignore
         * it.
         */
        override fun updateDrawState(tp: TextPaint) = span.updateDrawState(tp)
    }

    /**
     * Sets a new Spannable to be rendered. This includes internal view hierarchy re-creation.
     */
    fun setSpannableHtml(input: Spannable) {
        // Clears earlier content so repeated calls don't stack views.
        removeAllViews()

        // Ignore this on API 30+ as TalkBack behaves in a similar way without this.
        val shouldInflateTalkBackLayout = Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                context.isTalkBackEnabled()

        if (shouldInflateTalkBackLayout) {
            inflateTalkBackLayout(input)
        } else {
            inflateDefaultLayout(input)
        }
    }
}
