package com.valrefen.upp.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Configuration settings for individual EMV configuration files.
 */
@Serializable
data class EmvConfigurationFilesConfig(

    /**
     * Limit for contactless transactions without Cardholder Verification Method (CVM).
     */
    @SerialName("ContactlessZeroCvmLimit")
    val contactlessZeroCvmLimit: String? = null
)
