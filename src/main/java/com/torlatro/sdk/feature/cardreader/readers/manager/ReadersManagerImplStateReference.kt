package com.torlatro.sdk.feature.cardreader.readers.manager

// Bound reference to ReadersManagerImpl.mutate
internal class ReadersManagerImplStateReference(
    private val receiver: ReadersManagerImpl,
) : (ReadersManager.State, ReadersManager.State) -> Unit {
    /**
     * Forwards both states to receiver.mutate in the same order.
     */
    override fun invoke(p1: ReadersManager.State, p2: ReadersManager.State) = receiver.mutate(p1, p2)
}
