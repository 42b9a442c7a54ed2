/*
 * Reads the lines of a verify.dat into the manifest: first a header of key=value lines, then one
 * verify command per remaining line that is neither blank nor starts with '#'. parseHeader hands
 * each header pair to PalManifestHeaderParser and returns the index where commands begin. parse
 * builds the commands from that index and stores PalVerifyDat.fromParsed on manifest.verifyData.
 * Any exception, including finding no commands, is rethrown wrapped in
 * PalUpdateOperationFailedException, so the method returns true whenever it returns at all.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.PalVerifyDat
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.fcc.pal.engine.PalVerifyCommand
import com.valrefen.logger.Logger
import java.util.Locale

object PalVerifyDatParser {
  fun parse(rawData: List<String>,
            manifest: PalManifest,
            logger: Logger?): Boolean {
    val manifestDictionary = hashMapOf<String, Any>()
    val verifyCommands = mutableListOf<PalVerifyCommand>()
    try {
      val commandIndex = parseHeader(rawData, manifestDictionary, logger)
      // Get all of the commands
      for (i in commandIndex until rawData.size) {
        val line = rawData[i].trim()
        if (!isEmptyOrComment(line))
          verifyCommands += PalVerifyCommand.parseCommand(line)
      }

      // If there are no commands, why bother?
      if (verifyCommands.isEmpty()) {
        throw IllegalStateException("Assuming verify.dat is invalid because it is missing commands!")
      }

      // finalize
      manifest.verifyData = PalVerifyDat.fromParsed(
        manifest,
        manifestDictionary,
        verifyCommands)

    } catch (ex: Exception) {
      throw PalUpdateOperationFailedException("Failed to parse verify.dat for manifest: ${manifest.name}", ex)
    }
    return true
  }

  private fun parseHeader(rawData: List<String>,
                          manifestDictionary: HashMap<String, Any>,
                          logger: Logger?): Int {
    var commandIndex = 0
    for (line in rawData) {
      if (isEmptyOrComment(line.trim())) {
        commandIndex += 1
        continue
      }
      val spaceIndex = line.indexOf(" ").let { if (it < 0) line.length else it }
      val equalsIndex = line.indexOf("=")
      // A line counts as a header entry only when '=' comes before its first space; for "a b=c"
      // the space is at 1 and '=' at 3, so the header ends there.
      if (equalsIndex < 0 || equalsIndex >= spaceIndex) {
        val key = line.uppercase(Locale.ROOT)
        // Only an ENDHEADER line is counted and skipped; any other non-header line is left
        // uncounted, so it becomes the first command.
        if (key == "ENDHEADER") {
          commandIndex += 1
        }
        break // we are past the header (either with endheader or just exiting)
      }

      val key = line.substring(0, equalsIndex).trim().uppercase(Locale.ROOT)
      val value = line.substring(equalsIndex + 1).trim()
      PalManifestHeaderParser.parseHeaderLine(key, value, manifestDictionary, commandIndex, logger)
      commandIndex += 1
    }
    return commandIndex
  }

  private fun isEmptyOrComment(text: String): Boolean {
    return text.isEmpty() || text[0] == '#'
  }

}
