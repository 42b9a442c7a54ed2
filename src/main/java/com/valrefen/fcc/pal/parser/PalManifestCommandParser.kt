/*
 * Turns a single PAL manifest command line into a PalCommand. The line is tokenized and lexed by
 * PalParserCommandUtil into positional arguments and an options dictionary. The upper-cased first
 * argument selects the command, and the options become PalCommandOptions. File-based commands look
 * up their source names in palFileList, ignoring case. An empty, unknown or too-short command
 * throws IllegalArgumentException, and a missing file throws FileNotFoundException.
 */
package com.valrefen.fcc.pal.parser

import com.valrefen.fcc.pal.PalFileHelper.PalFile
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.fcc.pal.engine.PalCommandActivationMethod
import com.valrefen.fcc.pal.engine.PalCommandOptions
import java.io.File
import java.io.FileNotFoundException
import java.util.Locale

internal object PalManifestCommandParser {
    @Throws(FileNotFoundException::class)
    fun parseCommandLine(
        str: String,
        palFileList: List<PalFile>,
    ): PalCommand {
        // Positional words go into arguments, and option entries go into the dictionary that each
        // branch passes to PalCommandOptions.fromDict.
        val tokens = PalParserCommandUtil.lex(PalParserCommandUtil.tokenize(str))
        val arguments = tokens.arguments
        val optionList = tokens.options

        if (arguments.isEmpty()) {
            throw IllegalArgumentException("No command available")
        } else {
            // Uppercasing with Locale.ROOT makes the match ignore case without locale rules; under
            // a Turkish locale, "ifile" would otherwise not become "IFILE".
            return when (arguments[0].uppercase(Locale.ROOT)) {
                META_ALLOW_DEVICE_COMMAND -> {
                    PalCommand.AllowDevice(PalCommandOptions.fromDict(optionList))
                }
                META_BEGIN_DEVICE_CHECK_COMMAND -> {
                    // BeginDeviceCheck, Nop and EndDeviceCheck ignore any options and extra
                    // arguments.
                    PalCommand.BeginDeviceCheck
                }
                META_NOP_COMMAND -> {
                    PalCommand.Nop
                }
                META_REJECT_DEVICE_COMMAND -> {
                    PalCommand.RejectDevice(PalCommandOptions.fromDict(optionList))
                }
                META_APPLY_COMMAND -> {
                    PalCommand.Apply(PalCommandOptions.fromDict(optionList))
                }
                // IFILE, OFILE and RFILE differ only in activation method (none, cycle offline and
                // reboot). FIRMWARE is the same as IFILE except that it marks the write as
                // firmware.
                META_IFILE_COMMAND -> {
                    buildFileCommand(
                        arguments,
                        false,
                        PalCommandActivationMethod.NONE,
                        palFileList,
                        PalCommandOptions.fromDict(optionList),
                    )
                }
                META_OFILE_COMMAND -> {
                    buildFileCommand(
                        arguments,
                        false,
                        PalCommandActivationMethod.CYCLEOFFLINE,
                        palFileList,
                        PalCommandOptions.fromDict(optionList),
                    )
                }
                META_RFILE_COMMAND -> {
                    buildFileCommand(
                        arguments,
                        false,
                        PalCommandActivationMethod.REBOOT,
                        palFileList,
                        PalCommandOptions.fromDict(optionList),
                    )
                }
                META_FIRMWARE_COMMAND -> {
                    buildFileCommand(
                        arguments,
                        true,
                        PalCommandActivationMethod.NONE,
                        palFileList,
                        PalCommandOptions.fromDict(optionList),
                    )
                }
                META_END_DEVICE_CHECK_COMMAND -> {
                    PalCommand.EndDeviceCheck
                }
                // CONFIG needs a config type and a directory.
                META_CONFIG_COMMAND -> {
                    buildConfigCommand(arguments, PalCommandOptions.fromDict(optionList))
                }
                // DEVPKG takes a folder and resolves both EMV config files inside it.
                META_DEV_PACKAGE_COMMAND -> {
                    buildPackageCommand(arguments, palFileList, PalCommandOptions.fromDict(optionList))
                }
                else -> {
                    throw IllegalArgumentException("Command Invalid: ${arguments[0]}")
                }
            }
        }
    }

    /**
     * Resolves EMVCONTACT.XML and EMVCLESS.XML under the folder given as the second argument. For
     * example, "./emv" looks for "emv/EMVCONTACT.XML". Indexing [0] throws when no file in the
     * list matches either name.
     */
    private fun buildPackageCommand(
        arguments: List<String>,
        palFileList: List<PalFile>,
        options: PalCommandOptions,
    ): PalCommand {
        if (arguments.size < 2) {
            throw IllegalArgumentException("File write command must supply a file")
        }

        val filePath = arguments[1]
        val emvContact = relativeFolder(filePath, EMV_CONTACT_FILENAME)
        val emvCless = relativeFolder(filePath, EMV_CLESS_FILENAME)

        val emvContactFile = palFileList.filter { it.fileName.equals(emvContact, ignoreCase = true) }
        val emvClessFile = palFileList.filter { it.fileName.equals(emvCless, ignoreCase = true) }

        return PalCommand.WriteEmvConfigs(
            emvContactFile[0],
            emvClessFile[0],
            PalCommandActivationMethod.NONE,
            options
        )
    }

    /**
     * Joins a package folder and a file name. "." gives "EMVCONTACT.XML", "./emv" gives
     * "emv/EMVCONTACT.XML", "emv" gives "emv/EMVCONTACT.XML", and any path starting with ".."
     * throws.
     */
    fun relativeFolder(path: String, filename: String): String {
        return when {
            path == "." -> filename
            path.startsWith("./") -> "${path.substring(2)}/$filename"
            path.startsWith("..") -> throw IllegalArgumentException("PAL paths cannot use a parent directory.")
            else -> "$path/$filename"
        }
    }

    /**
     * A config command always activates by cycling offline. Any arguments past the third are
     * ignored.
     */
    private fun buildConfigCommand(
        arguments: List<String>,
        options: PalCommandOptions,
    ): PalCommand {
        if (arguments.size < 3) {
            throw IllegalArgumentException("Invalid config: $arguments")
        }

        val configType = arguments[1]
        val configDirectory = arguments[2]

        return PalCommand.Config(
            configType,
            configDirectory,
            PalCommandActivationMethod.CYCLEOFFLINE,
            options
        )
    }

    @Throws(FileNotFoundException::class)
    private fun buildFileCommand(
        arguments: List<String>,
        isFirmware: Boolean,
        activationMethod: PalCommandActivationMethod,
        palFileList: List<PalFile>,
        options: PalCommandOptions,
    ): PalCommand {
        // File write command must at least provide a filename
        if (arguments.size < 2) {
            throw IllegalArgumentException("File write command must supply a file")
        }

        // Name of the source file inside the package
        val sourceFilename = arguments[1]

        // Names are compared ignoring case, and when several files match, the first in the list is
        // used.
        val palFile = palFileList.filter { palFile ->
            palFile.fileName.equals(sourceFilename, ignoreCase = true)
        }.ifEmpty {
            throw FileNotFoundException("File $sourceFilename was not found in the ZIP file. Please confirm the package format and contents.")
        }

        // With no destination argument, only the last path part of the source is kept, so
        // "fw/app.bin" is written as "app.bin".
        val dest = if (arguments.size >= 3) {
            arguments[2]
        } else {
            // Default to the source file's name when no destination is supplied
            File(sourceFilename).name
        }

        // Return the command with the new details
        return PalCommand.FileWrite(
            palFile[0],
            dest,
            isFirmware,
            activationMethod,
            options
        )
    }

    // Command Literals
    private const val META_FIRMWARE_COMMAND = "FIRMWARE"
    /**
     * These literals are compared against the upper-cased first argument, so they must stay upper
     * case.
     */
    private const val META_IFILE_COMMAND = "IFILE"
    private const val META_OFILE_COMMAND = "OFILE"
    private const val META_RFILE_COMMAND = "RFILE"
    private const val META_APPLY_COMMAND = "APPLY"
    private const val META_NOP_COMMAND = "NOP"
    private const val META_ALLOW_DEVICE_COMMAND = "ALLOW-DEVICE"
    private const val META_REJECT_DEVICE_COMMAND = "REJECT-DEVICE"
    private const val META_BEGIN_DEVICE_CHECK_COMMAND = "BEGIN-DEVICE-CHECK"
    private const val META_END_DEVICE_CHECK_COMMAND = "END-DEVICE-CHECK"
    private const val META_CONFIG_COMMAND = "CONFIG"
    private const val META_DEV_PACKAGE_COMMAND = "DEVPKG"

    /**
     * These names are compared ignoring case against the file names in the package.
     */
    private const val EMV_CONTACT_FILENAME = "EMVCONTACT.XML"
    private const val EMV_CLESS_FILENAME = "EMVCLESS.XML"
}
