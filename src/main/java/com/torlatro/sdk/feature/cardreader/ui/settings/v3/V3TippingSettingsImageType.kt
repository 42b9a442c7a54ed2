package com.torlatro.sdk.feature.cardreader.ui.settings.v3

/** The tipping settings pictures, named in their image URLs by [urlTypeParamValue]. */
internal enum class V3TippingSettingsImageType(val urlTypeParamValue: String) {
    Extra("extra"),
    Total("total"),
    Percentage("percentage"),
}
