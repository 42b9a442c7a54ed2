/*
 * Holds one contact AID's settings as strings, read from and written to XML by Simple XML. Both
 * the field and the constructor parameter carry @Element, so the immutable data class can be built
 * through its constructor. The first five elements must be present; defaultDDOL and defaultTDOL
 * may be missing and then stay null.
 */
package com.valrefen.ram

import org.simpleframework.xml.Element

data class ContactAidData
    (
    @field:Element(required = true, name = "applicationId")
    @param:Element(required = true, name = "applicationId")
    val applicationId: String,

    @field:Element(required = true, name = "terminalFloorLimit")
    @param:Element(required = true, name = "terminalFloorLimit")
    val terminalFloorLimit: String,

    @field:Element(required = true, name = "tacDefault")
    @param:Element(required = true, name = "tacDefault")
    val tacDefault: String,

    @field:Element(required = true, name = "tacDenial")
    @param:Element(required = true, name = "tacDenial")
    val tacDenial: String,

    @field:Element(required = true, name = "tacOnline")
    @param:Element(required = true, name = "tacOnline")
    val tacOnline: String,

    @field:Element(required = false, name = "defaultDDOL")
    @param:Element(required = false, name = "defaultDDOL")
    val defaultDDOL: String? = null,

    @field:Element(required = false, name = "defaultTDOL")
    @param:Element(required = false, name = "defaultTDOL")
    val defaultTDOL: String? = null
)
