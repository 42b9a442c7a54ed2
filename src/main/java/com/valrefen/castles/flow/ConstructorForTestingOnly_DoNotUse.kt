package com.valrefen.castles.flow

/**
 * Marks this constructor as for testing only. DO NOT CALL THIS CONSTRUCTOR directly in production
 * code. Use the regular constructor. So, *ONLY* use this constructor in test code.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CONSTRUCTOR)
annotation class ConstructorForTestingOnly_DoNotUse
