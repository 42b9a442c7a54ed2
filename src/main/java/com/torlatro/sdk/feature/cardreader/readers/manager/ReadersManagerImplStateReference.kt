/*
 * Wraps a ReadersManagerImpl as a two-argument function that forwards each old and new state pair
 * to its mutate method.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

// Bound reference to ReadersManagerImpl.mutate
internal class ReadersManagerImplStateReference(
    private val receiver: ReadersManagerImpl,
) : (ReadersManager.State, ReadersManager.State) -> Unit {
    override fun invoke(old: ReadersManager.State, new: ReadersManager.State) = receiver.mutate(old, new)
}
