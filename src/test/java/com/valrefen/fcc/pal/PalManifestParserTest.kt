package com.valrefen.fcc.pal

import android.net.Uri
import com.valrefen.fcc.pal.engine.PalCommand
import com.valrefen.fcc.pal.engine.PalCommandActivationMethod
import com.valrefen.fcc.pal.engine.PalVerifyCommand
import com.valrefen.fcc.pal.parser.PalManifestParser
import com.valrefen.logger.LogShim
import java.io.FileNotFoundException
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PalManifestParserTest {
    private val uri = Uri.parse("file:///pal/TestPkg.zip")
    private val logger = LogShim(null)

    /**
     * The lambda opens a new stream on each call, so an entry can be read more than once, as the
     * hash check does with the manifest.
     */
    private fun file(name: String, text: String) =
        text.toByteArray().let { bytes -> PalFileHelper.PalFile(name, bytes.size.toLong()) { bytes.inputStream() } }

    private fun manifest(header: String, commands: String) = listOf(
        file("pkg/manifest.dat", "# test package\n$header\nENDHEADER\n$commands\n"),
        file("pkg/app.bin", "binary"),
        file("pkg/fw/boot.cfg", "config"),
        file("other/ignored.bin", "not in the manifest's folder"),
    )

    @Test
    fun manifestHeaderCommandsAndVerifyDatAreRead() {
        // IFILE installs app.bin, RFILE writes fw/boot.cfg as boot.cfg, and APPLY closes the list;
        // command paths are relative to pkg/.
        val files = manifest("NAME=TestPkg\nVERSION=1.2.3.4\nVARIANT=retail\nTYPE=FORMS\nTIMEOUT=90", "IFILE app.bin\nRFILE fw/boot.cfg boot.cfg\nAPPLY") +
            file("pkg/verify.dat", "NAME=TestPkg\nENDHEADER\nverifyfile app.bin abc123\nverifyversion 1.2.3.4\n")

        val manifest = PalManifestParser.buildManifest(files, uri, logger)

        assertEquals("TestPkg", manifest.name)
        assertEquals("1.2.3.4", manifest.version.toString())
        assertEquals("retail", manifest.variant)
        assertEquals("FORMS", manifest.type)
        assertEquals(90, manifest.timeout)
        // The package name is the last segment of the URI.
        assertEquals("TestPkg.zip", manifest.packageName)
        // The expected hash is the SHA-256 of the manifest.dat bytes in lowercase hex. "%02x"
        // gives two digits even for negative bytes, which Java formats as their unsigned value.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(files[0].getInputStream().readBytes())
            .joinToString("") { "%02x".format(it) }
        assertEquals(sha256, manifest.hash)

        assertEquals(3, manifest.commands.size)
        // IFILE gives no activation method, while RFILE gives REBOOT.
        val install = manifest.commands[0] as PalCommand.FileWrite
        assertEquals("app.bin", install.targetFileName)
        assertEquals(PalCommandActivationMethod.NONE, install.activationMethod)
        assertEquals("binary", String(install.sourceFile.getInputStream().readBytes()))
        val reboot = manifest.commands[1] as PalCommand.FileWrite
        assertEquals("boot.cfg", reboot.targetFileName)
        assertEquals(PalCommandActivationMethod.REBOOT, reboot.activationMethod)
        assertTrue(manifest.commands[2] is PalCommand.Apply)

        assertEquals(
            listOf(PalVerifyCommand.File("app.bin", "abc123"), PalVerifyCommand.Version("1.2.3.4")),
            manifest.verifyData!!.commands
        )
    }

    @Test
    fun verifyDatMayHaveBlankAndCommentLinesInItsHeader() {
        // Blank and comment lines inside verify.dat's header are skipped.
        val files = manifest("NAME=TestPkg\nVERSION=1.2.3.4", "IFILE app.bin") +
            file("pkg/verify.dat", "# checks\nNAME=TestPkg\n\nENDHEADER\nverifyversion 1.2.3.4\n")

        val manifest = PalManifestParser.buildManifest(files, uri, logger)

        assertEquals(listOf(PalVerifyCommand.Version("1.2.3.4")), manifest.verifyData!!.commands)
    }

    @Test
    fun commandVersionBoundsCompareNumerically() {
        val manifest = PalManifestParser.buildManifest(
            manifest("NAME=TestPkg\nVERSION=1.2.3.4", "IFILE app.bin --minver=5.2 --maxver=100"), uri, logger
        )
        val options = manifest.commands[0].options

        // Bounds compare as numbers, not text. "12" passes although it sorts below "5.2" as text,
        // and "06.80.1" passes despite its leading zero. "5.1" is under the minimum, and "101" is
        // over the maximum.
        assertTrue(options.isValidForFirmwareVersion("12"))
        assertTrue(options.isValidForFirmwareVersion("06.80.1"))
        assertFalse(options.isValidForFirmwareVersion("5.1"))
        assertFalse(options.isValidForFirmwareVersion("101"))
    }

    @Test
    fun invalidManifestsAreRejected() {
        // A missing VERSION and a SCHEDULED header both raise IllegalArgumentException. A command
        // naming an absent file, and a package with no manifest.dat, both raise
        // FileNotFoundException.
        assertThrows(IllegalArgumentException::class.java) {
            PalManifestParser.buildManifest(manifest("NAME=TestPkg", "APPLY"), uri, logger)
        }
        assertThrows(IllegalArgumentException::class.java) {
            PalManifestParser.buildManifest(manifest("NAME=TestPkg\nVERSION=1.0.0.0\nSCHEDULED=1", "APPLY"), uri, logger)
        }
        assertThrows(FileNotFoundException::class.java) {
            PalManifestParser.buildManifest(manifest("NAME=TestPkg\nVERSION=1.0.0.0", "IFILE missing.bin"), uri, logger)
        }
        assertThrows(FileNotFoundException::class.java) {
            PalManifestParser.buildManifest(listOf(file("pkg/app.bin", "binary")), uri, logger)
        }
    }
}
