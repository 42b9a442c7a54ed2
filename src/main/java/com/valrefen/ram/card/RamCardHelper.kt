package com.valrefen.ram.card

import android.util.SparseArray
import android.util.SparseIntArray
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiLibFailureException
import com.valrefen.poilib.util.ImmutableByteBuffer
import com.valrefen.ram.parseFromBytes
import java.nio.charset.Charset

/**
 * Helper functions for read RAM card and track data into usable types.
 */
object RamCardHelper {

  /**
   * Reads track data information for use in a [CardData] object.  This function will throw a
   * [PoiLibFailureException] if one of the tracks has a read error or is not supported by the PIN pad.
   *
   * @param trackBytes The byte array representation of the track data.
   * @return A SparseArray containing the track data.
   */
  @Throws(PoiLibFailureException::class)
  fun getMsrRamTracks(trackBytes: ImmutableByteBuffer) : SparseArray<String> {
    val tracks = SparseArray<String>()
    var currentByte = 1

    while (currentByte < trackBytes.size()) {
      val trackNo : Int = trackBytes[currentByte++].toInt()
      val trackData = getRamTrack(trackBytes, currentByte, trackNo, 2)

      currentByte += trackData.length + 4
      tracks.put(trackNo, trackData)
    }
    return tracks
  }

    /**
     * Reads track data information for use in a [CardData] object.  This function will throw a
     * [PoiLibFailureException] if one of the tracks has a read error or is not supported by the PIN pad.
     *
     * @param trackBytes The byte array representation of the track data.
     * @return An array containing the track 1 and track 2 data.
     */
  @Throws(PoiLibFailureException::class)
  fun getRawMsrRamTracks(trackBytes: ImmutableByteBuffer) : Array<String> {
        val track1 = getRamTrack(trackBytes,0,1)
        val track2 = getRamTrack(trackBytes,track1.length + 3, 2)
        return arrayOf(track1, track2)
    }

    /**
   * Reads the track data and returns a formatted String.
   *
   * @param trackBytes The array of raw, unformatted track data.
   * @param index The index of the current byte, to be incremented as it finishes processing the
   * data
   * @param trackNo The number of the current track being read.
   * @param statusLength The number of bytes of the track status.
   * @return A formatted String of the track contents.
   */
  @Throws(PoiLibFailureException::class)
  private fun getRamTrack(
      trackBytes: ImmutableByteBuffer,
      index : Int,
      trackNo : Int,
      statusLength: Int = 1
  ) : String {
    val trackNoMap = SparseIntArray()
    var currentIndex = index
    trackNoMap.put(1, 0x20)
    trackNoMap.put(2, 0x30)
    when (Int.parseFromBytes(trackBytes, currentIndex, statusLength)) {
      1 -> throw PoiLibFailureException("Track read error.")
      2 -> throw PoiLibFailureException("The card did not have any data on this track.")
      3 -> throw PoiLibFailureException("Track not supported by PIN pad.")
      else -> {}
    }
    currentIndex += statusLength
    val trackLength = Int.parseFromBytes(trackBytes, currentIndex, 2)?:
      throw PoiLibFailureException("Invalid track length")
  currentIndex += 2

    val shiftValue = trackNoMap[trackNo]

    val ascii = trackBytes.map { byte -> byte + shiftValue }.toIntArray()
    return String(ascii, currentIndex, trackLength)
  }
    /**
     * Converts a RAM KSN into a clean ONGUARD KSN and
     * logs any inconsistencies reported by the device.
     *
     * @param ksnBytes the data to parse
     * @param logger [Logger] for the reported warnings
     * @return a cleaned ONGUARD KSN
     */
    fun getRamKsn(ksnBytes:ImmutableByteBuffer, logger: Logger): String? {
        val encMode = ksnBytes.get(0)
        val ksnLogInfo = ksnBytes.get(1)
        if (ksnLogInfo.toInt() and 0x01 == 0x01) {
            logger.w("Device reported inconsistent data: PAN mismatch.")
        } else if (ksnLogInfo.toInt() and 0x02 == 0x02) {
            logger.w("Device reported inconsistent data: Expiration date and/or serivce code mismatch between tracks.")
        } else if (ksnLogInfo.toInt() and 0x04 == 0x04) {
            logger.w("Device reported inconsistent data: Expiration date mismatch between track data and EMV data.")
        }
        return ksnBytes.sliceUntilOrRest(2, 0).parseAsString(Charset.defaultCharset())
    }
}
