package com.valrefen.fcc.receipt.encoding

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.PropertyResourceBundle
import java.util.ResourceBundle

 /**
  * UTF8Control
  *
  * This is for loading assets in as UTF-8 instead of using the default of ISO-8859-1.
  */
class UTF8Control : ResourceBundle.Control() {

    /**
     * The format argument is ignored, so only .properties files are read. Returning null for a
     * missing resource lets ResourceBundle try the next candidate locale.
     */
    override fun newBundle(baseName: String?, locale: Locale?, format: String?, loader: ClassLoader, reload: Boolean): ResourceBundle? {
        // The below is a copy of the default implementation.
        val bundleName = toBundleName(baseName, locale)
        val resourceName = toResourceName(bundleName, "properties")
        var bundle: ResourceBundle? = null
        var stream: InputStream?
        if (reload) {
            val resource = loader.getResource(resourceName)
            val connection = resource?.openConnection()
            // On reload, URL caching is turned off so an edited file is read fresh.
            connection?.useCaches = false
            stream = connection?.getInputStream()
        } else {
            stream = loader.getResourceAsStream(resourceName)
        }
        if (stream != null) {
            // The stream is closed even if parsing throws.
            try {
                bundle = PropertyResourceBundle(InputStreamReader(stream, StandardCharsets.UTF_8))
            } finally {
                stream.close()
            }
        }
        return bundle
    }
}
