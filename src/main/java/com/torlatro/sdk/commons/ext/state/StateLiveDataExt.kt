package com.torlatro.sdk.commons.ext.state

import androidx.lifecycle.LiveData
import com.torlatro.sdk.commons.state.State

/** The state as LiveData, observing it only while the LiveData is observed. */
fun <T> State<T>.toLiveData(): LiveData<T> = StateLiveData(this)
