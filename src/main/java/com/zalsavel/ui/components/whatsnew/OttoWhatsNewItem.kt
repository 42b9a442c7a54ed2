/*
 * Holds the fixed content of one what's-new page: an illustration, string resource IDs for title,
 * description and an optional call to action, and the action type.
 */
package com.zalsavel.ui.components.whatsnew

import com.zalsavel.ui.components.illustration.OttoIllustrationImages

data class OttoWhatsNewItem(
    val id: String,
    val illustrationImage: OttoIllustrationImages,
    val titleTextResId: Int,
    val descriptionTextResId: Int,
    val ctaTextResId: Int? = null,
    val ctaType: OttoWhatsNewItemActionType,
    val illustrationContentDescriptionResId: Int? = null,
    val ctaContentDescriptionResId: Int? = null
)
