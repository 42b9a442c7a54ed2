/*
 * Exposes a State as LiveData: once it gains an active observer it subscribes to the state and
 * republishes each onNext value through setValue, unsubscribing when the last active observer
 * leaves.
 */
package com.torlatro.sdk.commons.ext.state

import androidx.lifecycle.MutableLiveData
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver

class StateLiveData<T>(@JvmField val state: State<T>) : MutableLiveData<T>(), StateObserver<T> {
    override fun onNext(state: T) {
        value = state
    }

    public override fun onActive() {
        super.onActive()
        state.addObserver(this)
    }

    public override fun onInactive() {
        super.onInactive()
        state.removeObserver(this)
    }
}
