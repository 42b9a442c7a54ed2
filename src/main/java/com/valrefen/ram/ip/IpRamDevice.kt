/*
 * Opens a TCP connection to the configured host and port and builds a RAM device driver over it.
 * The socket's input and output streams are wrapped in framing handlers, joined into an
 * IpRamChannel with a 3000 ms write timeout, and handed to RamDeviceDriver before the device is
 * checked.
 */
package com.valrefen.ram.ip

import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDeviceConnectionError
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.ip.IpDeviceProperties
import com.valrefen.poilib.ip.IpHelper
import com.valrefen.poilib.properties.PoiDeviceFeatures
import com.valrefen.ram.RamDevice
import com.valrefen.ram.RamDeviceDriver
import com.valrefen.ram.RamDeviceFeatures
import com.valrefen.ram.RamMessage
import com.valrefen.ram.comm.RamMessageDebugLogger

class IpRamDevice(
    private val props: IpDeviceProperties,
    private val logger: Logger
) : RamDevice() {
    private val features = RamDeviceFeatures()
    private val ramProps = IpRamDeviceProperties(props.host, props.port)

    override fun getProperties() = ramProps

    override fun getFeatures(): PoiDeviceFeatures = features

    @Throws(PoiDeviceConnectionError::class)
    override fun getDeviceDriver(): PoiDeviceDriver {
        // A null channel means the connection failed, which is reported as SOCKET_ERROR.
        val channel = IpHelper.connectToDevice(props.host, props.port, logger)
                ?: throw PoiDeviceConnectionError(PoiDeviceConnectionError.Type.SOCKET_ERROR, "Could not connect to IP socket")

        // init the ram channel
        val inputMessageHandler = IpRamInputMessageHandler(channel.getInput(), RamMessageDebugLogger(true))
        val outputMessageHandler = IpRamOutputMessageHandler(channel.getOutput(), RamMessageDebugLogger(false))
        val ramChannel = IpRamChannel(inputMessageHandler, outputMessageHandler, 3000L)

        // create the driver
        val driver = RamDeviceDriver(ramChannel, this)

        // validate device support
        if(!ramChannel.writeMessageIgnoreResponse(RamMessage.Reader.ReadVersion))
        {
            // Only the ReadVersion write is checked, since its reply is discarded, and false comes
            // back only after three attempts have all thrown; the channel is closed before
            // INVALID_DEVICE is reported.
            ramChannel.close()
            throw PoiDeviceConnectionError(PoiDeviceConnectionError.Type.INVALID_DEVICE, "This device is not supported.")
        }

        return driver
    }

}
