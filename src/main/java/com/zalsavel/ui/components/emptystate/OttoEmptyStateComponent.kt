/*
 * Builds an empty-state panel from an image, a title, a subtitle and a call-to-action button, all
 * inflated into this ConstraintLayout. The constructor reads XML attributes into private fields,
 * inflates the layout, and then initUI pushes those fields through the same public setters that
 * callers use later, so XML and code configuration behave alike. The image comes either from an
 * enumerated illustration or from a drawable resource with an optional tint, and each text view is
 * hidden when its text is null or empty. Button clicks go to whatever callbacks object is
 * registered at click time, and showImageAnim starts the current drawable if it is animatable.
 */
package com.zalsavel.ui.components.emptystate

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat

import com.zalsavel.ui.components.button.OttoButton
import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.illustration.OttoIllustrationImages
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoEmptyStateComponent @JvmOverloads constructor (
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * A value of 0 means no drawable was given; setImageDrawable(Int?) skips 0.
     */
    private var imageDrawableResId: Int = 0
    private var illustrationImage: OttoIllustrationImages? = null
    private var illustrationStyles: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT
    private var imageSize: EmptyStateImageSizes = EmptyStateImageSizes.SIZE_DEFAULT
    /**
     * A value of 0 is treated as unset, and setImageDrawableTint never applies it.
     */
    private var imageDrawableTintResColor: Int = 0
    private var titleText: String? = null
    private var subTitleText: String? = null
    private var ctaText: String? = null
    private var emptyStateComponentCallbacks: EmptyStateComponentCallbacks? = null
    /**
     * This holds the current drawable only when it implements Animatable; it is cleared when an
     * illustration replaces the image.
     */
    private var imageAnimatedVectorDrawable: Animatable? = null

    private var imageContentDescription: String? = null
    private var titleContentDescription: String? = null
    private var subTitleContentDescription: String? = null
    private var ctaContentDescription: String? = null
    private var esGroupContentDescription: String? = null

    /**
     * The order is required: attributes fill the fields, inflation creates the child views, and
     * initUI needs both.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    /**
     * Each getter calls findViewById on every access, so these views resolve only after
     * inflateView has run.
     */
    val imageView: OttoIllustration
        get() = findViewById(R.id.empty_state_imageView)

    val titleView: TextView
        get() = findViewById(R.id.empty_state_title_textView)

    val subTitleView: TextView
        get() = findViewById(R.id.empty_state_subtitle_textView)

    val ctaView: OttoButton
        get() = findViewById(R.id.empty_state_cta)

    private fun initAttributes(attrs: AttributeSet?) {
        // The TypedArray is recycled in finally, so it is released even if a read throws.
        context.obtainStyledAttributes(attrs, R.styleable.OttoEmptyStateComponent).apply {
            try {
                imageDrawableResId = getResourceId(R.styleable.OttoEmptyStateComponent_srcCompat, 0)
                // -1 is passed when the attribute is absent; only a null result from findByValue
                // makes initUI fall back to the drawable resource.
                illustrationImage = OttoIllustrationImages.findByValue(
                        getInt(R.styleable.OttoEmptyStateComponent_i_image, -1))
                illustrationStyles = OttoIllustrationStyles.findByValue(getInt(
                        R.styleable.OttoEmptyStateComponent_i_styles, OttoIllustrationStyles.DEFAULT.value))
                imageSize = EmptyStateImageSizes.findByValue(getInt(
                        R.styleable.OttoEmptyStateComponent_es_imgSize, EmptyStateImageSizes.SIZE_DEFAULT.value))
                imageDrawableTintResColor = getColor(R.styleable.OttoEmptyStateComponent_es_imgTint, 0)
                titleText = getString(R.styleable.OttoEmptyStateComponent_es_titleText)
                subTitleText = getString(R.styleable.OttoEmptyStateComponent_es_subtitleText)
                ctaText = getString(R.styleable.OttoEmptyStateComponent_es_ctaText)

                imageContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_imageContentDescription)
                titleContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_titleContentDescription)
                subTitleContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_subtitleContentDescription)
                ctaContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_ctaContentDescription)
                esGroupContentDescription = getString(R.styleable.OttoEmptyStateComponent_es_groupContentDescription)
            } finally {
                recycle()
            }
        }
    }

    private fun inflateView(context: Context) {
        // Passing this as the root attaches the layout's views directly to this component.
        inflate(context, R.layout.component_empty_state, this)
    }

    private fun initUI() {
        // An illustration takes precedence, so the drawable resource and tint attributes are
        // applied only when no illustration was resolved.
        illustrationImage?.let {
            setIllustrationImage(it, illustrationStyles)
        } ?: run {
            setImageDrawable(imageDrawableResId)
            setImageDrawableTint(imageDrawableTintResColor)
        }
        // The size is applied whichever image source was used.
        setImageDrawableSize(imageSize)
        setTitleText(titleText)
        setSubTitleText(subTitleText)
        setCTAText(ctaText)
        adjustViewVerticalOffset()

        setImageContentDescription(imageContentDescription)
        setTitleContentDescription(titleContentDescription)
        setSubTitleContentDescription(subTitleContentDescription)
        setCTAContentDescription(ctaContentDescription)
        setCTATouchTarget()
        setGroupContentDescription(esGroupContentDescription)
    }

    private fun setCTATouchTarget() {
        ctaView.setAccessibleTouchTarget()
    }

    fun setIllustrationImage(illustrationImage: OttoIllustrationImages, illustrationStyles: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT) {
        imageAnimatedVectorDrawable = null
        imageView.setImageAndStyle(illustrationImage, illustrationStyles)
        imageView.setVisibilityVisibleOrGone(true)
    }

    fun setImageDrawable(drawableResId: Int?) {
        // A null or 0 id does nothing, so any previous image stays visible; otherwise the call
        // goes to the Drawable overload.
        drawableResId?.takeIf { drawableResId != 0 }?.let {
            setImageDrawable(AppCompatResources.getDrawable(context, it))
        }
    }

    fun setImageDrawable(drawable: Drawable?) {
        drawable?.let {
            // The safe cast yields null for drawables that cannot animate, which makes
            // showImageAnim a no-op.
            imageAnimatedVectorDrawable = it as? Animatable

            imageView.setImageDrawable(it)
            imageView.setVisibilityVisibleOrGone(true)
        } ?: imageView.setVisibilityVisibleOrGone(false)
    }

    fun setImageDrawableTint(tintColor: Int?) {
        // A null or 0 color leaves any existing tint unchanged.
        tintColor?.takeIf { it != 0 }?.let {
            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(it))
        }
    }


    fun setImageDrawableSize(imageSize: EmptyStateImageSizes) {
        // SIZE_DEFAULT sets both width and height to WRAP_CONTENT; the other sizes read pixel
        // dimensions, so the image is always square.
        val size = when (imageSize) {
            EmptyStateImageSizes.SIZE_DEFAULT -> ViewGroup.LayoutParams.WRAP_CONTENT
            EmptyStateImageSizes.SIZE_SMALL -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_small)
            EmptyStateImageSizes.SIZE_MEDIUM -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_medium)
            EmptyStateImageSizes.SIZE_LARGE -> resources.getDimensionPixelSize(R.dimen.empty_state_image_size_large)
        }

        // This changes the existing layout params in place, which does not trigger a new layout by
        // itself, hence the requestLayout call.
        with(imageView.layoutParams) {
            width = size
            height = size
        }

        imageView.requestLayout()
    }

    fun setTitleText(text: String?) {
        titleView.text = text
        // An empty string hides the view just as null does.
        titleView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    fun setSubTitleText(text: String?) {
        subTitleView.text = text
        subTitleView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    fun setCTAText(text: String?) {
        ctaView.text = text
        ctaView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
        // The listener reads the callbacks field when clicked, so callbacks registered after this
        // call still receive clicks, and clicks are dropped while none are set.
        ctaView.setOnClickListener { view ->
            emptyStateComponentCallbacks?.onCTAClicked(view)
        }
    }

    /*
     * After the first layout pass, adds bottom padding of 1.5% of the grandparent's height
     * to shift the content's vertical center.
     * */
    private fun adjustViewVerticalOffset() {
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener is removed first so it runs once; setting padding would otherwise
                // cause another layout pass and call it again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                // When there is no grandparent, or it is not a View, the height is 0 and the
                // padding becomes 0.
                val parentHeight = (parent?.parent as? View)?.height ?: 0
                // For example, a grandparent height of 2000 px gives 2000 × 0.03 / 2 = 30 px;
                // toInt truncates any fraction.
                val offsetPx = (parentHeight.toDouble() * 0.03) / 2
                // Start, top and end padding are overwritten with 0, not preserved.
                setPaddingRelative(0, 0, 0, offsetPx.toInt())
            }
        })
    }

    fun showImageAnim() {
        // This does nothing when the current image is not animatable or an illustration is shown.
        imageAnimatedVectorDrawable?.start()
    }

    fun setEmptyStateComponentCallbacks(callbacks: EmptyStateComponentCallbacks) {
        // A single holder, so a new registration replaces the previous callbacks.
        this.emptyStateComponentCallbacks = callbacks
    }

    fun setImageContentDescription(contentDescription: String?) {
        imageView.contentDescription = contentDescription
    }

    fun setTitleContentDescription(contentDescription: String?) {
        titleView.contentDescription = contentDescription
    }

    fun setSubTitleContentDescription(contentDescription: String?) {
        subTitleView.contentDescription = contentDescription
    }

    fun setCTAContentDescription(contentDescription: String?) {
        ctaView.contentDescription = contentDescription
    }

    fun setGroupContentDescription(contentDescription: String?) {
        // This sets the description on the whole component, separate from the per-child
        // descriptions.
        this.contentDescription = contentDescription
    }
}
