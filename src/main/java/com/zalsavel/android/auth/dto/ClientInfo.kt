package com.zalsavel.android.auth.dto

/** The OAuth client this installation signs in as. */
data class ClientInfo(val clientId: String, val appName: String)
