/*
 * Lets the app pick the session language from the current one, and learn when the provider is
 * removed.
 */
package com.lanlavia.jawskiosk.session

interface SessionConfigurationProvider {

    fun getSessionLanguage(currentLanguage:String): String
    fun onProviderRemoved()


}
