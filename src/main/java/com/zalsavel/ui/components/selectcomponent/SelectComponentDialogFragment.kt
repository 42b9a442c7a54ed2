/*
 * Hosts the select list in a dialog and forwards the user's choice to listeners supplied by the
 * caller. newInstance puts the options, labels and type into the arguments bundle and sets the two
 * dialog listeners on the instance. onCreate reads the bundle back, and onCreateView builds the
 * adapter with this fragment as both adapter listeners, then sets up the toolbar and the CTA
 * button. A single click is forwarded and closes the dialog. Multi-select changes are forwarded on
 * every toggle, and the dialog is closed with the CTA or the navigation icon.
 */
package com.zalsavel.ui.components.selectcomponent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import com.zalsavel.ui.AutoSizeDialogFragment
import com.torlatro.internallibgenerator.R

class SelectComponentDialogFragment : AutoSizeDialogFragment(), SelectComponentAdapter.OnSingleItemClicked,
    SelectComponentAdapter.OnMultipleItemsSelected {

    private var options: SelectOptionList? = null
    private var titleResId: Int? = null
    private var type: SelectComponent.Type = SelectComponent.Type.SINGLE
    private var dialogSingleItemClickedListener: OnDialogSingleItemClicked? = null
    private var dialogMultipleItemsClickedListener: OnDialogMultipleItemsSelected? = null
    private var multiSelectCtaTitleResId: Int? = null
    private var navIconContentDescription: String? = null
    private var ctaContentDescription: String? = null

    override fun getMergeLayoutRes(): Int = R.layout.select_list_dialog

    /**
     * Restores every setting from the arguments bundle and throws if the fragment was created
     * without arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            options = it.getParcelable(EXTRAS_OPTIONS)
            // Bundle.getInt returns 0 for a missing key, so 0 here means that no title or CTA
            // title was given.
            titleResId = it.getInt(EXTRAS_TITLE)
            multiSelectCtaTitleResId = it.getInt(EXTRAS_MULTI_CTA_TITLE)
            // Reverses the ordinal stored by newInstance; if the key is missing, getInt yields 0
            // and the first Type constant is used.
            type = SelectComponent.Type.values()[it.getInt(EXTRAS_TYPE)]
            navIconContentDescription = it.getString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION)
            ctaContentDescription = it.getString(EXTRAS_CTA_CONTENT_DESCRIPTION)
        } ?: kotlin.run {
            throw java.lang.IllegalArgumentException("Arguments must be set")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val wrapper = LinearLayout(activity)
        // With attachToRoot set to true, inflate returns the wrapper itself, so the lookups and
        // the returned view both refer to the wrapper.
        val view = inflater.inflate(getMergeLayoutRes(), wrapper, true)
        val listView: ListView = view.findViewById(R.id.select_list_dialog_listview)
        val ctaButton: Button = view.findViewById(R.id.select_list_dialog_cta)

        options?.let {
            // The fragment passes itself as both adapter listeners, and the adapter calls only the
            // one that matches the type.
            listView.adapter = SelectComponentAdapter(
                requireContext(),
                it.selectOptions,
                this,
                type,
                this
            )
        } ?: throw IllegalArgumentException("SelectOptions must be set to populate dialog")

        initToolbar(view)
        initMultiCtaButton(ctaButton)

        return wrapper
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Large screens get a fade animation and other screens a slide-from-right animation; the
        // animation is set on the dialog window's attributes.
        val fullscreenMode = isLargeScreen()
        val lp = dialog?.window?.attributes
        if (fullscreenMode) {
            lp?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        } else {
            lp?.windowAnimations = R.style.DialogComponent_Otto_Slide_Right_Animation
        }
    }

    /**
     * Shows the CTA only for MULTI dialogs with a nonzero CTA title id. For example, a MULTI
     * dialog built with a null CTA title stores nothing, reads 0 and hides the button.
     */
    private fun initMultiCtaButton(ctaButton: Button) {
        // only show the CTA button if it is a mult-select dialog and has either a custom CTA
        // title or if there no custom title (use default)
        if (type != SelectComponent.Type.MULTI || multiSelectCtaTitleResId == 0) {
            ctaButton.visibility = View.GONE
        } else {
            ctaButton.visibility = View.VISIBLE
            multiSelectCtaTitleResId?.let {
                ctaButton.text = getString(it)
                ctaButton.contentDescription = ctaContentDescription
            }

            // The CTA only closes the dialog, because the selections have already been sent on
            // each toggle.
            ctaButton.setOnClickListener {
                dismiss()
            }
        }
    }

    private fun initToolbar(view: View) {
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        // The title id is always non-null after onCreate, so the zero check is what skips the
        // title, the navigation description and the font change.
        titleResId?.let {
            if (it != 0) {
                toolbar.setTitle(it)
                toolbar.navigationContentDescription = navIconContentDescription
                // Must follow setTitle, because the toolbar's title TextView is only created once
                // a non-empty title is set.
                changeToolbarFont(toolbar)
            }
        }
        // always add a navigation listener for the toolbar
        toolbar.setNavigationOnClickListener { dismiss() }
    }

    // Applies the custom font to the toolbar's title view
    private fun changeToolbarFont(toolbar: Toolbar) {
        // Takes the first TextView child whose text equals the title and stops there; if no child
        // matches, the font stays unchanged.
        for (i in 0 until toolbar.childCount) {
            val view = toolbar.getChildAt(i)
            if (view is TextView) {
                if (view.text == toolbar.title) {
                    view.typeface = ResourcesCompat.getFont(toolbar.context, R.font.zen_semibold)
                    break
                }
            }
        }
    }

    /**
     * A single choice ends the dialog; if no dialog listener was set, the click is simply dropped.
     */
    override fun onSingleItemClicked(option: SelectOption, position: Int) {
        dialogSingleItemClickedListener?.dialogSingleItemClicked(option, position)
        dismiss()
    }

    /**
     * Called on each toggle with the full current selection, and the dialog stays open.
     */
    override fun onMultipleItemsSelected(selectedOptions: List<SelectOption>) {
        dialogMultipleItemsClickedListener?.dialogMultipleItemsSelected(selectedOptions)
    }

    // Dialog listeners
    interface OnDialogSingleItemClicked : SelectComponentAdapter.OnSingleItemClicked {
        fun dialogSingleItemClicked(option: SelectOption, position: Int)
    }

    /**
     * Both dialog interfaces extend the adapter interfaces, so an implementer must also provide
     * the adapter-level callback next to the dialog one.
     */
    interface OnDialogMultipleItemsSelected : SelectComponentAdapter.OnMultipleItemsSelected {
        fun dialogMultipleItemsSelected(selectedOptions: List<SelectOption>)
    }

    companion object {
        // bundle arguments
        private const val EXTRAS_OPTIONS = "EXTRAS_OPTIONS"
        private const val EXTRAS_TITLE = "EXTRAS_TITLE"
        private const val EXTRAS_TYPE = "EXTRAS_TYPE"
        private const val EXTRAS_MULTI_CTA_TITLE = "EXTRAS_MULTI_CTA_TITLE"
        private const val EXTRAS_NAV_ICON_CONTENT_DESCRIPTION = "EXTRAS_NAV_ICON_CONTENT_DESCRIPTION"
        private const val EXTRAS_CTA_CONTENT_DESCRIPTION = "EXTRAS_CTA_CONTENT_DESCRIPTION"

        /**
         * Null title, CTA title and descriptions are left out of the bundle, so onCreate reads
         * them back as 0 or null.
         */
        fun newInstance(
            options: SelectOptionList,
            title: Int?,
            multiSelectCtaTitle: Int?,
            type: SelectComponent.Type,
            navIconContentDescription: String?,
            ctaContentDescription: String?,
            onDialogSingleItemClicked: OnDialogSingleItemClicked,
            onDialogMultipleItemsSelected: OnDialogMultipleItemsSelected
        ): SelectComponentDialogFragment {
            val frag = SelectComponentDialogFragment()
            // The listeners are stored in fields on this instance, not in the bundle, unlike every
            // other setting.
            frag.dialogMultipleItemsClickedListener = onDialogMultipleItemsSelected
            frag.dialogSingleItemClickedListener = onDialogSingleItemClicked
            val args = Bundle()
            args.putParcelable(EXTRAS_OPTIONS, options)
            title?.let {
                args.putInt(EXTRAS_TITLE, it)
            }
            multiSelectCtaTitle?.let {
                args.putInt(EXTRAS_MULTI_CTA_TITLE, it)
            }
            args.putInt(EXTRAS_TYPE, type.ordinal)
            navIconContentDescription?.let {
                args.putString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION, it)
            }
            ctaContentDescription?.let {
                args.putString(EXTRAS_CTA_CONTENT_DESCRIPTION, it)
            }
            frag.arguments = args
            return frag
        }
    }
}
