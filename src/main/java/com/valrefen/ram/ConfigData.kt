/*
 * Holds terminal configuration mapped to and from XML with Simple XML annotations, including a
 * nested list of per-AID contact settings. Each property is annotated on both the field and the
 * constructor parameter, so the serializer can fill the read-only vals through the constructor.
 * @JvmOverloads gives Java callers overloads that use the declared defaults.
 */
package com.valrefen.ram

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList

/**
 * Every element except transactionCurrencyCode is marked required, so Simple XML rejects input
 * that lacks any of them. aidConfigs has no default, so every construction must pass it.
 */
data class ConfigData @JvmOverloads constructor(
    @field:Element(name = "terminalCountryCode", required =  true)
    @param:Element(name = "terminalCountryCode", required =  true)
    val terminalCountryCode: String = "",
    @field:Element(name = "terminalCapabilities", required =  true)
    @param:Element(name = "terminalCapabilities", required =  true)
    val terminalCapabilities: String = "",
    @field:Element(name = "terminalType", required =  true)
    @param:Element(name = "terminalType", required =  true)
    val terminalType: String = "",
    @field:Element(name = "pointofServicePOSEntryMode", required =  true)
    @param:Element(name = "pointofServicePOSEntryMode", required =  true)
    val pointofServicePOSEntryMode: String = "",
    @field:Element(name = "additionalTerminalCapabilities", required =  true)
    @param:Element(name = "additionalTerminalCapabilities", required =  true)
    val additionalTerminalCapabilities: String = "",
    @field:Element(name = "terminalIdentification", required =  true)
    @param:Element(name = "terminalIdentification", required =  true)
    val terminalIdentification: String = "",
    @field:Element(name = "overallContactlessTransactionLimit", required =  true)
    @param:Element(name = "overallContactlessTransactionLimit", required =  true)
    val overallContactlessTransactionLimit: String = "",
    @field:ElementList(name = "aidConfigs", required =  true)
    @param:ElementList(name = "aidConfigs", required =  true)
    val aidConfigs: List<ContactAidData>,
    @field:Element(name = "transactionCurrencyCode", required =  false)
    @param:Element(name = "transactionCurrencyCode", required =  false)
    val transactionCurrencyCode: String = "",
)
