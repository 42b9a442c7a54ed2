/*
 * Displays a message banner built on ConstraintLayout: its styled XML attributes are read into an
 * OttoMessageComponentAttr, the message layout is inflated into this view, and the stored values
 * are then applied through the same public setters that callers use later. Each child view is
 * found by id on every access instead of being cached. A style change goes through
 * setMessageStyle, which sets the background, a default leading icon and the icon tint from the
 * style's resources. Most setters hide their part with GONE when its text is null or empty, or
 * when its resource id is 0, and show it otherwise.
 */
package com.zalsavel.ui.components.message

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat

import com.zalsavel.ui.components.message.OttoMessageComponentStyles.DEFAULT
import com.zalsavel.ui.components.message.OttoMessageComponentStyles.ERROR
import com.zalsavel.ui.components.message.OttoMessageComponentStyles.INFO
import com.zalsavel.ui.components.message.OttoMessageComponentStyles.SUCCESS
import com.zalsavel.ui.components.message.OttoMessageComponentStyles.WARNING
import com.zalsavel.ui.extentions.setAccessibleTouchTarget
import com.zalsavel.ui.extentions.setInlineLinkHtmlText
import com.zalsavel.ui.extentions.setInlineLinkSpannableText
import com.zalsavel.ui.extentions.setUnderline
import com.zalsavel.ui.extentions.setVisibilityVisibleOrGone
import com.torlatro.internallibgenerator.R

class OttoMessageComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Each of these getters runs findViewById on every access, so they can only find their views
     * after inflateView has put the layout into this component.
     */
    val leadingMessageIconView: ImageView
        get() =
            findViewById(R.id.leading_message_icon)

    val trailingMessageIconView: ImageView
        get() =
            findViewById(R.id.trailing_message_icon)

    val messageTitleView: TextView
        get() =
            findViewById(R.id.message_title)

    val messageDescriptionView: TextView
        get() =
            findViewById(R.id.message_description)

    val messageTextBox: ConstraintLayout
        get() =
            findViewById(R.id.message_text_box)

    val messageLinkButton: Button
        get() =
            findViewById(R.id.message_link_button)

    /**
     * Assigned only in initAttributes; the style and type setters write into it, so it must be
     * assigned before any of them run.
     */
    private lateinit var componentAttributes: OttoMessageComponentAttr

    /**
     * The order matters: initUI reads componentAttributes and its setters look up child views, so
     * it needs both earlier steps to have run.
     */
    init {
        initAttributes(attrs)
        inflateView(context)
        initUI()
    }

    private fun initAttributes(attrs: AttributeSet?) {
        // This overload passes no default style attribute, so the constructor's defStyleAttr does
        // not affect these values.
        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.OttoMessageComponent
        )
        componentAttributes = OttoMessageComponentAttr(typedArray)
    }

    private fun inflateView(context: Context) {
        // Passing this as the root attaches the inflated children directly to this component.
        inflate(context, R.layout.component_message, this)
    }

    private fun initUI() {
        // The style is applied first because setMessageStyle sets a default leading icon and tint.
        // The attribute icon and tint on the next two lines then replace them; an icon id of 0
        // hides the icon, while a tint of 0 keeps the style's tint.
        setMessageTypeAndStyle(
            componentAttributes.messageType,
            componentAttributes.messageStyle
        )
        setLeadingMessageIconDrawable(componentAttributes.leadingMessageIconDrawableResId)
        setLeadingMessageIconTint(componentAttributes.leadingMessageIconDrawableTintResColor)
        setMessageTitleText(componentAttributes.messageTitleText)
        setMessageDescriptionText(componentAttributes.messageDescriptionText)
        setMessageDismissible(componentAttributes.dismissible)
        setLinkButton(componentAttributes.messageLinkBtnText)
        setLeadingMessageIconContentDescription(componentAttributes.leadingMessageIconContentDescription)
        setTrainlingMessageIconContentDescription(componentAttributes.trailingMessageIconContentDescription)
        setMessageTitleContentDescription(componentAttributes.messageTitleContentDescription)
        setMessageDescriptionContentDescription(componentAttributes.messageDescriptionContentDescription)
        setMessageLinkButtonContentDescription(componentAttributes.messageLinkBtnContentDescription)
        setMessageGroupContentDescription(componentAttributes.groupDescriptionContentDescription)
    }

    public fun setTrailingMessageIconDrawable(drawableResId: Int) {
        trailingMessageIconView.also {
            // A resource id of 0 hides the icon and keeps its image; any other value sets the
            // image and shows it.
            if (drawableResId != 0) it.setImageResource(drawableResId)
            it.setVisibilityVisibleOrGone(drawableResId != 0)
        }
        // Without the trailing icon the text box needs its own end padding
        if (trailingMessageIconView.visibility == View.GONE) {
            // Padding changes only when the icon ends up hidden. A later call that shows the icon
            // leaves this end padding in place.
            messageTextBox.setPadding(
                messageTextBox.paddingLeft, messageTextBox.paddingTop,
                resources.getDimensionPixelSize(R.dimen.grid_2x), messageTextBox.paddingBottom
            )
        }
    }

    @Deprecated("There is no longer design differences for this component. Setting component type will not affect component design or behavior")
    public fun setMessageTypeAndStyle(
        messageType: OttoMessageComponentTypes,
        messageStyle: OttoMessageComponentStyles
    ) {
        // The type is only stored here; only the style changes how the component looks.
        componentAttributes.messageType = messageType
        setMessageStyle(messageStyle)
    }

    fun setLeadingMessageIconDrawable(drawableResId: Int) {
        // Unlike the trailing icon, the image is always replaced here, so an id of 0 also clears
        // the old image while hiding the view.
        leadingMessageIconView.setImageResource(drawableResId)
        leadingMessageIconView.setVisibilityVisibleOrGone(drawableResId != 0)
    }

    fun setLeadingMessageIconTint(drawableTintResColor: Int) {
        (if (drawableTintResColor == 0) null else drawableTintResColor)?.let {
            ImageViewCompat.setImageTintList(leadingMessageIconView, ColorStateList.valueOf(it))
        }
    }

    fun setMessageDismissible(dismissible: Boolean) {
        // Passing false hides the icon but leaves any listener set earlier. When true, a click
        // hides the whole component with GONE; the component stays in its parent.
        trailingMessageIconView.setVisibilityVisibleOrGone(dismissible)
        if (dismissible)
            trailingMessageIconView.setOnClickListener {
                this.setVisibilityVisibleOrGone(false)
            }
    }

    /**
     * Each call replaces the click listener. Because action defaults to a no-op, calling this
     * without an action drops any earlier action, so set the text first and the action after.
     */
    fun setLinkButton(text: String?, action: (View) -> Unit = {}) {
        messageLinkButton.apply {
            this.text = text
            this.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
            this.setUnderline()
            this.setAccessibleTouchTarget()
            setLinkButtonAction(action)
        }
    }

    fun setLinkButtonAction(action: (View) -> Unit = {}) {
        messageLinkButton.setOnClickListener(action)
    }

    fun setMessageTitleText(text: String?) {
        messageTitleView.text = text
        messageTitleView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * Takes a CharSequence, so spans in the text are kept.
     */
    fun setMessageDescriptionText(text: CharSequence?) {
        messageDescriptionView.text = text
        messageDescriptionView.setVisibilityVisibleOrGone(!text.isNullOrEmpty())
    }

    /**
     * Visibility follows the raw HTML string, not the rendered text. Markup that renders as empty
     * still leaves the view visible.
     */
    fun setMessageDescriptionTextHtml(htmlText: String) {
        messageDescriptionView.setInlineLinkHtmlText(htmlText)
        messageDescriptionView.setVisibilityVisibleOrGone(htmlText.isNotEmpty())
    }

    fun setMessageDescriptionTextSpannable(
        spannableText: String,
        clickableText: String,
        action: (View) -> Unit
    ) {
        messageDescriptionView.setInlineLinkSpannableText(spannableText, clickableText, action)
        // As with the HTML variant, visibility depends only on spannableText being non-empty.
        messageDescriptionView.setVisibilityVisibleOrGone(spannableText.isNotEmpty())
    }


    fun setLeadingMessageIconContentDescription(contentDescription: String?) {
        // Passing null clears the description.
        leadingMessageIconView.contentDescription = contentDescription
    }

    fun setTrainlingMessageIconContentDescription(contentDescription: String?) {
        // Sets only the accessibility label; the dismiss listener is set in setMessageDismissible.
        trailingMessageIconView.contentDescription = contentDescription
    }

    fun setMessageTitleContentDescription(contentDescription: String?) {
        messageTitleView.contentDescription = contentDescription
    }

    fun setMessageDescriptionContentDescription(contentDescription: String?) {
        messageDescriptionView.contentDescription = contentDescription
    }

    fun setMessageLinkButtonContentDescription(contentDescription: String?) {
        messageLinkButton.contentDescription = contentDescription
    }

    fun setMessageGroupContentDescription(contentDescription: String?) {
        // Sets the description on the component itself, so the banner as a whole has its own
        // label.
        this.contentDescription = contentDescription
    }

    /**
     * Reconfigures this existing view and creates nothing. For example, with style ERROR and icon
     * 0, the style's default icon is set first and then hidden by the explicit id of 0.
     */
    fun newInstance(
        type: OttoMessageComponentTypes, style: OttoMessageComponentStyles,
        icon: Int, title: String, description: String
    ) {
        setMessageTypeAndStyle(type, style)
        setLeadingMessageIconDrawable(icon)
        setMessageTitleText(title)
        setMessageDescriptionText(description)
    }

    /**
     * Unlike setMessageStyle, this sets no default leading icon, and its colors are resolved
     * without a theme.
     */
    @Deprecated("This function is deprecated, please check setMessageStyle")
    fun setStaticMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle
        when (messageStyle) {
            DEFAULT -> setDefaultStyle()
            INFO -> setInfoStyle()
            SUCCESS -> setSuccessStyle()
            WARNING -> setWarningStyle()
            ERROR -> setErrorStyle()
            else -> Unit
        }
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    fun setInteractiveMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle
        // Same dispatch as setStaticMessageStyle, so both deprecated entry points give the same
        // result.
        when (messageStyle) {
            DEFAULT -> setDefaultStyle()
            INFO -> setInfoStyle()
            SUCCESS -> setSuccessStyle()
            WARNING -> setWarningStyle()
            ERROR -> setErrorStyle()
            else -> Unit
        }
    }

    /**
     * Colors are resolved against the context theme, so theme-dependent color resources give the
     * current theme's value. A new style replaces the leading icon, so any custom icon must be set
     * again after this call.
     */
    fun setMessageStyle(messageStyle: OttoMessageComponentStyles) {
        componentAttributes.messageStyle = messageStyle
        setMessageStyleDrawable(messageStyle.background)
        setLeadingMessageIconDrawable(messageStyle.defaultLeadingIcon)
        setTintAndTextColor(
            ResourcesCompat.getColor(
                resources, messageStyle.iconColor, context.theme
            )
        )
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setDefaultStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_default)
        // Passing a null theme means theme attributes inside the color resource are not resolved.
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconDefault, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setInfoStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_info)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconInfo, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setSuccessStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_success)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconSuccessSmall, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setWarningStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_warning)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconWarningSmall, null))
    }

    @Deprecated("This function is deprecated, please check setMessageStyle")
    private fun setErrorStyle() {
        setMessageStyleDrawable(R.drawable.background_corner_radius_medium_error)
        setTintAndTextColor(ResourcesCompat.getColor(resources, R.color.iconErrorSmall, null))
    }

    /**
     * Only the leading icon tint is changed here; text colors are left as they are.
     */
    private fun setTintAndTextColor(drawableTintResColor: Int) {
        setLeadingMessageIconTint(drawableTintResColor)
    }

    private fun setMessageStyleDrawable(styleDrawable: Int) {
        // Replaces the whole background of the component, including any background set in XML.
        background = AppCompatResources.getDrawable(context, styleDrawable)
    }
}
