package com.valrefen.fcc.pal.parser

import android.content.Context
import android.net.Uri
import com.valrefen.fcc.DriverMap
import com.valrefen.fcc.pal.PalFileHelper
import com.valrefen.fcc.pal.PalManifest
import com.valrefen.fcc.pal.PalProfile
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.fcc.pal.engine.PalCommandActivationMethod
import com.valrefen.fcc.pal.engine.PalEngineState
import com.valrefen.fcc.pal.engine.PalInstallationDetail
import com.valrefen.fcc.pal.engine.PalManifestResult
import com.valrefen.fcc.pal.engine.PalUpdateOperationFailedException
import com.valrefen.logger.Logger
import com.valrefen.poilib.PoiDeviceDriver
import com.valrefen.poilib.SemanticVersion
import com.valrefen.poilib.properties.PoiDeviceProperties
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Locale
import java.util.UUID

/**
 * This class will parse the manifest zip contents and return a PalEngineState. This should be passed to the engine for processing.
 */
object PalManifestParser {
    private const val MANIFEST_FILENAME = "manifest.dat"
    private const val VERIFY_DAT_FILENAME = "verify.dat"

    /**
     * Parses a zipped manifest and returns an engine state which can be used by the PAL Install Engine.
     *
     * @param id The unique ID for the current Manifest Update operations.
     * @param driver The driver that will be used in the process.
     * @param manifestUri The path of the zipped profile.
     * @param properties The PoiDeviceProperties of the device.
     * @param context [Context] of the calling application.
     * @param logger The logger that the manifest module will use for logging.
     */
    @Throws(IOException::class)
    fun parseManifestZip(id: UUID, driver: PoiDeviceDriver, manifestUri: Uri, properties: PoiDeviceProperties, context: Context, logger: Logger) : PalEngineState {
        val replaceMap = buildStringReplacements(properties)
        val zipContents = PalFileHelper.getFiles(manifestUri, context, logger)
        val manifests = ArrayList<PalManifest>()
        val errors = ArrayList<PalManifestResult>()

        // if a profile exists in the zip, use it. Otherwise operate the program as if a profile was not provided
        val profile = getProfile(zipContents, replaceMap)
        if (profile == null) {
            try {
                manifests.add(buildManifest(zipContents, manifestUri, logger))
            }
            catch(ex: Exception) {
                val opEx = PalUpdateOperationFailedException("The manifest [Unknown] could not be installed.", ex)
                logger.e(opEx.message, ex)

                // A failed manifest is reported under a placeholder name and version 0.0.0 because
                // its header was never read.
                val failedManifest = PalManifest("[Unknown]", SemanticVersion.parse("0.0.0"), manifestUri, null)
                errors.add(PalManifestResult(failedManifest, false, PalInstallationDetail.Failed, exception = opEx))
            }

            val engineState = PalEngineState(id,
                PalProfile(manifestUri, manifests),
                level = PalCommandActivationMethod.NONE,
                driver = driver)

            // Failures go only into manifestProgress; the profile holds just the manifests that
            // parsed.
            errors.forEach { engineState.manifestProgress.add(it) }

            return engineState
        }

        // if we have a profile, get a list of contents from each file in the profile
        val processFileList =  filterFiles(zipContents, profile)

        // loop through file list and process each individual manifest
        profile.getInputStream().bufferedReader().readLines()
            .filter{ line -> line.trim().isNotEmpty() }
            .forEach manifestLoop@{manifestName ->
                try {
                    // Each manifest fails on its own. Its error is recorded and the remaining
                    // manifests are still processed.
                    manifests.add(buildManifest(manifestName, properties, processFileList, manifestUri, logger))
                }
                catch(ex: Exception) {
                    val opEx = PalUpdateOperationFailedException("The manifest $manifestName could not be installed.", ex)
                    logger.e(opEx.message, ex)

                    errors.add(PalManifestResult(
                        manifest = PalManifest(manifestName, SemanticVersion.parse("0.0.0"), manifestUri, null),
                        manifestInstalled = false,
                        installationDetail = PalInstallationDetail.Failed,
                        exception = opEx
                    ))
                }
            }

        // When a name repeats, the later manifest replaces the earlier one. LinkedHashMap keeps
        // the slot of the first occurrence, and the warning names the variant being dropped.
        val manifestsByName = LinkedHashMap<String, PalManifest>()
        for(manifest in manifests) {
            if (manifestsByName.containsKey(manifest.name)) {
                val oldManifest = manifestsByName[manifest.name]
                logger.w("Skipping manifest " + oldManifest?.name + " with variant " + oldManifest?.variant)
            }
            manifestsByName[manifest.name] = manifest
        }

        val engineState = PalEngineState(id, PalProfile(manifestUri, manifestsByName.values.toMutableList()), level = PalCommandActivationMethod.NONE, driver = driver)
        errors.forEach{ engineState.manifestProgress.add(it) }

        return engineState
    }

    private fun buildManifest(manifestName: String, properties: PoiDeviceProperties, fileList: List<PalFileHelper.PalFile>, manifestUri: Uri, logger: Logger): PalManifest {
        // get the files needed to process each individual manifest
        val manifestFiles = getManifestFiles(manifestName, properties, fileList, logger)
        return buildManifest(manifestFiles, manifestUri, logger)
    }

    @Throws(PalUpdateOperationFailedException::class, FileNotFoundException::class)
    fun buildManifest(manifestFiles: List<PalFileHelper.PalFile>, manifestUri: Uri, logger: Logger): PalManifest {
        // find the manifest in the list of files
        val (manifestFile, verifyDatFile) = findManifestFiles(manifestFiles)

        // filter out the manifest files that aren't inside the manifest so only those will get processed
        val filteredManifestFiles =  filterFiles(manifestFiles, manifestFile)

        // parse the manifest and get a list of commands to evaluate
        val parsedManifest = parseManifestFile(manifestFile.getInputStream().bufferedReader().readLines(), filteredManifestFiles, manifestUri, manifestFile.hash)

        // if there's a verify.dat, load the dat commands
        verifyDatFile?.getInputStream()?.bufferedReader()?.readLines()?.let { dataLines ->
            PalVerifyDatParser.parse(dataLines, parsedManifest, logger)
        }

        return parsedManifest
    }

    /**
     * The prefix match ignores case. A parent with no '/' has an empty root, so every other file
     * is kept.
     */
    private fun filterFiles(fileList: List<PalFileHelper.PalFile>, parentEntry: PalFileHelper.PalFile): List<PalFileHelper.PalFile> {
        val root = getRoot(parentEntry)
        return fileList
            .filter{ it.fileName.startsWith(root, ignoreCase = true) && it != parentEntry }
            .map {
                // Names are made relative to the parent's folder, e.g. root "pkg/a/" turns
                // "pkg/a/bin/x" into "bin/x". The stream factory is passed on without being
                // opened.
                PalFileHelper.PalFile(it.fileName.drop(root.length), it.fileSize, it.getInputStream)
            }
    }

    private fun getProfile(fileList: List<PalFileHelper.PalFile>, stringReplacements: HashMap<String, String>) : PalFileHelper.PalFile? {
        // The driver-specific profile is tried before the generic one. The first name with exactly
        // one match wins, and two matches for the same name throw.
        for (profile in dictionaryReplace(listOf("profile-{driver}.dat", "profile.dat"), stringReplacements)) {
            // Only the last path segment is compared, so a profile is found in any folder.
            val matchingProfiles = fileList.filter{ getFilenameFromPath(it.fileName).equals(profile, ignoreCase = true) }

            if (matchingProfiles.size > 1) throw IllegalArgumentException("Multiple matching profiles files were found. Please confirm the package format and contents.")
            if (matchingProfiles.size == 1) return matchingProfiles.first()
        }

        // if there is no profile.dat in the list... we can assume it wasn't necessary
        return null
    }

    private fun getManifestFiles(manifestName: String, properties: PoiDeviceProperties, manifestFiles: List<PalFileHelper.PalFile>, logger: Logger): List<PalFileHelper.PalFile> {
        val manifest = dictionaryReplace(manifestName, buildStringReplacements(properties))
        // The full relative path must equal "<name>.palpkg" after {driver} and {devtype}
        // substitution, ignoring case. Zero matches or more than one match throws.
        val manifestFileName = manifestFiles.filter{ it.fileName.equals("$manifest.palpkg", ignoreCase = true) }
        if (manifestFileName.size > 1) throw IllegalArgumentException("More than one item matched manifest name $manifest. Please confirm the package format and contents.")
        if (manifestFileName.isEmpty()) throw FileNotFoundException("Manifest $manifest was not found. Please confirm the package format and contents.")

        val zippedManifest = manifestFileName.first().getInputStream

        return PalFileHelper.unZipPalPkg(zippedManifest, logger)
    }

    private fun findManifestFiles(files: List<PalFileHelper.PalFile>) : ManifestDatFiles {
        val verifyDatFiles = files.filter{ getFilenameFromPath(it.fileName).equals(VERIFY_DAT_FILENAME, ignoreCase = true) }

        val verifyDats = verifyDatFiles
            .associateBy { getRoot(it) }

        val manifests = files.filter{ getFilenameFromPath(it.fileName).equals(MANIFEST_FILENAME, ignoreCase = true) }
        if (manifests.isEmpty()) throw FileNotFoundException("Manifest.dat file was not found. Please confirm the package format and contents.")
        if (manifests.size > 1) throw IllegalArgumentException("Multiple manifest.dat files were found. Please confirm the package format and contents.")

        val manifestFile = manifests.first()
        // verify.dat is used only when it sits in the same folder as manifest.dat. A verify.dat
        // elsewhere is ignored.
        val verifyData = verifyDats[getRoot(manifestFile)]

        return ManifestDatFiles(manifestFile, verifyData)
    }

    private fun parseManifestFile(readerLines: List<String>, palFileList: List<PalFileHelper.PalFile>, manifestUri: Uri, manifestHash: String? = null, logger: Logger? = null): PalManifest {
        val headers = HashMap<String, Any>() // this is where the header values will be stored
        var lineIndex = 0

        for (line in readerLines) {
            val trimmedLine = line.trim()
            // Skipped lines still advance lineIndex, so parseManifestCommands resumes at the exact
            // line where the header stopped.
            if (trimmedLine == "" || trimmedLine[0] == '#') { lineIndex++; continue } // ignore blank and comment lines

            val spaceIndex = trimmedLine.indexOf(" ")
            val equalsIndex = trimmedLine.indexOf("=")

            // A line ends the header when it has no '=' or has a space before the first '='. For
            // example, "NAME=Pkg" is stored as a header, while "COPY a=b" ends the header and is
            // kept as the first command. A trimmed line never starts with a space, so spaceIndex
            // is never 0.
            if (equalsIndex < 0 || equalsIndex >= spaceIndex && spaceIndex > 0) {
                // If there's no equal sign, or a space before the equalsIndex, then this
                // can either be ENDHEADER or the start of commands that need to be processed
                val isEndHeader = trimmedLine.uppercase(Locale.ROOT) == "ENDHEADER"
                // ENDHEADER is consumed so command parsing starts after it. Any other line that
                // ends the header is re-read as a command.
                lineIndex += if (isEndHeader) 1 else 0

                break
            } else {
                // This line contains a name/value pair, store it for later
                val name = trimmedLine.substring(0, equalsIndex).trim().uppercase(Locale.ROOT)
                val value = trimmedLine.substring(equalsIndex + 1).trim()

                PalManifestHeaderParser.parseHeaderLine(name, value, headers, lineIndex, logger)
            }
            lineIndex++
        }

        // An "as?" cast turns a value of the wrong type into null, so it is rejected the same way
        // as a missing header.
        val name = headers["NAME"] as? String
        if (name == null) throw IllegalArgumentException("Manifest name not provided")

        val version = headers["VERSION"] as? SemanticVersion
        if (version == null) throw IllegalArgumentException("Manifest version not provided")

        val manifest = PalManifest(name, version, manifestUri, manifestHash)
        // A missing SCHEDULED header keeps the PalManifest default.
        manifest.useSchedule = headers["SCHEDULED"] as? Boolean ?: manifest.useSchedule
        manifest.description = headers["DESCRIPTION"] as? String
        manifest.variant = headers["VARIANT"] as? String

        // Commands are parsed before the scheduling check, so a bad command line throws first.
        manifest.commands = parseManifestCommands(readerLines, palFileList, lineIndex, manifestUri)

        manifest.type = headers["TYPE"] as? String
        manifest.timeout = headers["TIMEOUT"] as? Int

        if (manifest.useSchedule) {
            // Right now, scheduling isn't supported. Throw an error if they try to use it.
            throw IllegalArgumentException("Android POI Application Loader does not support scheduling.")
        }

        return manifest
    }

    private fun parseManifestCommands(readerLines: List<String>, palFileList: List<PalFileHelper.PalFile>, startingIndex: Int, manifestUri: Uri) : MutableList<PalCommand> {
        val commands = mutableListOf<PalCommand>()
        var readerLineIndex = startingIndex

        while(readerLineIndex < readerLines.size) {
            val line = readerLines[readerLineIndex].trim()

            if (line == "" || line[0] == '#') { readerLineIndex++; continue } // ignore blank lines and comments

            // This is where the actual commands will be processed
            commands.add(PalManifestCommandParser.parseCommandLine(line, palFileList))

            readerLineIndex ++
        }

        return commands
    }

    /**
     * With driver name D and product name P, {driver} becomes "D" and {devtype} becomes "D-P".
     */
    private fun buildStringReplacements(properties: PoiDeviceProperties): HashMap<String, String> {
        return hashMapOf("{driver}" to DriverMap.getDriverNameForServer(properties.driver),
            "{devtype}" to "${DriverMap.getDriverNameForServer(properties.driver)}-${properties.productName}")
    }

    /**
     * Returns a list of strings with all appropriate replacements made
     */
    fun dictionaryReplace(messages: List<String>, replaceWith: HashMap<String, String>): List<String> {
        return messages.map { dictionaryReplace(it, replaceWith) }
    }

    /**
     * Returns a string with all appropriate replacements made
     */
    private fun dictionaryReplace(message: String, replaceWith: HashMap<String, String>): String {
        var newString = message

        // Matching ignores case. Neither key contains the other, so HashMap iteration order does
        // not change the result.
        replaceWith.forEach { key, value ->
            newString = newString.replace(key, value, true)
        }

        return newString
    }

    private fun getFilenameFromPath(path: String): String? {
        return Uri.parse(path).lastPathSegment
    }

    private fun getRoot(parentEntry: PalFileHelper.PalFile): String {
        // lastIndexOf gives -1 when there is no '/', which yields an empty root.
        val rootEndingIndex = parentEntry.fileName.lastIndexOf("/") + 1

        return parentEntry.fileName.substring(0, rootEndingIndex)
    }
}
