/*
 * Turns gateway answers into host response data with FreewayToHostResponseConverter. One reply is
 * parsed from SOAP by the client's SoapSerializer; the other is the offline decline that
 * TransactionResponse builds itself. Both convert under OfflineApprovalRule.NONE.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.SoapSerializer
import com.valrefen.network.freeway.TransactionResponse
import com.valrefen.poilib.AuthorizationStatus
import com.valrefen.poilib.OfflineApprovalRule
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A gateway answer read as the client reads it and turned into the host data the device gets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FreewayToHostResponseConverterTest {
    private val rule = OfflineApprovalRule.NONE

    @Test
    fun gatewayAnswerBecomesTheHostResult() {
        // The ACCEPT decision gives ONLINE_APPROVAL. authorizationCode becomes the approval code,
        // processorResponseMessage the message and amount the approved amount, while networkData's
        // macKey and mac become the key data.
        val reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
            "<SubmitResponse xmlns=\"http://freeway.valrefen.com/\"><SubmitResult><requestId>FW7</requestId><decision>ACCEPT</decision>" +
            "<reasonCode>100</reasonCode><ccAuthReply><amount>12.50</amount><authorizationCode>A7</authorizationCode>" +
            "<processorResponseCode>00</processorResponseCode><processorResponseMessage>APPROVED</processorResponseMessage></ccAuthReply>" +
            "<networkData><macKey>K1</macKey><mac>M1</mac></networkData></SubmitResult></SubmitResponse></soap:Body></soap:Envelope>"
        val response = SoapSerializer.getInstance().deserializeSoap(TransactionResponse::class.java, reply)

        val host = FreewayToHostResponseConverter.convert(response, rule)

        assertEquals(AuthorizationStatus.ONLINE_APPROVAL, host.status)
        assertEquals("100", host.reasonCode)
        assertEquals("A7", host.approvalCode)
        assertEquals("APPROVED", host.message)
        // BigDecimal equality holds only if the scale of "12.50" survives the conversion.
        assertEquals(BigDecimal("12.50"), host.approvedAmount)
        assertEquals("K1", host.keyData.macKey)
        assertEquals("M1", host.keyData.mac)
    }

    @Test
    fun offlineDeclineCarriesItsReason() {
        // The decline's reason text comes back as the message, with reason code 3022.
        val host = FreewayToHostResponseConverter.convert(TransactionResponse.createOfflineDeclineResponse("Amount exceeds the offline floor limit"), rule)

        assertEquals(AuthorizationStatus.OFFLINE_DECLINE, host.status)
        assertEquals("3022", host.reasonCode)
        assertEquals("Amount exceeds the offline floor limit", host.message)
    }
}
