/*
 * Reads the message component's XML attributes from a TypedArray into mutable fields once, during
 * construction. The style is resolved first because it supplies the fallback leading icon. All
 * other values are plain reads with fixed defaults or null. The array is recycled before
 * construction ends, so the stored attrsTypedArray must not be read again. Because this is a data
 * class with only that array in its constructor, equals and hashCode ignore every field read here.
 */
package com.zalsavel.ui.components.message

import android.content.res.TypedArray
import com.torlatro.internallibgenerator.R

data class OttoMessageComponentAttr(
    val attrsTypedArray: TypedArray
) {

    var messageStyle: OttoMessageComponentStyles = OttoMessageComponentStyles.DEFAULT
    var messageType: OttoMessageComponentTypes = OttoMessageComponentTypes.STATIC
    var leadingMessageIconDrawableResId: Int
    var leadingMessageIconDrawableTintResColor: Int
    var trailingMessageIconDrawableResId: Int
    var trailingMessageIconDrawableTintResColor: Int
    var dismissible: Boolean
    var messageTitleText: String?
    var messageDescriptionText: String?
    var messageLinkBtnText: String?

    var leadingMessageIconContentDescription: String?
    var trailingMessageIconContentDescription: String?
    var messageTitleContentDescription: String?
    var messageDescriptionContentDescription: String?
    var messageLinkBtnContentDescription: String?
    var groupDescriptionContentDescription: String?

    init {
        try {
            // Must run before the leading icon read, which falls back to
            // messageStyle.defaultLeadingIcon. An unknown integer such as 9 resolves to DEFAULT.
            messageStyle = OttoMessageComponentStyles.findByValue(attrsTypedArray.getInt(
                R.styleable.OttoMessageComponent_msg_style,
                OttoMessageComponentStyles.DEFAULT.value))
            messageType = OttoMessageComponentTypes.findByValue(attrsTypedArray.getInt(
                R.styleable.OttoMessageComponent_msg_type,
                OttoMessageComponentTypes.STATIC.value))
            leadingMessageIconDrawableResId = attrsTypedArray.getResourceId(
                R.styleable.OttoMessageComponent_msg_leadingIconSrc,
                messageStyle.defaultLeadingIcon)
            // getColor returns a resolved ARGB value, not a resource id. 0 means the attribute was
            // absent.
            leadingMessageIconDrawableTintResColor = attrsTypedArray.getColor(
                R.styleable.OttoMessageComponent_msg_leadingIconTint,
                0)
            // 0 means no trailing icon resource was set. The same 0 default marks a missing tint
            // on the next read.
            trailingMessageIconDrawableResId = attrsTypedArray.getResourceId(
                R.styleable.OttoMessageComponent_msg_trailingIconSrc,
                0)
            trailingMessageIconDrawableTintResColor = attrsTypedArray.getColor(
                R.styleable.OttoMessageComponent_msg_trailingIconTint,
                0)
            dismissible = attrsTypedArray.getBoolean(
                R.styleable.OttoMessageComponent_msg_dismissible,
                false)
            // getString yields null for any text or content description left unset in XML. This
            // holds for every string read below.
            messageTitleText = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_titleText)
            messageDescriptionText = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_descriptionText)
            messageLinkBtnText = attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_linkBtnText)
            leadingMessageIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_leadingIconContentDescription)
            trailingMessageIconContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_trailingIconContentDescription)
            messageTitleContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_titleContentDescription)
            messageDescriptionContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_descriptionContentDescription)
            messageLinkBtnContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_linkBtnContentDescription)
            groupDescriptionContentDescription =
                attrsTypedArray.getString(R.styleable.OttoMessageComponent_msg_groupContentDescription)
        } finally {
            // Recycling in finally returns the array to the pool even when a read throws.
            attrsTypedArray.recycle()
        }
    }
}
