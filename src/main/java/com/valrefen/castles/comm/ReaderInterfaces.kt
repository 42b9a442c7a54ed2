package com.valrefen.castles.comm

/** The contact (chip) reader; available once the contact kernel is initialized. */
class ContactInterface : DeviceInterface()

/** The contactless reader; available once the contactless kernel is initialized. */
class ContactlessInterface : DeviceInterface()

/** The magnetic stripe reader; available once it is initialized. */
class MsrInterface : DeviceInterface()

/** The BIN whitelist (EDL); available once it is initialized. */
class EmvEdlInterface : DeviceInterface()
