package com.torlatro.sdk.ui

import androidx.fragment.app.Fragment

/** The base of the SDK's screens that merchants' apps can host. */
open class TorlatroFragment : Fragment()
