package com.zalsavel.ui.components.whatsnew

import android.content.Intent

/**
 * What a What's New page's call-to-action does: nothing (no button), open a URL (link-style
 * button) or start an intent (secondary button).
 */
sealed class OttoWhatsNewItemActionType {
    object None : OttoWhatsNewItemActionType()
    data class OpenUrl(val url: String) : OttoWhatsNewItemActionType()
    data class OpenIntent(val intent: Intent) : OttoWhatsNewItemActionType()
}
