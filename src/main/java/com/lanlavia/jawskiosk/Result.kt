package com.lanlavia.jawskiosk

/**
 * This defines callbacks to provide the results (valid / error) of functional calls in
 * [com.lanlavia.jawskiosk.ServiceConnector].
 */
interface Result<DATA> {

    /**
     * A callback triggered upon the successful completion of a method.
     * The result of the method call is returned via [data].
     */
    fun onSuccess(data:DATA)
    /**
     * A callback triggered when a method fails.
     *
     * @param error An error code indicating the type of error that occurred.
     */
    fun onFailure(@ResultsErrors error:Int)

}
