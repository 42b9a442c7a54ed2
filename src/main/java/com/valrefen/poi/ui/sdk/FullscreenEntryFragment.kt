/*
 * Shows a full-screen dialog for numeric entry. showVirtualKeyboard chooses the layout, and
 * pinpadStyle styles the inflated view. After the view's first layout pass, the key views are
 * gathered and passed to the onReady callback set through the show overload; if plain show is
 * used, the no-op default receives them. updatePinpadText, showEnteredText and dismissView run
 * their work on the UI thread. The first two need onCreateView to have run, since they write to
 * lateinit labels.
 */
package com.valrefen.poi.ui.sdk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

abstract class FullscreenEntryFragment(
    protected val pinpadText: PinpadText,
    protected val pinpadStyle: PinpadStyle,
    protected val decimalFormat: DecimalFormatter,
    private val showVirtualKeyboard: Boolean
) : DialogFragment() {

    private lateinit var enteredText: TextView

    private lateinit var entryLabel: TextView

    private var submitLabel: TextView? = null

    private var cancelLabel: TextView? = null

    /**
     * Starts as a no-op and is replaced by show(manager, tag, onReady).
     */
    private var onReady: (virtualKeypad: Array<@JvmSuppressWildcards View>) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called in onCreate, before the dialog is built, so the FullScreenDialog theme applies to
        // it.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutId = if (showVirtualKeyboard) R.layout.numerical_entry_layout else R.layout.numerical_entry_no_kbd_layout
        val view = inflater.inflate(layoutId, container, false)

        // Cache label views
        enteredText = view.findViewById(R.id.entered_text_label)
        entryLabel = view.findViewById(R.id.entry_description_label)
        // These two are nullable and accessed with ?., so a layout without these ids just leaves
        // them null.
        submitLabel = view.findViewById(R.id.enter_text_label)
        cancelLabel = view.findViewById(R.id.cancel_text_label)

        pinpadStyle.applyStyle(view, showVirtualKeyboard)

        // The listener fires after layout, so the keys handed to onReady are already laid out.
        view.addOnLayoutChangeListener(onLayoutChangeListener)

        return view
    }

    /**
     * As a property, it is initialized when the fragment is constructed, so it exists before
     * onCreateView registers it.
     */
    private val onLayoutChangeListener = object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val listener = this
            v?.apply {
                // Removing itself first means onReady runs once per created view, not on every
                // later layout pass.
                removeOnLayoutChangeListener(listener)

                val virtualKeypad = if (showVirtualKeyboard) {
                    // The order fixes each key's index: digits 0 to 9 at indices 0 to 9, then
                    // Enter at 10, Backspace at 11 and Cancel at 12.
                    arrayOf(
                            findViewById<View>(R.id.KBD0),
                            findViewById<View>(R.id.KBD1),
                            findViewById<View>(R.id.KBD2),
                            findViewById<View>(R.id.KBD3),
                            findViewById<View>(R.id.KBD4),
                            findViewById<View>(R.id.KBD5),
                            findViewById<View>(R.id.KBD6),
                            findViewById<View>(R.id.KBD7),
                            findViewById<View>(R.id.KBD8),
                            findViewById<View>(R.id.KBD9),
                            findViewById<View>(R.id.KBD_Enter),
                            findViewById<View>(R.id.KBD_Backspace),
                            findViewById<View>(R.id.KBD_Cancel)
                    )
                } else {
                    // Without a virtual keyboard, onReady still runs, but with no keys.
                    emptyArray<View>()
                }
                onReady(virtualKeypad)
            }
        }
    }

    fun updatePinpadText(description: String, submit: String, cancel: String) {
        // requireActivity throws if the fragment is not attached; runOnUiThread runs the block at
        // once on the UI thread and otherwise posts it.
        requireActivity().runOnUiThread {
            entryLabel.apply {
                text = description
            }
            submitLabel?.apply {
                text = submit
            }
            cancelLabel?.apply {
                text = cancel
            }
            // New labels also clear any previously entered text.
            enteredText.apply {
                text = ""
            }
        }
    }

    fun showEnteredText(text: String) {
        requireActivity().runOnUiThread {
            enteredText.apply {
                this.text = text
            }
        }
    }

    /**
     * Dismisses the numerical entry.
     */
    fun dismissView() {
        // The isAdded guard keeps requireActivity from throwing when the fragment is already
        // detached.
        if (!isAdded) {
            return
        }
        requireActivity().runOnUiThread {
            dialog?.dismiss()
        }
    }

    fun show(manager: FragmentManager, tag: String, onReady: (virtualKeypad: Array<@JvmSuppressWildcards View>) -> Unit) {
        // Stored before showing, so it is in place when the first layout pass calls it.
        this.onReady = onReady
        show(manager, tag)
    }
}
