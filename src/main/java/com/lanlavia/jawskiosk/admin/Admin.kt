/*
 * Declares the administration contract for the kiosk: welcome message, default language, default
 * and tutor voices, installed voices and languages, settings transfer to or from a Uri or File,
 * diagnostics and settings history. Some calls return an Int directly, while the rest deliver
 * their outcome later through a Result listener. The retrieveSettings overloads funnel into two
 * abstract forms, one for Uri and one for File, so implementers supply only those two.
 */
package com.lanlavia.jawskiosk.admin

import android.content.Context
import android.net.Uri
import android.os.RemoteException
import com.lanlavia.jawskiosk.Result
import com.lanlavia.jawskiosk.SettingsHistoryData
import com.lanlavia.jawskiosk.VoiceData
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

interface Admin {

    /**
     * Chooses how applySettings treats imported settings; every applySettings overload that takes
     * a mode defaults it to REPLACE.
     */
    enum class ImportMode {
        REPLACE,
        MERGE
    }

    @Throws(RemoteException::class)
    fun enableWelcomeMessage(enable: Boolean): Int
    @Throws(RemoteException::class, JSONException::class)
    fun setWelcomeMessage(message: String, languageCode: String): Int
    @Throws(RemoteException::class)
    fun setDefaultLanguage(languageCode: String): Int
    @Throws(RemoteException::class, JSONException::class)
    fun setDefaultVoice(voiceData: VoiceData, resultListener: Result<Unit>)
    @Throws(RemoteException::class, JSONException::class)
    fun setTutorVoice(voiceData: VoiceData, resultListener: Result<Unit>)
    @Throws(RemoteException::class)
    fun getInstalledVoices(languageCode: String, resultListener: Result<List<VoiceData>>)
    @Throws(RemoteException::class, JSONException::class)
    fun uninstallVoice(voiceData: VoiceData, resultListener: Result<Unit>)
    @Throws(RemoteException::class)
    fun getInstalledLanguages(resultListener: Result<List<String>>)
    @Throws(RemoteException::class)
    fun removeLanguageSettings(languageCode: String): Int
    @Throws(FileNotFoundException::class)
    fun retrieveSettings(
        context: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        comment: String? = null,
        includeAdminPassword: Boolean = false,
        includeLicense: Boolean = false
    )

    // Shorter overloads delegate with the remaining flags set to false and no comment.
    @Throws(FileNotFoundException::class)
    fun retrieveSettings(
        context: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        comment: String? = null,
        includeAdminPassword: Boolean = false
    ) {
        // Trace: retrieveSettings(context, uri, listener) passes a null comment, then
        // includeAdminPassword false, then includeLicense false, ending here at the abstract
        // six-argument form.
        retrieveSettings(context, uri, resultListener, comment, includeAdminPassword, false)
    }

    @Throws(FileNotFoundException::class)
    fun retrieveSettings(context: Context, uri: Uri, resultListener: Result<Unit>, comment: String? = null) {
        retrieveSettings(context, uri, resultListener, comment, false)
    }

    @Throws(FileNotFoundException::class)
    fun retrieveSettings(context: Context, uri: Uri, resultListener: Result<Unit>) {
        retrieveSettings(context, uri, resultListener, null)
    }

    @Throws(FileNotFoundException::class)
    fun retrieveSettings(file: File, resultListener: Result<Unit>, comment: String? = null, includeAdminPassword: Boolean, includeLicense: Boolean)

    @Throws(FileNotFoundException::class)
    fun retrieveSettings(file: File, resultListener: Result<Unit>, comment: String?, includeAdminPassword: Boolean) {
        // Same chain as the Uri forms: retrieveSettings(file, listener) becomes (file, listener,
        // null, false, false).
        retrieveSettings(file, resultListener, comment, includeAdminPassword, false)
    }

    @Throws(FileNotFoundException::class)
    fun retrieveSettings(file: File, resultListener: Result<Unit>, comment: String?) {
        retrieveSettings(file, resultListener, comment, false)
    }

    @Throws(FileNotFoundException::class)
    fun retrieveSettings(file: File, resultListener: Result<Unit>) {
        retrieveSettings(file, resultListener, null)
    }

    /**
     * tag defaults to the literal "NA" when the caller omits it; both applySettings forms that
     * take a tag use that same default.
     */
    fun applySettings(
        context: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: ImportMode = ImportMode.REPLACE,
        tag: String = "NA"
    )

    fun applySettings(
        context: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: ImportMode = ImportMode.REPLACE
    )

    fun applySettings(context: Context, uri: Uri, resultListener: Result<Unit>)

    fun applySettings(
        file: File,
        resultListener: Result<Unit>,
        mode: ImportMode = ImportMode.REPLACE,
        tag: String = "NA"
    )

    fun applySettings(
        file: File,
        resultListener: Result<Unit>,
        mode: ImportMode = ImportMode.REPLACE
    )

    /**
     * Takes no mode or tag, so the import mode applied is left to the implementation.
     */
    @Deprecated("Use new API ")
    fun applySettings(file: File, resultListener: Result<Unit>)

    @Throws(RemoteException::class)
    fun getDiagnosticsData(resultListener: Result<JSONObject>)
    @Throws(RemoteException::class)
    fun getSettingsHistory(resultListener: Result<List<SettingsHistoryData>>)
}
