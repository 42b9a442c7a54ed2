/*
 * TextView helpers that show HTML or plain text with clickable links, and that switch off or
 * restore long-press selection and the copy/paste action mode. Both link setters install
 * LinkMovementMethod so that spans receive taps, and they color links with the view's own text
 * colors. disableCopyPaste and enableCopyPaste work as a pair: the second clears the action-mode
 * callback that the first installs.
 */
package com.zalsavel.ui.extentions

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Call to set an in-line Html styled text with clickable links, i.e. "Call us on <a...>1244567</a>"
 */
internal fun TextView.setInlineLinkHtmlText(htmlText: String) {
    this.movementMethod = LinkMovementMethod.getInstance()
    val html = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT)
    setText(html)
    setLinkTextColor(textColors)
}

/**
 * Call to add a string clickable span in a link text with an action provided
 */
internal fun TextView.setInlineLinkSpannableText(
    spannableText: String,
    clickableText: String,
    action: (View) -> Unit
) {
    this.movementMethod = LinkMovementMethod.getInstance()
    val ss = SpannableStringBuilder(spannableText)
    // indexOf finds only the first match; for text "Tap here or here" and clickable "here", the
    // span covers indices 4 to 8. When there is no match the start is -1, so the computed end goes
    // unused.
    val clickableTextStartIndex = spannableText.indexOf(clickableText)
    val clickableTextEndIndex = clickableTextStartIndex + clickableText.length

    if (clickableTextStartIndex != -1) {
        ss.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    action(widget)
                }
            },
            clickableTextStartIndex,
            clickableTextEndIndex,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    setText(ss)
    setLinkTextColor(textColors)
}

/**
 * Disables Copy Paste function in the TextView
 */
internal fun TextView.disableCopyPaste() {
    isLongClickable = false
    setTextIsSelectable(false)
    // onCreateActionMode returns false, so the selection action mode with its copy, cut and paste
    // menu never starts.
    customSelectionActionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            return false
        }

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return false
        }
    }
}

/**
 * Re-enable copy paste function in the TextView
 */
internal fun TextView.enableCopyPaste() {
    isLongClickable = true
    // Text selection stays off; only long-click and the default action mode come back.
    setTextIsSelectable(false)
    customSelectionActionModeCallback = null
}
