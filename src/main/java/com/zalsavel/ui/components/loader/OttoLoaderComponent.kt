/*
 * A vertical, centered loading indicator that shows an animated vector spinner above an optional
 * text label. Construction reads styled XML attributes into fields, inflates the layout and then
 * passes those fields through the public setters, so XML and code configure the view the same way.
 * The current spinner drawable is shared state: setSpinnerSize replaces it, and window attach and
 * detach re-register the looping callback and start or stop it. The spinner is only started when
 * the system animator duration scale is nonzero.
 */
package com.zalsavel.ui.components.loader

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoLoaderComponent @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayoutCompat(context, attributeSet, defStyleAttr) {

    // Restarts the spinner whenever it finishes so that it keeps looping
    private val spinnerAnimationCallback: Animatable2Compat.AnimationCallback =
        object : Animatable2Compat.AnimationCallback() {
            override fun onAnimationEnd(drawable: Drawable) {
                super.onAnimationEnd(drawable)
                spinnerAVD?.start()
            }
        }
    private var descriptionText: String? = null
    private var spinnerSize: LoaderSpinnerSizes = LoaderSpinnerSizes.SIZE_SMALL
    private var spinnerAVD: AnimatedVectorDrawableCompat? = null
    private var spinnerContentDescription: String? = null
    private var descriptionContentDescription: String? = null

    /**
     * The view is looked up on every access rather than cached, so it only resolves after
     * inflateView has added the layout.
     */
    val spinnerView: ImageView
        get() = findViewById(R.id.loader_spinner_imageview)
    val descriptionView: TextView
        get() = findViewById(R.id.loader_description_textview)

    /**
     * The order matters: fields must be read from attributes before initUI applies them, and the
     * layout must be inflated before the setters reach the child views.
     */
    init {
        initAttributes(attributeSet)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attributeSet: AttributeSet?) {
        val typedArray: TypedArray =
            context.obtainStyledAttributes(attributeSet, R.styleable.OttoLoaderComponent)
        this.run {
            try {
                descriptionText =
                    typedArray.getString(R.styleable.OttoLoaderComponent_loader_descriptionText)
                // When the attribute is absent, the value of SIZE_SMALL is passed to findByValue.
                spinnerSize = LoaderSpinnerSizes.findByValue(
                    typedArray.getInt(
                        R.styleable.OttoLoaderComponent_loader_spinnerSize,
                        LoaderSpinnerSizes.SIZE_SMALL.value
                    )
                )
                descriptionContentDescription =
                    typedArray.getString(R.styleable.OttoLoaderComponent_loader_descriptionContentDescription)
                spinnerContentDescription =
                    typedArray.getString(R.styleable.OttoLoaderComponent_loader_spinnerContentDescription)
            } finally {
                // Recycling in finally returns the TypedArray even if one of the reads throws.
                typedArray.recycle()
            }
        }
    }

    private fun inflateView(context: Context) {
        inflate(context, R.layout.component_loader, this)
        orientation = VERTICAL
        gravity = Gravity.CENTER
    }

    private fun initUI() {
        setDescriptionText(descriptionText)
        setSpinnerSize(spinnerSize)
        setSpinnerContentDescription(spinnerContentDescription)
        setDescriptionContentDescription(descriptionContentDescription)
    }

    fun setDescriptionText(text: String?) {
        descriptionView.text = text
        // Null or empty text hides the label as gone, so it takes no space; for example, passing
        // "" leaves only the spinner.
        descriptionView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    fun setSpinnerSize(spinnerSizes: LoaderSpinnerSizes) {
        // Every call creates a new drawable. Small uses its own drawable, while medium and large
        // share anim_spinner and differ only in container pixel size.
        val spinnerSizeDimension = when (spinnerSizes) {
            LoaderSpinnerSizes.SIZE_SMALL -> {
                spinnerAVD =
                    AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner_small)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_small)
            }

            LoaderSpinnerSizes.SIZE_MEDIUM -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_medium)
            }

            LoaderSpinnerSizes.SIZE_LARGE -> {
                spinnerAVD = AnimatedVectorDrawableCompat.create(context, R.drawable.anim_spinner)
                resources.getDimensionPixelSize(R.dimen.loader_spinner_container_size_large)
            }
        }
        spinnerView.setImageDrawable(spinnerAVD)
        // With a zero animator scale the drawable is still shown but never started, so no callback
        // is registered and it stays static.
        if (areAnimationsEnabled()) {
            spinnerAVD?.run {
                registerAnimationCallback(spinnerAnimationCallback)
                start()
            }
        }
        // The existing layout params are changed in place, and this alone does not trigger a new
        // measure pass, hence the requestLayout call after it.
        spinnerView.layoutParams.run { width = spinnerSizeDimension }
        spinnerView.layoutParams.run { height = spinnerSizeDimension }
        spinnerView.requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (areAnimationsEnabled()) {
            spinnerAVD?.run {
                // Unregistering first keeps the callback from being added twice when
                // setSpinnerSize already registered it before attach. The isRunning check avoids
                // restarting an animation that is already running.
                unregisterAnimationCallback(spinnerAnimationCallback)
                registerAnimationCallback(spinnerAnimationCallback)
                if (!isRunning) start()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The callback is dropped before stop, so an end event raised by stopping cannot start the
        // spinner again while it is detached.
        spinnerAVD?.run {
            unregisterAnimationCallback(spinnerAnimationCallback)
            stop()
        }
    }

    fun setSpinnerContentDescription(contentDescription: String?) {
        spinnerView.contentDescription = contentDescription
    }

    fun setDescriptionContentDescription(contentDescription: String?) {
        descriptionView.contentDescription = contentDescription
    }

    // Animations count as disabled when the system animator duration scale is zero
    private fun areAnimationsEnabled(): Boolean {
        val animationDuration = Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1.0f
        )
        // The value is compared exactly to zero, and a missing setting defaults to 1.0f, which
        // counts as enabled.
        return animationDuration != 0.0f
    }
}
