package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

/**
 * Lets a debug build change the update the backend names for a reader before it is used; a
 * release build uses it as given.
 */
internal interface UpdateDebugger {
    fun apply(descriptors: UpdateDescriptors): UpdateDescriptors

    companion object {
        val updateDebugger: UpdateDebugger = object : UpdateDebugger {
            override fun apply(descriptors: UpdateDescriptors) = descriptors
        }
    }
}
