/*
 * Checks that an ACTION_USB_DEVICE_ATTACHED intent limited to this app's package resolves to
 * exactly one activity, ReaderUsbDeviceAttachedActivity, and that the activity finishes itself
 * when the intent carries no USB device.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReaderUsbDeviceAttachedActivityTest {

    @Test
    fun usbAttachStartsTheActivityWhichClosesWithoutAnAttachedDevice() {
        val app = RuntimeEnvironment.getApplication()
        val attach = Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.packageName)
        // single() fails if no activity or more than one activity matches, so a second handler for
        // this action in the package would also fail the test.
        val resolved = app.packageManager.queryIntentActivities(attach, 0).single()
        assertEquals(ReaderUsbDeviceAttachedActivity::class.java.name, resolved.activityInfo.name)

        val activity = Robolectric.buildActivity(ReaderUsbDeviceAttachedActivity::class.java, attach).setup().get()
        // The intent has no device extra, so the activity is expected to be finishing right after
        // setup.
        assertTrue(activity.isFinishing)
    }
}
