// Stand-in for PayPal Magnes (lib.android.paypal.com.magnessdk), the risk SDK that collects device
// data and answers a client metadata id that goes with each card payment. No registry serves it:
// this stand-in collects nothing and gives each call a fresh id.
package lib.android.paypal.com.magnessdk

import android.content.Context
import java.util.UUID

class MagnesSDK private constructor() {

    class MagnesResult(val paypalClientMetaDataId: String)

    fun collectAndSubmit(context: Context): MagnesResult = MagnesResult(UUID.randomUUID().toString().replace("-", ""))

    companion object {
        private val instance = MagnesSDK()

        @JvmStatic
        fun getInstance(): MagnesSDK = instance
    }
}
