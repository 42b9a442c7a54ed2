/*
 * Shows a screen that teaches connecting a card reader by USB cable, playing an animation in which
 * the reader grows, a cable slides in, then a progress indicator and a tick appear. The animation
 * is a coroutine in viewScope, recreated in onViewCreated and cancelled in onDestroyView, so its
 * finally block stops the drawable and the animator set once the view is destroyed. The help
 * button and info text are configured once per view creation.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator

import androidx.appcompat.widget.Toolbar
import androidx.core.view.OneShotPreDrawListener
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.extensions.safeResume
import com.torlatro.sdk.feature.cardreader.ui.InternalDependencyHolder
import com.torlatro.sdk.feature.cardreader.ui.R

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

class ConnectWithUsbInstructionsFragment : Fragment() {

    companion object {

        /**
         * Takes no arguments, so the screen needs no state passed in.
         */
        fun newInstance(): Fragment = ConnectWithUsbInstructionsFragment()
    }

    private val log = Log.get("ConnectWithUsbInstructionsFragment")

    /**
     * Placeholder scope; onViewCreated replaces it for each new view.
     */
    private var viewScope: CoroutineScope = CoroutineScope(Dispatchers.Main) + Job()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.pairing_fragment_connect_with_usb, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh scope is needed because onDestroyView cancels the previous one, and a cancelled
        // scope cannot launch new coroutines.
        viewScope = CoroutineScope(Dispatchers.Main) + Job()
        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        toolbar.title = getString(R.string.wired_connection)

        val views = ViewsContainer(
            view.findViewById(R.id.animationContainerConstraintLayout),
            view.findViewById(R.id.readerImageView),
            view.findViewById(R.id.usbCableImageView),
            view.findViewById(R.id.approvedAnimImageView),
            view.findViewById(R.id.pairingProgressIndicator),
            view.findViewById(R.id.pairingStatusTextView),
            view.findViewById(R.id.infoMessageComponent),
            view.findViewById(R.id.needMoreHelpButton)
        )

        // setupAnimation reads measured widths, so it waits until layout is done; the listener
        // runs once before the first draw, then removes itself.
        OneShotPreDrawListener.add(view) { setupAnimation(views) }
        setupNeedMoreHelpButton(views)
        setupInfo(views)
    }

    override fun onDestroyView() {
        viewScope.cancel()
        super.onDestroyView()
    }

    /**
     * UNDISPATCHED runs the setup synchronously inside the pre-draw callback, so viewsReset
     * applies before the first frame is drawn instead of after a dispatch.
     */
    internal fun setupAnimation(views: ViewsContainer): Job = viewScope.launch(start = CoroutineStart.UNDISPATCHED) {
        val approvedAnim = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.payment_reader_tick_animated_v3
        )!!
        val baseScale = 1f
        val readerScale = 1.6f
        val readerToCableSpace = dpToPx(requireContext(), 17f)
        // Example: a 100px reader scales to 160px; in a 400px container that leaves 240px free, a
        // 120px margin on each side.
        val readerScaledWidth = views.readerImageView.width * readerScale
        val freeSpace = views.animationContainerConstraintLayout.width - readerScaledWidth
        val cableSideMargin = freeSpace / 2

        val startX = -views.usbCableImageView.width.toFloat()
        // Continuing the example with an 80px cable and 2x density, startX is -80, the 17dp gap is
        // 34px, and cableEndX is 120 - 80 + 34 = 74, so the cable's right edge stops at 154px.
        val cableEndX = cableSideMargin + startX + readerToCableSpace

        val readerScaleXAnim = ObjectAnimator.ofFloat(
            views.readerImageView,
            "scaleX",
            baseScale,
            readerScale
        )
        val readerScaleYAnim = ObjectAnimator.ofFloat(
            views.readerImageView,
            "scaleY",
            baseScale,
            readerScale
        )

        val cableTranslateAnim =
            ObjectAnimator.ofFloat(views.usbCableImageView, "x", startX, cableEndX)
                .apply { interpolator = DecelerateInterpolator() }

        val currentAnimatorSet = AnimatorSet()
            .apply {
                playTogether(readerScaleXAnim, readerScaleYAnim)
                // Setting duration on an AnimatorSet applies it to every child, so both scale
                // animations last 1000ms.
                duration = 1000
            }

        val animatorSet = AnimatorSet()
            .apply {
                // The outer set's 1000ms duration also overrides the child durations, so the whole
                // sequence is 500ms of delay, 1000ms of scaling and 1000ms of cable movement.
                startDelay = 500
                playSequentially(
                    currentAnimatorSet,
                    cableTranslateAnim
                )
                duration = 1000
            }

        // Puts every view back into its pre-animation state, hiding the tick, the progress
        // indicator and the status text.
        fun viewsReset() {
            approvedAnim.stop()
            views.approvedAnimImageView.visibility = View.GONE
            views.pairingProgressIndicator.visibility = View.GONE
            views.pairingStatusTextView.visibility = View.GONE

            views.usbCableImageView.x = startX
            views.readerImageView.also {
                it.scaleX = baseScale
                it.scaleY = baseScale
                // With the pivot at the top centre, scaling keeps the reader's top edge fixed and
                // grows it evenly to both sides, which the centred margin maths above relies on.
                it.pivotX = views.readerImageView.width * 0.5f
                it.pivotY = 0f
            }
        }

        // The drawable must be attached to the view before viewsReset stops it and the animation
        // later starts it.
        views.approvedAnimImageView.setImageDrawable(approvedAnim)
        viewsReset()

        animatorSet.start()
        // The finally block also runs if the coroutine is cancelled during a delay, so the
        // drawable and animators are not left running after the view is gone.
        try {
            animatorSet.waitUntilEnd()
            playReaderPairedAnim(views, approvedAnim)
        } finally {
            approvedAnim.stop()
            animatorSet.cancel()
        }
    }

    /**
     * Runs only after the cable has arrived: it shows 1200ms of pairing progress, then the tick
     * for 2000ms, after which the launched job completes.
     */
    private suspend fun playReaderPairedAnim(
        views: ViewsContainer,
        approvedAnim: AnimatedVectorDrawableCompat,
    ) {
        // Show progress indicator
        views.pairingProgressIndicator.visibility = View.VISIBLE
        views.pairingStatusTextView.visibility = View.VISIBLE
        views.pairingStatusTextView.setText(R.string.pairing_reader)
        delay(1200)
        // Start the approved animation
        approvedAnim.start()
        views.pairingProgressIndicator.visibility = View.GONE
        views.approvedAnimImageView.visibility = View.VISIBLE
        views.pairingStatusTextView.setText(R.string.reader_paired)
        delay(2000)
    }

    private fun setupNeedMoreHelpButton(views: ViewsContainer) {
        // The help link comes from the account-locale translations rather than from the Android
        // resources directly.
        val url = InternalDependencyHolder.instance.translations.translate(
            Translations.LocaleSource.Account,
            R.string.url_wired_help_page
        )
        // A blank translation means there is no help page, so the button is hidden rather than
        // opening an empty URI.
        if (url.isBlank()) {
            views.needMoreHelpButton.visibility = View.GONE
            return
        }
        views.needMoreHelpButton.visibility = View.VISIBLE
        views.needMoreHelpButton.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                log.e("Error, no activity found to handle $url", e)
            }
        }
    }

    private fun setupInfo(views: ViewsContainer) {
        // This setLineHeight call is guarded to API 28 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            views.infoMessageComponent.messageDescriptionView.setLineHeight(
                requireContext().spToPx(20f)
            )
        }
    }

    /**
     * Converts sp to pixels using the display metrics, so the font scale applies, and truncates
     * the result to an int.
     */
    private fun Context.spToPx(points: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, points, resources.displayMetrics).toInt()

    private fun dpToPx(context: Context, dp: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        context.resources.displayMetrics
    )

    /**
     * Suspends until the set reports onAnimationEnd; the anonymous listener registers itself on
     * the set in its init block.
     */
    private suspend fun AnimatorSet.waitUntilEnd() = suspendCoroutine<Unit> { coroutine ->
        object : Animator.AnimatorListener {

            init {
                addListener(this)
            }

            override fun onAnimationEnd(animation: Animator) {
                coroutine.safeResume(Unit)
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        }
    }
}
