/*
 * Hosts subclass content inside a shared modal layout that has a toolbar, two footer buttons and a
 * container driven by a lockable BottomSheetBehavior. onViewCreated caches the views and calls
 * initBottomSheetBehavior, which parks the sheet in HIDDEN and registers the callbacks. The
 * dialog's show listener then calls initModal to move the sheet to its visible state. On small
 * screens with the bottom-sheet type, every dismissal (dismiss, back key, toolbar navigation,
 * secondary button) first sets the sheet to HIDDEN, and the HIDDEN callback performs the real
 * fragment dismissal once the slide ends. Large screens or the dialog type skip the animation,
 * stay locked and size the content from dimension resources.
 */
package com.zalsavel.ui.components.modal

import android.animation.AnimatorInflater
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.annotation.DimenRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

abstract class OttoModalComponent: AutoSizeDialogFragment() {

    companion object {
        /**
         * Upper bound for the half-expanded ratio, applied by setModalHalfExpandedRatio and
         * adjustModalHeight; it is a Double, so it is converted with toFloat where the behavior
         * needs a Float.
         */
        private const val MAX_HALF_EXPANDED_RATIO = 0.70
        /**
         * Exclusive lower bound: in adjustModalHeight a ratio of exactly 0 falls through to
         * STATE_EXPANDED.
         */
        private const val MIN_HALF_EXPANDED_RATIO = 0.0
        private const val DEFAULT_HALF_EXPANDED_RATIO = 0.5f
    }

    private var viewGroup: View? = null
    private var contentViewGroup: CoordinatorLayout? = null
    private var mcContainer: RelativeLayout? = null
    private var mcToolbarContainer: AppBarLayout? = null
    var bottomSheetBehavior: BottomSheetBehavior<View>? = null
        private set
    private var mcToolbar: Toolbar? = null
    private var mcFooterContainer: View? = null
    private var mcBottomSheetBehaviorIndicator: View? = null
    private var mcFooterPrimaryButton: Button? = null
    private var mcFooterSecondaryButton: Button? = null
    /**
     * Chooses which superclass dismiss variant dismissAfterAnimation calls. It is rewritten on
     * every tryDismissWithAnimation and forced to true in onDestroyView.
     */
    private var waitingForDismissAllowingStateLoss: Boolean = false
    /**
     * Remembered so that initModal can apply it when the dialog is shown, even if
     * enableBottomSheetBehavior was called before the behavior existed.
     */
    private var enableBottomSheetBehavior: Boolean = true
    /**
     * Extra listeners fanned out by the delegate below; addBottomSheetBehaviorCallback keeps each
     * instance in the list only once.
     */
    private val bottomSheetBehaviorCallBacks = mutableListOf<BottomSheetBehavior.BottomSheetCallback>()
    /**
     * Registered on the behavior in place of the individual listeners. dismissAfterAnimation
     * unregisters it, so listeners in the list stop receiving events once the real dismissal
     * begins.
     */
    private val delegateBottomSheetBehaviourCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                for (bottomSheetBehaviorCallback in bottomSheetBehaviorCallBacks) {
                    bottomSheetBehaviorCallback.onSlide(bottomSheet, slideOffset)
                }
            }
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                for (bottomSheetBehaviorCallback in bottomSheetBehaviorCallBacks) {
                    bottomSheetBehaviorCallback.onStateChanged(bottomSheet, newState)
                }
            }
        }

    /**
     * Default callback that turns the sheet reaching HIDDEN into the fragment dismissal. The
     * setter moves the registration from the old callback to the new one; before the behavior
     * exists it only stores the value, and initBottomSheetBehavior registers it later.
     */
    var bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback =
        object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The isAdded check keeps a late HIDDEN event from dismissing a fragment that is
                // no longer attached.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded) {
                    dismissAfterAnimation()
                }
            }
        }
        set(value) {
            bottomSheetBehavior?.removeBottomSheetCallback(field)
            bottomSheetBehavior?.addBottomSheetCallback(value)
            field = value
        }

    /**
     * The contains check prevents one listener from receiving every event twice.
     */
    fun addBottomSheetBehaviorCallback(bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback) {
        if (!bottomSheetBehaviorCallBacks.contains(bottomSheetBehaviorCallback)) {
            bottomSheetBehaviorCallBacks.add(bottomSheetBehaviorCallback)
        }
    }

    fun removeBottomSheetBehaviorCallback(bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback) {
        if (bottomSheetBehaviorCallBacks.contains(bottomSheetBehaviorCallback)) {
            bottomSheetBehaviorCallBacks.remove(bottomSheetBehaviorCallback)
        }
    }

    /**
     * Layout resource that the superclass uses to build the modal shell holding the toolbar,
     * content container and footer.
     */
    override fun getMergeLayoutRes(): Int = R.layout.component_modal

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Runs after onViewCreated has created the behavior, so the sheet can leave its initial
        // HIDDEN state only once the dialog is on screen.
        dialog?.setOnShowListener {
            initModal()
        }

        // Only the ACTION_UP of back is consumed, and only while cancelable; that replaces the
        // dialog's own back handling with clearBackStackBeforeDismiss. Every other key event falls
        // through to the dialog's default handling.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP && isCancelable) {
                    clearBackStackBeforeDismiss()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each lookup yields null if the inflated layout lacks that id, and every later use goes
        // through a safe call.
        viewGroup = view
        contentViewGroup = view.findViewById(R.id.contentViewGroup)
        mcContainer = view.findViewById(R.id.mc_container)
        mcToolbar = view.findViewById(R.id.mc_toolbar)
        mcToolbarContainer = view.findViewById(R.id.mc_toolbar_container)
        mcBottomSheetBehaviorIndicator = view.findViewById(R.id.mc_bottom_sheet_behavior_indicator)
        mcFooterContainer = view.findViewById(R.id.mc_footer_container)
        mcFooterPrimaryButton = view.findViewById(R.id.mc_footer_primary_btn)
        mcFooterSecondaryButton = view.findViewById(R.id.mc_footer_secondary_btn)

        // Large screens get a fixed-size content area from dimensions, which setModalWidth and
        // setModalHeight can override later.
        if (isLargeScreen()) {
            contentViewGroup?.layoutParams?.width = resources.getDimensionPixelSize(R.dimen.modal_auto_size_width)
            contentViewGroup?.layoutParams?.height = resources.getDimensionPixelSize(R.dimen.modal_auto_size_height)
        }

        mcToolbar?.setNavigationOnClickListener {
            clearBackStackBeforeDismiss()
        }

        // Default action for the secondary button; a non-null listener passed to
        // setFooterSecondaryActionBtn replaces it.
        mcFooterSecondaryButton?.setOnClickListener {
            dismissDialog()
        }

        // Must run after mcContainer is found, because the behavior is read from that view.
        initBottomSheetBehavior()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The fade window animation is set only for the bottom-sheet type; the dialog type keeps
        // its existing window animation.
        if (modalType == ModalTypes.MODAL_BOTTOM_SHEET) {
            dialog?.window?.attributes?.windowAnimations = R.style.DialogComponent_Otto_Fade_Animation
        }

        dialog?.window?.run {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        // The transparent status bar colour relies on FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, added
        // just above.
        dialog?.window?.statusBarColor = ResourcesCompat.getColor(resources, android.R.color.transparent, null)
    }

    /**
     * When the animated path is taken, the real dismissal happens later in dismissAfterAnimation,
     * triggered by the HIDDEN callback.
     */
    override fun dismiss() {
        if (!tryDismissWithAnimation(false)) {
            super.dismiss()
        }
    }

    override fun dismissAllowingStateLoss() {
        if (!tryDismissWithAnimation(true)) {
            super.dismissAllowingStateLoss()
        }
    }

    /**
     * Calls the superclass methods directly, because the overridden dismiss would only hide the
     * sheet again.
     */
    private fun dismissAfterAnimation() {
        bottomSheetBehavior?.removeBottomSheetCallback(delegateBottomSheetBehaviourCallback)

        if (waitingForDismissAllowingStateLoss) {
            super.dismissAllowingStateLoss()
        } else {
            super.dismiss()
        }
    }

    /**
     * A sheet that is already HIDDEN would report no state change, so it is dismissed at once
     * instead of waiting for a callback.
     */
    private fun dismissWithAnimation(behavior: BottomSheetBehavior<*>?) {
        if (behavior?.state == BottomSheetBehavior.STATE_HIDDEN) {
            dismissAfterAnimation()
        } else {
            behavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Returns true when the sheet animation has taken over, telling the caller to skip the
     * immediate superclass dismissal.
     */
    private fun tryDismissWithAnimation(allowingStateLoss: Boolean): Boolean {
        waitingForDismissAllowingStateLoss = allowingStateLoss
        return if (!isLargeScreen() && modalType == ModalTypes.MODAL_BOTTOM_SHEET) {
            dismissWithAnimation(bottomSheetBehavior)
            true
        } else {
            false
        }
    }

    /**
     * Unlike tryDismissWithAnimation, the non-animated path goes through the dialog's back
     * handling instead of calling dismiss directly.
     */
    private fun dismissDialog() {
        if (!isLargeScreen() && modalType == ModalTypes.MODAL_BOTTOM_SHEET) {
            dismissWithAnimation(bottomSheetBehavior)
        } else {
            dialog?.onBackPressed()
        }
    }

    protected abstract val modalType: ModalTypes

    /**
     * Pops one child entry per call and dismisses only when the stack is empty. For example, with
     * two entries the first two back presses pop them and the third starts the dismissal.
     */
    private fun clearBackStackBeforeDismiss() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            dismissDialog()
        }
    }

    /**
     * Once the view is gone, the saved state may already be written, so any pending animated
     * dismissal uses the state-loss variant.
     */
    override fun onDestroyView() {
        waitingForDismissAllowingStateLoss = true
        super.onDestroyView()
    }

    private fun initBottomSheetBehavior() {
        // BottomSheetBehavior.from requires mcContainer to be a direct CoordinatorLayout child
        // that declares a behavior.
        bottomSheetBehavior = if (mcContainer != null) BottomSheetBehavior.from(mcContainer!!) else null
        // The sheet starts locked and is unlocked only through enableBottomSheetBehavior.
        lockBottomSheet(true)
        // HIDDEN must be reachable through isHideable, because every animated dismissal ends
        // there. Skipping the collapsed state keeps a downward drag from stopping at the peek
        // height.
        bottomSheetBehavior?.setSkipCollapsed(true)
        bottomSheetBehavior?.isFitToContents = true
        bottomSheetBehavior?.halfExpandedRatio = DEFAULT_HALF_EXPANDED_RATIO
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        // The delegate goes first, so the added callbacks still get HIDDEN before
        // dismissAfterAnimation removes it.
        bottomSheetBehavior?.addBottomSheetCallback(delegateBottomSheetBehaviourCallback)
        bottomSheetBehavior?.addBottomSheetCallback(bottomSheetBehaviorCallback)
    }

    /**
     * The cast requires the layout to attach LockableBottomSheetBehavior to the container; a null
     * or different behavior throws here.
     */
    private fun lockBottomSheet(locked: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<*>).setLocked(locked)
    }

    /**
     * Large screens and the dialog type open fully expanded and stay locked. Small-screen bottom
     * sheets open half-expanded at the current ratio (0.5 unless changed) and then apply the
     * stored enable flag.
     */
    private fun initModal() {
        if (isLargeScreen() || modalType == ModalTypes.MODAL_DIALOG) {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
            enableBottomSheetBehavior(enableBottomSheetBehavior)
        }
    }

    /**
     * Does nothing before onViewCreated has set viewGroup.
     */
    fun setMergeContentLayout(view: View) {
        val contentContainer = viewGroup?.findViewById<FrameLayout>(contentContainerLayoutId)
        contentContainer?.addView(view)
    }

    /**
     * Because a parent is passed, the inflated views are attached to the content container. If the
     * container is not found, the inflated view is returned unattached.
     */
    fun setMergeContentLayout(@LayoutRes layoutRes: Int) {
        requireActivity().layoutInflater.inflate(layoutRes, viewGroup?.findViewById(contentContainerLayoutId))
    }

    /**
     * Only the top is clamped. For example, 0.9 becomes 0.7, while 0.4 passes through unchanged.
     */
    fun setModalHalfExpandedRatio(value: Float) {
        bottomSheetBehavior?.halfExpandedRatio = if (value >= MAX_HALF_EXPANDED_RATIO) {
            MAX_HALF_EXPANDED_RATIO.toFloat()
        } else {
            value
        }
    }

    /**
     * These accessors return null before onViewCreated has run.
     */
    val toolbarLayout: AppBarLayout?
        get() = mcToolbarContainer

    val toolbar: Toolbar?
        get() = mcToolbar

    val bottomSheetBehaviorIndicator: View?
        get() = mcBottomSheetBehaviorIndicator

    val footerContainer: View?
        get() = mcFooterContainer

    val footerPrimaryActionBtn: Button?
        get() = mcFooterPrimaryButton

    val footerSecondaryActionBtn: Button?
        get() = mcFooterSecondaryButton

    val contentContainerLayoutId: Int
        get() = R.id.mc_content_container

    fun getContentContainerLayout(): View? {
        return viewGroup?.findViewById(contentContainerLayoutId)
    }

    fun setFooterPrimaryActionBtn(
        primaryText: String? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        setFooterPrimaryActionBtn(primaryText, null, onClickListener)
    }

    fun setFooterPrimaryActionBtn(
        primaryText: String? = null,
        contentDescription: String? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        // Null or empty text hides the button. A null listener leaves whatever listener was set
        // earlier in place.
        mcFooterPrimaryButton?.text = primaryText
        mcFooterPrimaryButton?.contentDescription = contentDescription
        mcFooterPrimaryButton?.setVisibilityVisibleOrGone(!primaryText.isNullOrEmpty())

        if (onClickListener != null) {
            mcFooterPrimaryButton?.setOnClickListener(onClickListener)
        }
    }

    fun setFooterPrimaryActionBtn(
        @StringRes primaryTextIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        setFooterPrimaryActionBtn(primaryTextIdRes, null, onClickListener)
    }

    /**
     * getString needs the fragment to be attached to a context.
     */
    fun setFooterPrimaryActionBtn(
        @StringRes primaryTextIdRes: Int? = null,
        @StringRes contentDescriptionIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        setFooterPrimaryActionBtn(
            primaryTextIdRes?.let { getString(it) },
            contentDescriptionIdRes?.let { getString(it) },
            onClickListener
        )
    }

    fun setFooterSecondaryActionBtn(
        secondaryText: String? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        setFooterSecondaryActionBtn(secondaryText, null, onClickListener)
    }

    fun setFooterSecondaryActionBtn(
        secondaryText: String? = null,
        contentDescription: String? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        mcFooterSecondaryButton?.text = secondaryText
        // Whether the secondary button shows also decides whether tapping outside the sheet can
        // dismiss it.
        val isFooterSecondaryBtnEnabled = !secondaryText.isNullOrEmpty()

        mcFooterSecondaryButton?.contentDescription = contentDescription
        mcFooterSecondaryButton?.setVisibilityVisibleOrGone(isFooterSecondaryBtnEnabled)
        enableCancelableFromTouchOutside(isFooterSecondaryBtnEnabled)

        if (onClickListener != null) {
            mcFooterSecondaryButton?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Tap-outside dismissal is wired only for a cancelable bottom sheet on a small screen with no
     * secondary button. Taps on the outer content view dismiss the modal, and the empty listener
     * on the sheet container consumes taps so they never reach it.
     */
    private fun enableCancelableFromTouchOutside(isFooterSecondaryBtnEnabled: Boolean) {
        if (isFooterSecondaryBtnEnabled
            || modalType != ModalTypes.MODAL_BOTTOM_SHEET
            || isLargeScreen()
            || !isCancelable
        ) {
            return
        }

        contentViewGroup?.setOnClickListener { dismiss() }
        mcContainer?.setOnClickListener { /* consumes clicks so they don't reach the outside area */ }
    }

    fun setFooterSecondaryActionBtn(
        @StringRes secondaryTextIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        setFooterSecondaryActionBtn(secondaryTextIdRes, null, onClickListener)
    }

    fun setFooterSecondaryActionBtn(
        @StringRes secondaryTextIdRes: Int? = null,
        @StringRes contentDescriptionIdRes: Int? = null,
        onClickListener: View.OnClickListener? = null
    ) {
        setFooterSecondaryActionBtn(
            secondaryTextIdRes?.let { getString(it) },
            contentDescriptionIdRes?.let { getString(it) },
            onClickListener
        )
    }

    /**
     * The handle indicator appears only when the sheet is enabled and the screen is small. The
     * sheet stays locked when it is disabled or the screen is large.
     */
    fun enableBottomSheetBehavior(enableBottomSheetBehavior: Boolean) {
        this.enableBottomSheetBehavior = enableBottomSheetBehavior
        bottomSheetBehaviorIndicator?.setVisibilityVisibleOrGone(enableBottomSheetBehavior && !isLargeScreen())

        val isToolbarVisible = toolbar?.isVisible == true

        // Without a visible toolbar, the app bar gets an unelevated state animator so it casts no
        // elevation.
        if (!isToolbarVisible) {
            toolbarLayout?.stateListAnimator = AnimatorInflater
                .loadStateListAnimator(requireContext(), R.animator.appbar_state_unelevated_animator)
        }
        lockBottomSheet(!enableBottomSheetBehavior || isLargeScreen())
    }

    /**
     * The global layout listener is added on every call and not removed here, so it re-runs on
     * each layout pass. The ratio is toolbar height plus content height over root height. For
     * example, (150 + 450) / 1500 = 0.4 gives a half-expanded sheet at 0.4, while (150 + 1200) /
     * 1500 = 0.9 exceeds 0.7 and expands fully.
     */
    fun adjustModalHeight(dialogRootView: View, contentView: View) {
        if (isLargeScreen()) {
            return
        }
        dialogRootView.viewTreeObserver?.run {
            if (isAlive) {
                addOnGlobalLayoutListener {
                    // findViewById is typed non-null here, so the root view must contain
                    // mc_toolbar_container or this throws.
                    val modalHeight = dialogRootView.findViewById<AppBarLayout>(R.id.mc_toolbar_container).measuredHeight +
                            contentView.measuredHeight

                    // A root height of 0 makes the ratio infinite or NaN, and both fail the range
                    // check and lead to STATE_EXPANDED.
                    val updatedRatio = modalHeight.toFloat() / dialogRootView.measuredHeight
                    if (updatedRatio > MIN_HALF_EXPANDED_RATIO && updatedRatio <= MAX_HALF_EXPANDED_RATIO) {
                        setModalHalfExpandedRatio(updatedRatio)
                        // Passing through COLLAPSED makes the HALF_EXPANDED assignment an actual
                        // state change, so the sheet settles again at the new ratio even when it
                        // was already half-expanded.
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
                    } else {
                        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }
    }

    /**
     * On small screens the request is ignored, and the sheet's own sizing applies.
     */
    fun setModalWidth(@DimenRes modalWidthDimenRes: Int) {
        if (isLargeScreen()) {
            contentViewGroup?.layoutParams?.width = getModalDimensionSize(modalWidthDimenRes)
            contentViewGroup?.requestLayout()
        }
    }

    fun setModalHeight(@DimenRes modalHeightDimenRes: Int) {
        if (isLargeScreen()) {
            contentViewGroup?.layoutParams?.height = getModalDimensionSize(modalHeightDimenRes)
            contentViewGroup?.requestLayout()
        }
    }

    /**
     * The match_parent and wrap_content dimension resources act as markers for the matching
     * LayoutParams constants. Any other resource is read as a pixel offset, which truncates the
     * fraction.
     */
    private fun getModalDimensionSize(@DimenRes modalHeightDimenRes: Int): Int {
        return when (modalHeightDimenRes) {
            R.dimen.match_parent -> {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
            R.dimen.wrap_content -> {
                ViewGroup.LayoutParams.WRAP_CONTENT
            }
            else -> {
                resources.getDimensionPixelOffset(modalHeightDimenRes)
            }
        }
    }
}
