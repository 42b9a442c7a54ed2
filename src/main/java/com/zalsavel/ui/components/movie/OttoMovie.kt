/*
 * Hosts at most one looping Lottie animation and recolours its fill, outline and shadow layers
 * from an illustration style's attributes. Construction reads the XML attributes, then calls
 * setMovieAnimation. That method discards any previous child, builds a fresh LottieAnimationView,
 * applies colours and starts playback. The remaining public methods act on the current view and do
 * nothing when no animation is set.
 */
package com.zalsavel.ui.components.movie

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.zalsavel.ui.components.illustration.OttoIllustrationStyles
import com.zalsavel.ui.components.illustration.OttoIllustrationStylesAttr
import com.torlatro.internallibgenerator.R

class OttoMovie @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Null while no animation is set, so every playback method uses safe calls.
     */
    private var lottieAnimationView: LottieAnimationView? = null
    /**
     * Assigned in initAttributes, which init runs before initUI reads it.
     */
    private lateinit var componentAttributes: OttoMovieAttr
    private var componentAnim: OttoMovieAnimations? = null
    /**
     * Kept so resumeMovieAnimation can reapply the same colours.
     */
    private var componentStyle: OttoIllustrationStyles = OttoIllustrationStyles.DEFAULT

    init {
        initAttributes(attrs)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // OttoMovieAttr recycles this TypedArray inside its constructor.
        context.obtainStyledAttributes(attrs, R.styleable.OttoMovie).apply {
            componentAttributes = OttoMovieAttr(this)
        }
    }

    private fun initUI() {
        setMovieAnimation(componentAttributes.anim, componentAttributes.style)
    }

    fun setMovieAnimation(
        animation: OttoMovieAnimations?,
        style: OttoIllustrationStyles
    ) {
        componentAnim = animation
        this.componentStyle = style
        // Clears the previous animation view. A null animation leaves the layout empty with
        // componentAnim null.
        removeAllViews()
        lottieAnimationView = null
        animation?.let { movieAnimation ->
            lottieAnimationView = LottieAnimationView(context).apply {
                repeatCount = LottieDrawable.INFINITE
                repeatMode = LottieDrawable.RESTART
                cancelAnimation()
                setAnimation(movieAnimation.rawRes)
                // Stops Lottie from caching the parsed composition, so each call loads the raw
                // resource again.
                setCacheComposition(false)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            addView(lottieAnimationView, 0)
            // Sets MATCH_PARENT in both directions so FIT_CENTER scales the animation to the
            // layout's full size.
            lottieAnimationView?.layoutParams =
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Colours are attached before playback starts, so the first frame is already styled.
            setMovieAnimationStyle(style)
            startMovieAnimation()
        }
    }

    fun startMovieAnimation() {
        lottieAnimationView?.playAnimation()
    }

    fun isMovieAnimating(): Boolean {
        return lottieAnimationView?.isAnimating ?: false
    }

    fun resumeMovieAnimation() {
        // Reapplies the stored style before resuming, adding the value callbacks again for every
        // key path.
        lottieAnimationView?.let {
            setMovieAnimationStyle(componentStyle)
            it.resumeAnimation()
        }
    }

    fun pauseMovieAnimation() {
        lottieAnimationView?.pauseAnimation()
    }

    fun removeMovieAnimationListeners() {
        lottieAnimationView?.removeAllAnimatorListeners()
    }

    private fun setMovieAnimationStyle(componentStyle: OttoIllustrationStyles) {
        val styled = getMovieStyleAttribute(componentStyle)

        // Each key path gets three callbacks (stroke, colour and drop shadow), all resolving the
        // same colour. For example, FILL2 uses colorKeyFill. The when must cover every constant,
        // so a new key path needs a branch here.
        OttoMovieKeyPaths.values().forEach { ottoMovieKeyPaths ->
            val colorKey = when (ottoMovieKeyPaths) {
                OttoMovieKeyPaths.FILL, OttoMovieKeyPaths.FILL2, OttoMovieKeyPaths.FILL3 ->
                    styled.colorKeyFill
                OttoMovieKeyPaths.OUTLINE_STROKE, OttoMovieKeyPaths.OUTLINE_STROKE2, OttoMovieKeyPaths.OUTLINE_STROKE3 ->
                    styled.colorKeyOutLines
                OttoMovieKeyPaths.SHADOW_FILL ->
                    styled.colorKeyShadow
            }

            lottieAnimationView?.addValueCallback(ottoMovieKeyPaths.keyPath, LottieProperty.STROKE_COLOR) {
                // colorKey is a colour resource id, resolved against the current theme whenever
                // Lottie evaluates the property.
                ResourcesCompat.getColor(resources, colorKey, context.theme)
            }

            lottieAnimationView?.addValueCallback(ottoMovieKeyPaths.keyPath, LottieProperty.COLOR) {
                ResourcesCompat.getColor(resources, colorKey, context.theme)
            }

            lottieAnimationView?.addValueCallback(ottoMovieKeyPaths.keyPath, LottieProperty.DROP_SHADOW_COLOR) {
                ResourcesCompat.getColor(resources, colorKey, context.theme)
            }
        }
    }

    private fun getMovieStyleAttribute(style: OttoIllustrationStyles): OttoIllustrationStylesAttr {
        // Reads the attributes from the style resource itself rather than from XML. The return
        // inside apply exits getMovieStyleAttribute directly.
        context.obtainStyledAttributes(style.styleRes, R.styleable.OttoIllustrationImage)
            .apply {
                return OttoIllustrationStylesAttr(this)
            }
    }
}
