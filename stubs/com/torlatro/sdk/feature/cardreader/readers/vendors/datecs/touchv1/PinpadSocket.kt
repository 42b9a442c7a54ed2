// Stand-in for the device: the link to a Datecs touch terminal's built-in PIN pad. No file opens,
// reads or writes one yet; the touch transport's states only hold it.
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

/** The open link to the terminal's built-in PIN pad. */
internal interface PinpadSocket
