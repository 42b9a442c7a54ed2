/*
 * Compound view that shows an animated stamp image followed by an optional title and message,
 * configured from XML attributes or setters. Construction reads the attributes into fields,
 * inflates component_stamp into this layout and then applies those fields. show() plays a delay
 * animation on the image and then starts the vector drawable. When the drawable ends, the title
 * eases up if it has text, the message is revealed if it has text, and componentAnimationListeners
 * is told the sequence finished.
 */
package com.zalsavel.ui.components

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Space
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.components.callbacks.ComponentAnimationListeners
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class StampComponent @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Null if create returns null; then the image has no drawable and the start and callback calls
     * are skipped.
     */
    private var stampAnimatedVectorDrawable: AnimatedVectorDrawableCompat? = null

    /**
     * Both animations are loaded once and reused; each run of show or showTitleAnim replaces the
     * previous listener on them.
     */
    private val delayAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.anim_delay)
    private val textViewAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.anim_text_ease_up)
    private var titleText: String? = null
    private var messageText: String? = null

    private var groupContentDescription: String? = null
    private var imageContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var messageContentDescription: String? = null
    var componentAnimationListeners: ComponentAnimationListeners? = null

    /**
     * Each access repeats findViewById; before inflateView runs the lookup finds nothing and the
     * non-null return type makes the access throw.
     */
    val stampImageView: AppCompatImageView
        get() = findViewById(R.id.stamp_imageView)
    val stampTitleTextView: AppCompatTextView
        get() = findViewById(R.id.stamp_title_textView)
    val stampMessageView: AppCompatTextView
        get() = findViewById(R.id.stamp_message_textView)
    val stampGroupView: ConstraintLayout
        get() = findViewById(R.id.stamp_groupView)

    private val stampExtraSpace: Space
        get() = findViewById(R.id.extra_space)

    init {
        // Order matters: attributes are stored first, and the layout must exist before initUI
        // touches any view getter.
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        context.obtainStyledAttributes(attrs, R.styleable.StampComponent).apply {
            try {

                titleText = getString(R.styleable.StampComponent_sc_titleText)
                messageText = getString(R.styleable.StampComponent_sc_messageText)
                groupContentDescription = getString(R.styleable.StampComponent_sc_groupContentDescription)
                imageContentDescription = getString(R.styleable.StampComponent_sc_imageViewContentDescription)
                titleContentDescription = getString(R.styleable.StampComponent_sc_titleTextContentDescription)
                messageContentDescription = getString(R.styleable.StampComponent_sc_messageTextContentDescription)

            } finally {
                // recycle in finally returns the TypedArray even if reading throws; absent
                // attributes leave the fields null.
                recycle()
            }
        }
    }

    private fun inflateView(context: Context) {
        View.inflate(context, R.layout.component_stamp, this)
    }

    private fun initUI() {
        initUiWithScreenDensity()
        initStampAnimatedVectorDrawable()
        setTitleText(titleText)
        setMessageText(messageText)
        setGroupContentDescription(groupContentDescription)
        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setMessageContentDescription(messageContentDescription)
    }

    // Low-density screens get the smaller stamp and no extra bottom space
    private fun initUiWithScreenDensity() {
        // when compares exact densityDpi values, so only 120, 160 and 240 take the first branch;
        // 280, 320 or 480 dpi fall to else and get the larger drawable plus a grid_9x bottom
        // margin.
        when (resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_MEDIUM,
            DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_LOW -> {
                stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp_smaller)
                setStampExtraSpaceBottomMargin(0)
            }
            else -> {
                stampAnimatedVectorDrawable = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_stamp)
                setStampExtraSpaceBottomMargin(resources.getDimensionPixelSize(R.dimen.grid_9x))
            }
        }
    }

    private fun setStampExtraSpaceBottomMargin(bottomMargin: Int) {
        (stampExtraSpace.layoutParams as MarginLayoutParams).apply {
            // Only the bottom margin changes; reassigning layoutParams makes the Space pick up the
            // new value.
            setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
            stampExtraSpace.layoutParams = this
        }
    }

    private fun initStampAnimatedVectorDrawable() {
        stampImageView.setImageDrawable(stampAnimatedVectorDrawable)
        // Registered once per instance, so the callback fires at the end of every run of the
        // drawable.
        stampAnimatedVectorDrawable?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable?) {
                super.onAnimationEnd(drawable)
                callWhenAnimatedVectorDrawableAnimationEnded()
            }
        })
    }

    /**
     * Checks the title view's current text, not the titleText field, so a later setTitleText
     * decides the branch; with no title the message visibility is left unchanged and listeners are
     * notified at once.
     */
    fun callWhenAnimatedVectorDrawableAnimationEnded() {
        if (!stampTitleTextView.text.isNullOrEmpty()) {
            showTitleAnim()
        } else
            componentAnimationListeners?.onAnimationEnd()

    }

    fun setTitleText(title: String?) {
        stampTitleTextView.text = title
    }

    fun setMessageText(message: String?) {
        stampMessageView.text = message
    }

    fun show() {
        // The vector drawable starts only after the delay animation on the image finishes.
        delayAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                stampAnimatedVectorDrawable?.start()
            }

            override fun onAnimationStart(animation: Animation?) {}
        })
        stampImageView.startAnimation(delayAnimation)
    }

    /**
     * Function accessors returning the same views as the stampTitleTextView and stampMessageView
     * properties.
     */
    fun getTitleTextView(): AppCompatTextView {
        return stampTitleTextView
    }

    fun getMessageTextView(): AppCompatTextView {
        return stampMessageView
    }

    /**
     * Message visibility is decided only when the title animation ends; empty message text passes
     * false to setVisibilityVisibleOrGone, then the listeners are notified.
     */
    private fun showTitleAnim() {
        textViewAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                stampMessageView.setVisibilityVisibleOrGone(!stampMessageView.text.isNullOrEmpty())
                componentAnimationListeners?.onAnimationEnd()
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        stampTitleTextView.startAnimation(textViewAnimation)
        stampTitleTextView.setVisibilityVisibleOrGone(true)

    }

    /**
     * These setters are also fed from the XML attributes in initUI; a null argument clears the
     * accessibility text of that view.
     */
    fun setGroupContentDescription(contentDescription: String?) {
        stampGroupView.contentDescription = contentDescription
    }

    fun setImageContentDescription(contentDescription: String?) {
        stampImageView.contentDescription = contentDescription
    }

    fun setTitleContentDescription(contentDescription: String?) {
        stampTitleTextView.contentDescription = contentDescription
    }

    fun setMessageContentDescription(contentDescription: String?) {
        stampMessageView.contentDescription = contentDescription
    }
}
