package com.valrefen.poilib.flow

/**
 * A POS request has finished; data is the result, of the class its resultType stands for.
 */
class RequestCompletePoiEvent(
    val resultType: ResultType,
    val data: Any?
) : PoiEvent(PoiEventType.REQUEST_COMPLETE) {

    enum class ResultType {
        PAYMENT_COMPLETE,
        CARD_DATA,
        POS_FLOW,
        TIP_COMPLETE,
        POLL_COMPLETE,
        DEVICE_INFO_COMPLETE,
        DEVICE_FILES_INFO,
        READ_CONFIG_COMPLETE,
        SET_CONFIG_COMPLETE,
        FILE_WRITE_COMPLETE,
        SIG_CAP_COMPLETE,
        PRINT_SUCCESS,
        PRINT_FAILURE,
        DIRECT_MESSAGE
    }

    override fun getValue(): RequestCompletePoiEvent = this

    override fun toString() = "RequestCompletePoiEvent: $resultType"
}
