package com.torlatro.sdk.commons.util

/**
 * Settings an embedding SDK passes on to this one; nothing in the app sets it.
 */
public class ExternalConfig
