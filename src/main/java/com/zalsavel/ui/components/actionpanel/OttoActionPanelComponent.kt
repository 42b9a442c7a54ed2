/*
 * Shows a dialog with an optional title, a list of options and an underlined cancel button. A
 * caller fills a Builder, whose build() packs the texts, options and click listener into the
 * fragment's arguments Bundle. A header/footer adapter, if given, is set straight on the new
 * instance instead. When the view is created, onViewCreated reads the arguments back into private
 * fields and initUI binds them to the views. Option taps and cancel taps go to the listener if one
 * is set, otherwise they dismiss the dialog.
 */
package com.zalsavel.ui.components.actionpanel

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.extentions.setUnderline
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoActionPanelComponent : AutoSizeDialogFragment() {

    /**
     * Bound in onViewCreated, so reading these before the view exists throws, because they are
     * lateinit.
     */
    lateinit var titleView: TextView
    lateinit var optionsView: RecyclerView
    lateinit var cancelBtnView: Button

    override fun getMergeLayoutRes() = R.layout.component_actionpanel

    /**
     * These fields mirror the arguments Bundle and are filled only in onViewCreated, just before
     * initUI reads them.
     */
    private var titleText: String? = null
    private var options: List<OttoActionPanelOption>? = null
    private var cancelBtnText: String? = null
    private var ctaBtnClickListener: OttoActionPanelComponentClickListeners? = null
    private var titleContentDescription: String? = null
    private var cancelBtnContentDescription: String? = null

    private lateinit var contentViewGroup: CoordinatorLayout
    private lateinit var containerGroup: ConstraintLayout

    /**
     * Set only through the companion's newInstance overload and never stored in arguments, so it
     * exists only on the instance built by the Builder.
     */
    private var headerFooterAdapter: OttoActionPanelOptionAdapter? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.let {
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)
            // Large screens get the fade-zoom animation; other screens get the slide-from-bottom
            // animation.
            it.attributes.windowAnimations =
                    if (isLargeScreen()) R.style.DialogComponent_Otto_Fade_Zoom_Animation else
                        R.style.DialogComponent_Otto_Slide_Bottom_Animation
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView = view.findViewById(R.id.ap_title)
        optionsView = view.findViewById(R.id.ap_options)
        cancelBtnView = view.findViewById(R.id.ap_cancel_btn)
        contentViewGroup = view.findViewById(R.id.contentViewGroup)
        containerGroup = view.findViewById(R.id.ap_container)

        // With no arguments, every field stays null: the title is hidden, no adapter is set and
        // the cancel button has no text.
        arguments?.let {
            titleText = it.getString(PARAM_TITLE_TEXT)
            // A missing PARAM_OPTIONS entry yields null here, and setOptions then leaves the
            // RecyclerView without an adapter.
            options = (it.getParcelable(PARAM_OPTIONS) as OttoActionPanelOptionList?)?.options
            cancelBtnText = it.getString(PARAM_CANCEL_BTN_TEXT)
            ctaBtnClickListener = it.getParcelable(PARAM_CTA_BTNS_LISTENER)
            titleContentDescription = it.getString(PARAM_TITLE_CONTENT_DESCRIPTION)
            cancelBtnContentDescription = it.getString(PARAM_CANCEL_BTN_CONTENT_DESCRIPTION)
        }

        initUI()
    }

    private fun initUI() {
        setTitleText(titleText)
        // With a listener present the dialog stays open after a tap; the listener gets this
        // component and must dismiss it itself. Without one, any tap just dismisses.
        setOptions(options) { option, position ->
            if (ctaBtnClickListener != null) {
                ctaBtnClickListener?.onOptionSelected(this, option, position)
            } else {
                dismiss()
            }
        }
        setCancelBtnText(cancelBtnText, ctaBtnClickListener)
        setTitleContentDescription(titleContentDescription)
        setCancelBtnContentDescription(cancelBtnContentDescription)
        setClickOutsideDismiss()
        dialog?.setTitle(" ")
    }

    /**
     * Applies only on small screens and only when the dialog is cancelable. Tapping the outer
     * CoordinatorLayout dismisses the dialog.
     */
    private fun setClickOutsideDismiss() {
        if (!isLargeScreen() && isCancelable) {
            contentViewGroup.setOnClickListener {
                dismiss()
            }

            // This listener consumes taps on the inner container, so they do not reach the outer
            // view's dismiss listener.
            containerGroup.setOnClickListener {
                //do nothing, since we do not want to dismiss the dialog
            }
        }
    }

    private fun setTitleText(text: String?) {
        titleView.text = text
        // The title is hidden (gone) for both null and "" and shown for any other text.
        titleView.setVisibilityVisibleOrGone(text.isNullOrEmpty().not())
    }

    private fun setTitleContentDescription(contentDescription: String?) {
        titleView.contentDescription = contentDescription
    }

    private fun setCancelBtnContentDescription(contentDescription: String?) {
        cancelBtnView.contentDescription = contentDescription
    }

    /**
     * Wraps the lambda in an OnItemClicked object so the overload below can hand it to the
     * adapter.
     */
    private fun setOptions(
            options: List<OttoActionPanelOption>?,
            block: (OttoActionPanelOption, Int) -> Unit) {
        setOptions(options, object : OttoActionPanelOptionAdapter.OnItemClicked {
            override fun onItemClick(option: OttoActionPanelOption, position: Int) {
                block(option, position)
            }
        })
    }

    private fun setHeaderFooterAdapter(headerFooterAdapter: OttoActionPanelOptionAdapter?) {
        this.headerFooterAdapter = headerFooterAdapter
    }

    private fun setOptions(options: List<OttoActionPanelOption>?,
                           onItemClickListener: OttoActionPanelOptionAdapter.OnItemClicked) {
        with (optionsView) {
            if (options != null) {
                // A preset header/footer adapter wins over the options list: it only gets the
                // click listener, and the list passed in is not given to it.
                adapter = if (headerFooterAdapter != null) {
                    headerFooterAdapter!!.setOnItemClickListener(onItemClickListener)
                    headerFooterAdapter
                } else {
                    OttoActionPanelOptionAdapter(requireActivity(), options, onItemClickListener)
                }
            }
            // The divider is added on every call, even when options is null. If the inset drawable
            // cannot be loaded, DividerItemDecoration keeps its default divider.
            val itemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            ResourcesCompat.getDrawable(resources, R.drawable.list_item_divider_inset_left_right_24, context?.theme)
                    ?.let {
                        itemDecoration.setDrawable(it)
                    }
            addItemDecoration(itemDecoration)
        }
    }

    /**
     * The cancel button uses the same rule as option taps: with a listener, onCancelCTAClicked
     * gets this component and the dialog is not dismissed here.
     */
    private fun setCancelBtnText(text: String?, clickListener: OttoActionPanelComponentClickListeners?) {
        with (cancelBtnView) {
            this.text = text
            setUnderline()
            setOnClickListener {
                if (clickListener != null) {
                    clickListener.onCancelCTAClicked(this@OttoActionPanelComponent)
                } else {
                    dismiss()
                }
            }
        }
    }

    /**
     * Collects settings through chained setters, each returning this. The Int overloads resolve
     * string resources right away through the given Context.
     */
    class Builder(private val context: Context) {

        /**
         * Defaults to an empty list, so build() always passes a non-null list to newInstance.
         */
        private var options: List<OttoActionPanelOption> = mutableListOf()
        /**
         * lateinit with no default, so setCancelBtn must be called before build(); otherwise
         * build() throws UninitializedPropertyAccessException.
         */
        private lateinit var cancelBtnText: String
        private var titleText: String? = null
        private var clickListener: OttoActionPanelComponentClickListeners? = null
        private var titleContentDescription: String? = null
        private var cancelBtnContentDescription: String? = null
        private var headerFooterAdapter: OttoActionPanelOptionAdapter? = null
        /**
         * Defaults to true, which also turns on tap-outside dismissal on small screens.
         */
        private var isCancellable: Boolean = true

        fun setTitleText(titleText: String?): Builder {
            this.titleText = titleText
            return this
        }

        fun setTitleText(titleTextResId: Int): Builder {
            this.titleText = context.getString(titleTextResId)
            return this
        }

        fun setTitleContentDescription(contentDescription: String?): Builder {
            this.titleContentDescription = contentDescription
            return this
        }

        fun setTitleContentDescription(contentDescriptionResId: Int): Builder {
            this.titleContentDescription = context.getString(contentDescriptionResId)
            return this
        }

        fun setOptions(options: List<OttoActionPanelOption>): Builder {
            this.options = options
            return this
        }

        fun setCancelBtn(cancelBtnTextResId: Int): Builder {
            setCancelBtn(context.getString(cancelBtnTextResId))
            return this
        }

        fun setCancelBtn(cancelBtnText: String): Builder {
            this.cancelBtnText = cancelBtnText
            return this
        }

        fun setCancelBtnContentDescription(contentDescription: String?): Builder {
            this.cancelBtnContentDescription = contentDescription
            return this
        }

        fun setCancelBtnContentDescription(contentDescriptionResId: Int): Builder {
            this.cancelBtnContentDescription = context.getString(contentDescriptionResId)
            return this
        }

        fun setActionPanelComponentClickListeners(clickListener: OttoActionPanelComponentClickListeners? = null): Builder {
            this.clickListener = clickListener
            return this
        }

        fun setCancelable(isCancellable: Boolean = true): Builder {
            this.isCancellable = isCancellable
            return this
        }

        fun setHeaderFooterAdapter(headerFooterAdapter: OttoActionPanelOptionAdapter?): Builder {
            this.headerFooterAdapter = headerFooterAdapter
            return this
        }

        /**
         * The only difference between the two branches is whether the header/footer adapter is
         * attached after the Bundle is built.
         */
        fun build(): OttoActionPanelComponent {
            val component = if (headerFooterAdapter != null) {
                newInstance(titleText, cancelBtnText,
                        options, titleContentDescription, cancelBtnContentDescription, clickListener, headerFooterAdapter)
            } else {
                newInstance(titleText, cancelBtnText,
                        options, titleContentDescription, cancelBtnContentDescription, clickListener)
            }
            // Set on the fragment itself rather than in arguments. setClickOutsideDismiss reads
            // isCancelable later, during onViewCreated.
            component.isCancelable = isCancellable
            return component
        }
    }

    /**
     * These Bundle keys only need to match between newInstance and onViewCreated. The string
     * values are what gets stored, whatever the constant names say.
     */
    companion object {
        private const val PARAM_TITLE_TEXT = "PARAM_TITLE_TEXT"
        private const val PARAM_OPTIONS = "PARAM_OPTIONS"
        private const val PARAM_CANCEL_BTN_TEXT = "PARAM_SECONDARY_BTN_TEXT"
        private const val PARAM_CTA_BTNS_LISTENER = "PARAM_CTA_BTNS_LISTNER"
        private const val PARAM_TITLE_CONTENT_DESCRIPTION = "PARAM_TITLE_CONTENT_DESCRIPTION"
        private const val PARAM_CANCEL_BTN_CONTENT_DESCRIPTION = "PARAM_CANCEL_BTN_CONTENT_DESCRIPTION"

        /**
         * Wraps the option list in OttoActionPanelOptionList so it can be stored as one
         * Parcelable. A null listener is stored as a null entry, which reads back as null.
         */
        private fun newInstance(
                titleText: String? = null,
                cancelBtnText: String,
                optionList: List<OttoActionPanelOption>,
                titleContentDescription: String? = null,
                cancelBtnContentDescription: String? = null,
                ctaBtnClickListener: OttoActionPanelComponentClickListeners? = null
        ): OttoActionPanelComponent {
            return OttoActionPanelComponent().apply {
                Bundle().apply {
                    putString(PARAM_TITLE_TEXT, titleText)
                    putParcelable(PARAM_OPTIONS, OttoActionPanelOptionList(optionList))
                    putString(PARAM_CANCEL_BTN_TEXT, cancelBtnText)
                    putString(PARAM_TITLE_CONTENT_DESCRIPTION, titleContentDescription)
                    putString(PARAM_CANCEL_BTN_CONTENT_DESCRIPTION, cancelBtnContentDescription)
                    putParcelable(PARAM_CTA_BTNS_LISTENER, ctaBtnClickListener)
                }.also { arguments = it }
            }
        }

        /**
         * Builds the Bundle-backed instance through the overload above, then attaches the adapter
         * through the instance's private setter.
         */
        private fun newInstance(
                titleText: String? = null,
                cancelBtnText: String,
                optionList: List<OttoActionPanelOption>,
                titleContentDescription: String? = null,
                cancelBtnContentDescription: String? = null,
                ctaBtnClickListener: OttoActionPanelComponentClickListeners? = null,
                headerFooterAdapter: OttoActionPanelOptionAdapter? = null
        ): OttoActionPanelComponent {
            return newInstance(titleText, cancelBtnText, optionList, titleContentDescription,
                    cancelBtnContentDescription,ctaBtnClickListener)
                    .apply {
                        setHeaderFooterAdapter(headerFooterAdapter)
                    }

        }
    }
}
