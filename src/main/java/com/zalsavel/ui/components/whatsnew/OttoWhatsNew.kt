/*
 * Shows a list of "what's new" items in a paged dialog fragment. On normal screens it appears as a
 * bottom sheet; on large screens it is a fixed-size dialog. onViewCreated binds the views and
 * creates the BottomSheetBehavior in the hidden state, and onStart expands it. An internal sheet
 * callback scales and fades a snapshot of the activity behind the sheet and slides the pager
 * indicator. It also forwards sheet events to callbacks that callers register. The close button,
 * the toolbar navigation and the Back key all go through clearBackStackBeforeDismiss. On small
 * screens, dismissal first hides the sheet, and the real dismiss runs only once the callback sees
 * STATE_HIDDEN.
 */
package com.zalsavel.ui.components.whatsnew

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zalsavel.ui.AutoSizeDialogFragment
import com.zalsavel.ui.components.modal.LockableBottomSheetBehavior
import com.zalsavel.ui.components.pagerindicator.OttoPagerIndicator
import com.zalsavel.ui.extentions.getBitmapFromView
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.zalsavel.ui.transitions.ZoomOutPageTransformer
import com.torlatro.internallibgenerator.R
import kotlin.math.min

/**
 * Abstract base whose subclasses receive page-display, back and close events through the three
 * abstract hooks; as the adapter listener it also gets close-button clicks from inside the pages.
 */
abstract class OttoWhatsNew : AutoSizeDialogFragment(),
    OttoWhatsNewPagerAdapter.OttoWhatsNewPagerAdapterListener {

    companion object {
        /**
         * Lower bound of the background scale: getAdjustScale gives 0.93 at adjusted offset 0 and
         * reaches 1 at offset 1.
         */
        private const val MAX_SCALE_ALPHA = 0.93f
        /**
         * Multiplier on the indicator height in onSlide; with adjusted alpha 1 and a 40px
         * indicator, translationY becomes -60.
         */
        private const val PARALLAX_RATIO: Float = 1.5f
    }

    /**
     * Rebuilds the adapter because the adapter takes the title as its subtitle. When items are
     * non-empty, this needs an attached context and a bound viewPager, or it throws.
     */
    var whatsNewTitle: String? = null
        set(value) {
            field = value
            toolbar?.title = value
            initViewPager()
        }

    /**
     * Any assignment rebuilds the pager. A null or empty list leaves the current adapter in place.
     */
    var whatsNewItems: List<OttoWhatsNewItem>? = null
        set(value) {
            field = value
            initViewPager()
        }

    private var backgroundImageView: ImageView? = null
    private var container: ViewGroup? = null
    var viewPager: ViewPager? = null
        private set
    var pagerIndicator: OttoPagerIndicator? = null
        private set
    var viewPagerAdapter: OttoWhatsNewPagerAdapter? = null
        private set
    /**
     * Read only when initViewPager builds an adapter, so changing it later has no effect until the
     * title or items are set again.
     */
    var pagerCloseBtnContentDescription: String? = null
    var pagerSheetBehaviorIndicatorContentDescription: String? = null

    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    /**
     * Extra callbacks that the internal sheet callback forwards to. The list is cleared on
     * dismissal and in onDestroyView, so callers must add theirs again after that.
     */
    private var bottomSheetBehaviorCallBacks: MutableList<BottomSheetBehavior.BottomSheetCallback> =
        mutableListOf()

    private var toolbar: Toolbar? = null

    private var appbarLayout: AppBarLayout? = null
    private var coordinatorLayout: CoordinatorLayout? = null
    private var pagerBackgroundView: View? = null

    private var contentViewGroup: CoordinatorLayout? = null

    /**
     * Remembers which dismiss variant was requested, because the real dismiss happens later in
     * dismissAfterAnimation once the sheet reports hidden.
     */
    private var waitingForDismissAllowingStateLoss = false

    /**
     * Replaces the bottom sheet callback.
     *
     * @param callback The new bottom sheet callback.
     */
    private fun setBottomSheetBehaviorCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        // Removes the old callback before adding the new one and updates the field, so the
        // removals in dismissAfterAnimation and onDestroyView target the callback actually
        // installed.
        bottomSheetBehavior?.also {
            it.removeBottomSheetCallback(bottomSheetBehaviorCallback)
            it.addBottomSheetCallback(callback)
            bottomSheetBehaviorCallback = callback
        } ?: throw IllegalStateException("Attempting to set bottom sheet callback $callback before onViewCreated or after onDestroyView")
    }

    /**
     * Layout resource handed to the base class through this override.
     */
    override fun getMergeLayoutRes() = R.layout.component_whats_new

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contentViewGroup = view.findViewById(R.id.contentViewGroup)
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout)
        // The container must carry a bottom sheet behavior in its layout, since
        // initBottomSheetBehavior obtains it from this view.
        container = view.findViewById<ViewGroup>(R.id.whats_new_container)!!
        backgroundImageView = view.findViewById<ImageView>(R.id.whats_new_background)
            ?: throw IllegalStateException("Required value was null.")
        pagerBackgroundView = view.findViewById<View>(R.id.whats_new_pager_background)!!
        toolbar = view.findViewById<Toolbar>(R.id.whats_new_toolbar)!!
        appbarLayout = view.findViewById<AppBarLayout>(R.id.whats_new_toolbar_container)!!
        viewPager = view.findViewById(R.id.whats_new_view_pager)
        pagerIndicator = view.findViewById(R.id.whats_new_pager_indicator)

        // Default sheet color; large screens switch it to the elevated variant below.
        var backgroundColor =
            ResourcesCompat.getColor(
                resources,
                R.color.backgroundDefault,
                context?.theme
            )

        // On large screens the content gets the fixed modal width and height instead of sizing as
        // a sheet.
        if (isLargeScreen()) {
            contentViewGroup!!.layoutParams.width =
                resources.getDimensionPixelSize(R.dimen.modal_auto_size_width)
            contentViewGroup!!.layoutParams.height =
                resources.getDimensionPixelSize(R.dimen.modal_auto_size_height)
            backgroundColor =
                ResourcesCompat.getColor(
                    resources,
                    R.color.backgroundDefaultElevated,
                    context?.theme
                )
        }

        // The same color goes on the coordinator, the pager background and the app bar so the
        // three areas read as one surface.
        coordinatorLayout!!.setBackgroundColor(backgroundColor)
        pagerBackgroundView?.setBackgroundColor(backgroundColor)
        appbarLayout?.setBackgroundColor(backgroundColor)

        // The behavior is created before anything else uses it; initModal in onStart and every
        // dismiss path fail with an error if it is still null.
        container?.also {
            initBottomSheetBehavior(
                container = it
            )
            initToolbar(
                appBarLayout = appbarLayout,
                toolbar = toolbar
            )
        }
        // Only the key-up of Back is consumed, and only while cancelable; every other key,
        // including the Back key-down, returns false and falls through to the dialog.
        dialog?.apply {
            setOnKeyListener { _, keyCode, event ->
                when {
                    keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isCancelable -> {
                        // The subclass hears about the page being shown before any back-stack pop
                        // or dismissal starts.
                        getCurrentItem()?.also {
                            onBackKeyClicked(it)
                        }
                        clearBackStackBeforeDismiss()
                        true
                    }
                    else -> {
                        false
                    }
                }

            }
        }
    }

    /**
     * The app bar is visible only on large screens. Its navigation click follows the same close
     * path as the in-page close button.
     */
    private fun initToolbar(appBarLayout: AppBarLayout?, toolbar: Toolbar?) {


        appBarLayout?.setVisibilityVisibleOrGone(isLargeScreen())
        toolbar?.apply {
            title = this@OttoWhatsNew.whatsNewTitle
            setNavigationOnClickListener {
                getCurrentItem()?.also {
                    onCloseClicked(it)
                }
                clearBackStackBeforeDismiss()
            }

        }

    }

    /**
     * Does nothing when items are null or empty, and otherwise builds a fresh adapter on each
     * call. The page listener is removed before being added, so repeated calls do not stack
     * duplicate listeners. Throws if the pager or indicator is not bound.
     */
    private fun initViewPager() {
        whatsNewItems?.takeIf { it.isNotEmpty() }?.also { data ->

            requireContext().also { thisContext ->

                val whatsNewItemList: List<OttoWhatsNewItem> = data.toList()

                OttoWhatsNewPagerAdapter(
                    context = thisContext,
                    items = whatsNewItemList,
                    subTitleText = whatsNewTitle,
                    pagerAdapterListener = this@OttoWhatsNew,
                    isLargeScreen = isLargeScreen(),
                    pagerCloseBtnContentDescription = pagerCloseBtnContentDescription,
                    pagerSheetBehaviorIndicatorContentDescription = pagerSheetBehaviorIndicatorContentDescription
                ).also { pagerAdapter ->
                    viewPagerAdapter = pagerAdapter
                    viewPager?.also { viewPager ->
                        viewPager.adapter = pagerAdapter
                        viewPager.removeOnPageChangeListener(pagerIndicatorColorChangeListener)
                        viewPager.addOnPageChangeListener(pagerIndicatorColorChangeListener)
                        // The first page's dot color is set before setupWithViewPager, so the
                        // initial selection shows the color for index 0.
                        getPagerIndicatorSelectedDotColor(0).also {
                            pagerIndicator?.apply {
                                setSelectedDotColor(it)
                                setupWithViewPager(viewPager)
                            } ?: throw IllegalStateException("Required value was null.")
                        }
                        // The page transformer is installed with reverse drawing order.
                        viewPager.setPageTransformer(true, ZoomOutPageTransformer())
                    } ?: throw IllegalStateException("Required value was null.")

                }
            }
        }
    }

    /**
     * On small screens, draws a bitmap of the first child of the first child of the activity's
     * content view into the background image. The slide animation then scales this snapshot. The
     * isAdded and isFinishing checks guard the requireActivity calls, which throw when the
     * fragment is detached.
     */
    private fun initBackgroundImageView(backgroundImageView: ImageView?) {

        if (!isLargeScreen() && isAdded && !requireActivity().isFinishing) {
            (requireActivity().window.decorView.findViewById(android.R.id.content) as ViewGroup).also { frameLayout ->
                ((frameLayout.getChildAt(0) as ViewGroup).getChildAt(0)).also { bottomSheetContainer ->
                    backgroundImageView?.apply {
                        setImageBitmap(getBitmapFromView(view = bottomSheetContainer))
                    }

                }
            }
        }

    }

    /**
     * Reports the pager's current item to onCloseClicked rather than the item passed in, then pops
     * the child back stack or dismisses.
     */
    override fun onCloseBtnClicked(item: OttoWhatsNewItem) {
        getCurrentItem()?.also { item ->
            onCloseClicked(item)
        }
        clearBackStackBeforeDismiss()
    }

    /**
     * Runs each time the fragment starts. The sheet was created hidden, so setting it to expanded
     * here animates it into view.
     */
    override fun onStart() {
        super.onStart()
        initModal()
    }

    /**
     * skipCollapsed makes the sheet move only between expanded and hidden. The
     * enableBottomSheetBehavior call goes through lockBottomSheet's cast, so the container's
     * behavior must be a LockableBottomSheetBehavior.
     */
    private fun initBottomSheetBehavior(container: ViewGroup?) {
        container?.also { bottomSheetContainer ->
            BottomSheetBehavior.from<View>(bottomSheetContainer).also { bottomSheetBehavior ->
                this.bottomSheetBehavior = bottomSheetBehavior
                enableBottomSheetBehavior(enableBottomSheetBehavior = true)
                bottomSheetBehavior.apply {
                    skipCollapsed = true
                    isFitToContents = true
                    isHideable = true
                    state = BottomSheetBehavior.STATE_HIDDEN
                    // The same callback instance is removed later, so it must not be replaced
                    // without going through setBottomSheetBehaviorCallback.
                    addBottomSheetCallback(bottomSheetBehaviorCallback)
                }
            }
        }
    }

    private fun lockBottomSheet(isLocked: Boolean) {
        (bottomSheetBehavior as LockableBottomSheetBehavior<View>).setLocked(isLocked)
    }

    private fun initModal() {

        bottomSheetBehavior?.apply {
            this.state = BottomSheetBehavior.STATE_EXPANDED
        }
            ?: error("initModal was called either before onViewCreated or after onDestroyView")

    }

    /**
     * On large screens tryDismissWithAnimation returns false and the normal dismiss runs at once.
     * Otherwise the sheet hides first and the dismiss completes from the callback.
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
     * Clears external callbacks and removes the internal one first so no further sheet events
     * reach views that are being torn down. It calls the superclass dismiss directly so the
     * overridden dismiss does not start another hide animation.
     */
    private fun dismissAfterAnimation() {
        bottomSheetBehavior?.apply {
            bottomSheetBehaviorCallBacks.clear()
            removeBottomSheetCallback(bottomSheetBehaviorCallback)
            if (waitingForDismissAllowingStateLoss) {
                super.dismissAllowingStateLoss()
            } else {
                super.dismiss()
            }
        }
            ?: error("dismissAfterAnimation was called either before onViewCreated or after onDestroyView")


    }

    /**
     * If the sheet is already hidden, no state change will arrive, so it finishes right away.
     * Otherwise, setting the state to hidden leads the callback to call dismissAfterAnimation.
     */
    private fun dismissWithAnimation(behavior: BottomSheetBehavior<*>) {
        when (behavior.state) {
            BottomSheetBehavior.STATE_HIDDEN -> dismissAfterAnimation()
            else -> behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Records the requested variant even on large screens, where false tells the caller to dismiss
     * normally. Throws if called before onViewCreated or after onDestroyView.
     */
    private fun tryDismissWithAnimation(allowingStateLoss: Boolean): Boolean {

        val bottomSheetBehavior = bottomSheetBehavior
            ?: error("tryDismissWithAnimation was called either before onViewCreated or after onDestroyView")
        waitingForDismissAllowingStateLoss = allowingStateLoss
        return when {
            isLargeScreen() -> false
            else -> {
                dismissWithAnimation(behavior = bottomSheetBehavior)
                true
            }
        }


    }

    /**
     * Large screens have no sheet animation, so closing goes through the dialog's own back
     * handling instead.
     */
    private fun dismissDialog() {
        bottomSheetBehavior?.apply {

                when {
                    !isLargeScreen() -> dismissWithAnimation(behavior = this)
                    else -> dialog?.onBackPressed()
                }

            }
            ?: error("dismissDialog was called either before onViewCreated or after onDestroyView")
    }

    /**
     * When a child fragment has been pushed, closing goes back one level instead of dismissing.
     * For example, with one entry it pops that entry and the dialog stays open.
     */
    private fun clearBackStackBeforeDismiss() {
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
        } else {
            dismissDialog()
        }
    }

    /**
     * The flag is set first so a dismiss finishing after state is saved uses the state-loss
     * variant. Callbacks are detached before the view references are nulled, because onSlide
     * throws when those views are null.
     */
    override fun onDestroyView() {
        waitingForDismissAllowingStateLoss = true

        bottomSheetBehaviorCallBacks.clear()

        bottomSheetBehavior?.removeBottomSheetCallback(bottomSheetBehaviorCallback)
        super.onDestroyView()
        dialog?.setOnKeyListener(null)

        contentViewGroup = null
        coordinatorLayout = null
        appbarLayout = null
        toolbar = null
        backgroundImageView = null
        pagerBackgroundView = null
        container = null
        viewPager = null
        pagerIndicator = null
        viewPagerAdapter = null
        bottomSheetBehavior = null
    }

    /**
     * Computes 0.93 + 0.07 × x, capped at 1. For example, x = 0.5 gives 0.965, and any x of 1 or
     * more gives 1.
     */
    private fun getAdjustScale(slideOffset: Float) =
        min(1f, MAX_SCALE_ALPHA + (1f - MAX_SCALE_ALPHA) * (slideOffset))

    /**
     * Reduces to the input value. For example, 0.25 returns 0.25.
     */
    private fun getAdjustAlpha(slideOffset: Float) =
            1.0f - ((1.0f - slideOffset))


    private var bottomSheetBehaviorCallback: BottomSheetBehavior.BottomSheetCallback = object :
        BottomSheetBehavior.BottomSheetCallback() {

        // slideOffset runs from 1 (expanded) down to -1 (hidden), so the adjusted offset runs from
        // 0 to 2. When expanded, scale is 0.93, background alpha is 0, pager background alpha is
        // 0.07 and the indicator does not move. At adjusted offset 1, scale is 1, alpha is 1 and
        // the indicator rises by 1.5 times its height.
        override fun onSlide(bottomSheet: View, slideOffset: Float) {


            val adjustedSlideOffset = 1.0f - slideOffset
            val adjustedScale: Float = getAdjustScale(adjustedSlideOffset)
            val adjustedAlpha: Float = getAdjustAlpha(adjustedSlideOffset)

            backgroundImageView?.also { backgroundImageView ->
                backgroundImageView.scaleX = adjustedScale
                backgroundImageView.scaleY = adjustedScale
                backgroundImageView.alpha = adjustedAlpha
                pagerBackgroundView?.also {
                    it.alpha = 1.0f - adjustedScale
                } ?: throw IllegalStateException("Required value was null.")
                pagerIndicator?.also {
                    it.translationY =
                        -(it.height * adjustedAlpha) * PARALLAX_RATIO
                } ?: throw IllegalStateException("Required value was null.")
                for (callback in bottomSheetBehaviorCallBacks) {
                    callback.onSlide(bottomSheet, slideOffset)
                }

                // The snapshot is refreshed only when the sheet reaches exactly fully expanded.
                if (slideOffset == 1f) {
                    initBackgroundImageView(backgroundImageView)
                }
            } ?: throw IllegalStateException("Required value was null.")
        }

        // External callbacks see the new state before the dismissal it may trigger. The isAdded
        // check keeps a fragment that is already removed from being dismissed again.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            for (callback in bottomSheetBehaviorCallBacks) {
                callback.onStateChanged(bottomSheet, newState)
            }
            if (newState == BottomSheetBehavior.STATE_HIDDEN && isAdded) {
                dismissAfterAnimation()
            }
        }
    }

    /**
     * Adds a callback to be notified of bottom sheet events.
     *
     * @param callback The [BottomSheetBehavior.BottomSheetCallback] to notify.
     * @see [BottomSheetBehavior.addBottomSheetCallback]
     */
    fun addBottomSheetBehaviorCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        // Skips a callback that is already registered, so each one is notified once per event.
        if (!bottomSheetBehaviorCallBacks.contains(callback)) {
            bottomSheetBehaviorCallBacks.add(callback)
        }
    }

    /**
     * Removes a callback to be notified of bottom sheet events.
     *
     * @param callback The [BottomSheetBehavior.BottomSheetCallback] to notify.
     * @see [BottomSheetBehavior.removeBottomSheetCallback]
     */
    fun removeBottomSheetBehaviorCallback(callback: BottomSheetBehavior.BottomSheetCallback) {
        bottomSheetBehaviorCallBacks.remove(callback)
    }

    /**
     * Sets whether this bottom sheet can be swiped by the user. On large screens it always stays locked.
     *
     * @param enableBottomSheetBehavior True to let the user swipe the sheet.
     */
    fun enableBottomSheetBehavior(enableBottomSheetBehavior: Boolean) {
        // The sheet is locked when swiping is disabled, and always on large screens.
        lockBottomSheet(!enableBottomSheetBehavior || isLargeScreen())
    }

    /**
     * Large screens use a fade window animation. Small screens slide in with no exit animation,
     * because the sheet animates itself out before the dialog is dismissed.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        when {
            isLargeScreen() -> {
                dialog?.window?.attributes?.apply {
                    windowAnimations =
                        R.style.DialogComponent_Otto_Fade_Animation


                }

            }
            else -> {
                this.dialog?.window?.attributes?.apply {
                    windowAnimations =
                        R.style.DialogComponent_Otto_Slide_Bottom_Animation_No_Anim_Exit
                }
            }
        }
    }

    /**
     * Resolves the selected-dot color resource that OttoWhatsNewStyles.findByIndex returns for the
     * page index.
     */
    @ColorInt
    private fun getPagerIndicatorSelectedDotColor(index: Int) = ResourcesCompat.getColor(
        resources, OttoWhatsNewStyles.findByIndex(index).dotColor, context?.theme
    )

    /**
     * Returns null when there are no items, and throws if the pager is not bound. The pager index
     * selects from the same list the adapter was built from.
     */
    private fun getCurrentItem(): OttoWhatsNewItem? {

        return whatsNewItems?.takeIf { it.isNotEmpty() }?.let { data ->
            data[viewPager?.currentItem ?: throw IllegalStateException("Required value was null.")]

        }
    }

    /**
     * Called from the page listener whenever a page becomes selected.
     */
    abstract fun onItemDisplayed(item: OttoWhatsNewItem)

    abstract fun onBackKeyClicked(item: OttoWhatsNewItem)

    abstract fun onCloseClicked(item: OttoWhatsNewItem)

    /**
     * Lazy, so one listener instance exists and initViewPager can remove and re-add it on every
     * rebuild.
     */
    private val pagerIndicatorColorChangeListener by lazy {
        object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {

            }

            /**
             * Reports the newly current item, then recolors the indicator's selected dot for that
             * position; throws if the indicator is not bound.
             */
            override fun onPageSelected(position: Int) {
                getCurrentItem()?.also {
                    onItemDisplayed(item = it)
                }
                getPagerIndicatorSelectedDotColor(position).also { selectedDotColor ->
                    pagerIndicator?.also {
                        it.resetSelectedDotColor(
                            index = position, selectedDotColor = selectedDotColor
                        )
                    } ?: throw IllegalStateException("attempted to update onPageSelected before onViewCreated or after onDestroyView")
                }
            }


            override fun onPageScrollStateChanged(state: Int) {


            }

        }
    }
}
