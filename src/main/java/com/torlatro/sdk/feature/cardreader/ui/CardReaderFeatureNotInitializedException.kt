package com.torlatro.sdk.feature.cardreader.ui

/** The card reader feature was used before the SDK was configured with it. */
class CardReaderFeatureNotInitializedException :
    IllegalStateException("The card reader feature is not configured: add CardReaderFeature.Configuration to the SDK configuration")
