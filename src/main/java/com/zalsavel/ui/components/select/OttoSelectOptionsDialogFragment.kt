/*
 * Shows a list of options in a dialog and reports the user's picks to a callback. newInstance puts
 * the options, title, button text, selection type and accessibility labels into the fragment
 * arguments, and holds the callback directly on the instance. onViewCreated reads the arguments
 * back and then builds the toolbar, the option adapter and the multi-select button, in that order.
 * Item taps come back through onItemClick. For the single-select types it reports a one-item list
 * and closes the dialog; for MULTIPLE it reports the current selection and stays open.
 */
package com.zalsavel.ui.components.select

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.zalsavel.ui.AutoSizeDialogFragment
import com.torlatro.internallibgenerator.R

class OttoSelectOptionsDialogFragment : AutoSizeDialogFragment(), OttoSelectOptionAdapter.OnItemClicked {
    private var optionAdapter: OttoSelectOptionAdapter? = null
    private var title: String? = null
    private var multiSelectCtaText: String? = null
    private var options: List<OttoSelectOption>? = null
    /**
     * Assigned only in newInstance, not stored in the arguments; every call goes through ?., so
     * while it is null results are dropped without error.
     */
    private var dialogItemSelected: OnDialogItemSelected? = null
    private var ottoSelectType: OttoSelectType = OttoSelectType.SINGLE
    private var navIconContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private lateinit var optionsView: RecyclerView
    private lateinit var ctaBtnView: Button
    private lateinit var toolbar: Toolbar

    override fun getMergeLayoutRes(): Int {
        return R.layout.dialog_select_options
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A fade animation is used on large screens and a slide from the right otherwise.
        if (isLargeScreen()) {
            dialog?.window?.attributes?.windowAnimations =
                R.style.DialogComponent_Otto_Fade_Animation
        } else {
            dialog?.window?.attributes?.windowAnimations =
                R.style.DialogComponent_Otto_Slide_Right_Animation
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = view.findViewById(R.id.toolbar)
        optionsView = view.findViewById(R.id.select_list_dialog_options)
        ctaBtnView = view.findViewById(R.id.select_list_dialog_cta_btn)
        // The elvis throws only when arguments is null, because the let block ends in an
        // assignment and yields Unit.
        arguments?.let {
            // This is null when the key is missing or holds another Parcelable type, and then
            // setOptions leaves the list without an adapter.
            options = (it.getParcelable<Parcelable>(EXTRAS_OPTIONS) as? OttoSelectOptionList)?.selectOptions
            title = it.getString(EXTRAS_TITLE)
            multiSelectCtaText = it.getString(EXTRAS_MULTI_CTA_TITLE)
            // The type travels as its ordinal, so the enum order must match at write and read; a
            // missing key reads as 0, the first constant.
            ottoSelectType = OttoSelectType.values()[it.getInt(EXTRAS_TYPE)]
            navIconContentDescription = it.getString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION)
            ctaContentDescription = it.getString(EXTRAS_CTA_CONTENT_DESCRIPTION)
        }
            ?: throw IllegalArgumentException("Arguments must be set")

        // This must follow the findViewById calls above, since initUI uses the lateinit views.
        initUI()
    }

    private fun initUI() {
        initToolbar()
        setOptions(options)
        initMultiCtaButton()
    }

    private fun setOptions(options: List<OttoSelectOption>?) {
        options?.let {
            optionAdapter = OttoSelectOptionAdapter(requireActivity(), it, ottoSelectType, this)
            optionsView.adapter = optionAdapter
        }
    }

    private fun initMultiCtaButton() {
        // The button shows only for MULTIPLE with non-empty text and is hidden otherwise. Tapping
        // it only dismisses, because selections were already reported on each item tap.
        if (ottoSelectType == OttoSelectType.MULTIPLE && !multiSelectCtaText.isNullOrEmpty())
            ctaBtnView.apply {
                visibility = View.VISIBLE
                multiSelectCtaText?.let { ctaContentText ->
                    ctaBtnView.text = ctaContentText
                    ctaBtnView.contentDescription = ctaContentDescription
                }
                ctaBtnView.setOnClickListener {
                    this@OttoSelectOptionsDialogFragment.dismiss()
                }
            }
        else {
            ctaBtnView.visibility = View.GONE
        }

    }

    private fun initToolbar() {

        // An empty or null title leaves the toolbar title and the navigation content description
        // unset, but the close listener below is attached in every case.
        val toolbarTitle = title?.takeIf { it.isNotEmpty() }
        toolbarTitle?.apply {
            toolbar.title = title
            toolbar.setNavigationContentDescription(navIconContentDescription)
        }

        toolbar.setNavigationOnClickListener {
            dismiss()
        }
    }

    override fun onItemClick(option: OttoSelectOption, position: Int) {
        when (ottoSelectType) {
            OttoSelectType.SINGLE -> {
                dialogItemSelected?.onItemsSelected(listOf<OttoSelectOption>(option))
                dismiss()
            }
            OttoSelectType.SINGLE_RADIO_BUTTON -> {
                dialogItemSelected?.onItemsSelected(listOf<OttoSelectOption>(option))
                dismiss()
            }
            OttoSelectType.MULTIPLE -> {
                // This fires on every tap, with the adapter's selection after that tap, or an
                // empty list if no adapter was built.
                dialogItemSelected?.onItemsSelected(optionAdapter?.getSelectedItems() ?: emptyList())
            }
            else -> {}
        }
    }

    companion object {
        private const val EXTRAS_OPTIONS = "EXTRAS_OPTIONS"
        private const val EXTRAS_TITLE = "EXTRAS_TITLE"
        private const val EXTRAS_MULTI_CTA_TITLE = "EXTRAS_MULTI_CTA_TITLE"
        private const val EXTRAS_TYPE = "EXTRAS_TYPE"
        private const val EXTRAS_NAV_ICON_CONTENT_DESCRIPTION = "EXTRAS_NAV_ICON_CONTENT_DESCRIPTION"
        private const val EXTRAS_CTA_CONTENT_DESCRIPTION = "EXTRAS_CTA_CONTENT_DESCRIPTION"

        /**
         * Null strings are left out of the Bundle, so getString returns null for them when
         * onViewCreated reads them back.
         */
        fun newInstance(
            options: List<OttoSelectOption>,
            title: String?,
            multiSelectCtaText: String?,
            type: OttoSelectType,
            navIconContentDescription: String?,
            ctaContentDescription: String?,
            dialogItemSelected: OnDialogItemSelected
        ): OttoSelectOptionsDialogFragment {
            return OttoSelectOptionsDialogFragment().apply {
                this.dialogItemSelected = dialogItemSelected
                Bundle().run {
                    putParcelable(EXTRAS_OPTIONS, OttoSelectOptionList(options))
                    title?.let {
                        putString(EXTRAS_TITLE, it)
                    }

                    multiSelectCtaText?.let {
                        putString(EXTRAS_MULTI_CTA_TITLE, it)
                    }
                    putInt(EXTRAS_TYPE, type.ordinal)
                    navIconContentDescription?.let {
                        putString(EXTRAS_NAV_ICON_CONTENT_DESCRIPTION, it)
                    }
                    ctaContentDescription?.let {
                        putString(EXTRAS_CTA_CONTENT_DESCRIPTION, it)
                    }
                    arguments = this
                }
            }
        }
    }

    interface OnDialogItemSelected {
        /**
         * withClickEvent defaults to true, and this class never passes it.
         */
        fun onItemsSelected(options: List<OttoSelectOption>, withClickEvent: Boolean = true)
    }
}
