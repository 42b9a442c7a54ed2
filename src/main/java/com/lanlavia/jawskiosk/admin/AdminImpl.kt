/*
 * Implements the admin operations by forwarding them to a ServiceConnector: applying and exporting
 * settings, settings history, diagnostics, languages, voices and the welcome message. Each public
 * entry point first calls checkInitialized from BaseClient. The applySettings overloads test
 * method levels with isMethodSupported from highest to lowest and use the first one that passes,
 * so the service gets the richest call it accepts. Settings import and export run on a new
 * single-thread executor, and results go back through the Result listener rather than a return
 * value. Language codes are turned into Locale strings before they reach the service.
 */
package com.lanlavia.jawskiosk.admin

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.RemoteException
import com.lanlavia.jawskiosk.JAWSResult
import com.lanlavia.jawskiosk.JAWSSpeechParams
import com.lanlavia.jawskiosk.Result
import com.lanlavia.jawskiosk.ServiceConnector
import com.lanlavia.jawskiosk.SettingsHistoryData
import com.lanlavia.jawskiosk.SettingsWriter
import com.lanlavia.jawskiosk.VoiceData
import com.lanlavia.jawskiosk.WelcomeMessageJsonData
import com.lanlavia.jawskiosk.utils.BaseClient
import com.lanlavia.jawskiosk.utils.FileSettingsWriter
import com.lanlavia.jawskiosk.utils.UriSettingsWriter
import java.io.File
import java.io.FileNotFoundException
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * Gets serviceConnector, checkInitialized and isMethodSupported from BaseClient; it holds no state
 * of its own.
 */
internal class AdminImpl(serviceConnector: ServiceConnector): BaseClient(serviceConnector), Admin {

    override fun applySettings(file: File, resultListener: Result<Unit>) {

        checkInitialized()
        // Both the support check and the call run on this executor's thread. At level 19 the call
        // is queued again on the same single-thread executor, so it runs only after this outer
        // task returns.
        val service = Executors.newSingleThreadExecutor()
        service.execute {
            // The file overload without a mode checks 19, then 2, then falls back to
            // changeSettings. Level 12 is never tried here, so a service at level 12 takes the
            // level-2 path.
            if (isMethodSupported(19)) {
                service.execute {
                    // With no mode given, the import uses REPLACE and the tag "NA".
                    serviceConnector.changeSettingsByListener(
                        file,
                        resultListener,
                        Admin.ImportMode.REPLACE,
                        getChangeSettingsParamList("NA")
                    )
                }
            } else if (isMethodSupported(2)) {
                serviceConnector.changeSettingsBy(file, resultListener)
            } else {
                // Lowest fallback: the call passes no mode or tag, and no failure is reported for
                // lack of support.
                serviceConnector.changeSettings(file, resultListener)
            }
        }
    }

    override fun applySettings(
        applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>
    ) {
        checkInitialized()

        val service = Executors.newSingleThreadExecutor()
        service.execute {
            // Checked in order 19, 12, 2. Each higher level adds arguments: 12 adds nothing beyond
            // the listener, and 19 adds mode and tag.
            if (isMethodSupported(19)) {
                service.execute {
                    serviceConnector.changeSettingsByListener(
                        applicationContext,
                        uri,
                        resultListener,
                        Admin.ImportMode.REPLACE,
                        getChangeSettingsParamList("NA")
                    )
                }
            } else if (isMethodSupported(12)) {
                service.execute {
                    serviceConnector.changeSettingsByListener(
                        applicationContext,
                        uri,
                        resultListener
                    )
                }
            } else if (isMethodSupported(2)) {
                serviceConnector.changeSettingsBy(applicationContext, uri, resultListener)
            } else {
                serviceConnector.changeSettings(applicationContext, uri, resultListener)
            }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    override fun applySettings(file: File, resultListener: Result<Unit>, mode: Admin.ImportMode) {
        checkInitialized()
        val service = Executors.newSingleThreadExecutor()
        // Unlike the overloads without a mode, the support checks run on the caller's thread and
        // only the connector call is handed to the executor.
        if (isMethodSupported(19)) {
            service.execute {
                serviceConnector.changeSettingsByListener(
                    file,
                    resultListener,
                    mode,
                    getChangeSettingsParamList("NA")
                )
            }
        } else if (isMethodSupported(12)) {
            service.execute {
                serviceConnector.changeSettingsByListener(file, resultListener, mode)
            }
        } else if (isMethodSupported(2)) {
            service.execute {
                serviceConnector.changeSettingsBy(file, resultListener, mode)
            }
        } else {
            // There is no mode-less fallback here. The failure is reported at once on the caller's
            // thread, and nothing is queued on the executor.
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)
        }
    }

    override fun applySettings(
        applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode
    ) {
        checkInitialized()
        val service = Executors.newSingleThreadExecutor()
        // The same 19, 12, 2 order as the file overload with a mode. The caller's mode is passed
        // at every level.
        if (isMethodSupported(19)) {
            service.execute {
                serviceConnector.changeSettingsByListener(
                    applicationContext,
                    uri, resultListener,
                    mode,
                    getChangeSettingsParamList("NA")
                )
            }
        } else if (isMethodSupported(12)) {
            service.execute {
                serviceConnector.changeSettingsByListener(
                    applicationContext,
                    uri, resultListener,
                    mode
                )
            }
        } else if (isMethodSupported(2)) {
            service.execute {
                serviceConnector.changeSettingsBy(
                    applicationContext,
                    uri, resultListener,
                    mode
                )
            }
        } else {
            // Reported synchronously on the calling thread, as in the file overload.
            resultListener.onFailure(JAWSResult.METHOD_NOT_SUPPORTED)

        }
    }

    @Throws(FileNotFoundException::class)
    override fun retrieveSettings(
        file: File,
        resultListener: Result<Unit>,
        comment: String?,
        includeAdminPassword: Boolean,
        includeLicense: Boolean
    ) {
        // Wraps the file in a SettingsWriter so that file and Uri exports share one private path.
        retrieveSettings(
            FileSettingsWriter(file),
            resultListener,
            comment,
            includeAdminPassword,
            includeLicense
        )
    }

    @Throws(FileNotFoundException::class)
    override fun retrieveSettings(
        context: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        comment: String?,
        includeAdminPassword: Boolean,
        includeLicense: Boolean
    ) {
        // UriSettingsWriter writes through the caller's content resolver, so the Uri must be
        // writable by that context.
        val contentResolver = context.contentResolver
        retrieveSettings(
            UriSettingsWriter(uri, contentResolver),
            resultListener,
            comment,
            includeAdminPassword,
            includeLicense
        )
    }

    private fun retrieveSettings(
        settingsWriter: SettingsWriter,
        resultListener: Result<Unit>,
        comment: String?,
        includeAdminPassword: Boolean = false,
        includeLicense: Boolean = false
    ) {
        // The public overloads reach this method without their own checkInitialized call, so this
        // one guards both.
        checkInitialized()
        val service = Executors.newSingleThreadExecutor()
        service.execute {
            // The date is read when the task runs on the worker thread, not when the call is made.
            val currentDate = LocalDate.now()
            serviceConnector.getSettings(
                settingsWriter,
                if (comment == null) "From_API_" + DateTimeFormatter.ISO_DATE.format(currentDate)
                else comment,
                resultListener,
                includeAdminPassword,
                includeLicense
            )
        }
    }

    @Throws(RemoteException::class)
    override fun getSettingsHistory(resultListener: Result<List<SettingsHistoryData>>) {
        checkInitialized()
        // Public history requests always ask for at most 100 entries. The private overload checks
        // initialization again, which does no harm.
        getSettingsHistory(100, resultListener)
    }

    @Throws(RemoteException::class)
    private fun getSettingsHistory(
        limit: Int,
        resultListener: Result<List<SettingsHistoryData>>
    ) {
        checkInitialized()
        // Runs on the caller's thread. Any RemoteException from the connector goes back to the
        // caller.
        serviceConnector.getSettingsHistory(limit, resultListener)
    }

    @Throws(RemoteException::class)
    override fun getDiagnosticsData(resultListener: Result<JSONObject>) {
        checkInitialized()
        serviceConnector.getDiagnosticsData(resultListener)
    }

    @Throws(RemoteException::class)
    override fun removeLanguageSettings(languageCode: String): Int {
        checkInitialized()
        // Hyphens become underscores and the code is split into at most three parts. For example,
        // "en-US" gives ["en","US"], then Locale("en","US"), then "en_US". Parts after the third
        // are ignored.
        val languageCodeList = languageCode.replace("-", "_").split("_")
        // Locale lowercases the language and uppercases the country, so "EN-us" also becomes
        // "en_US". An empty code gives one empty part and an empty locale string.
        val locale = when (languageCodeList.size) {
            1 -> Locale(languageCodeList[0])
            2 -> Locale(languageCodeList[0], languageCodeList[1])
            else -> Locale(languageCodeList[0], languageCodeList[1], languageCodeList[2])
        }

        // Returns the connector's integer status as is.
        return serviceConnector.removeLanguageSettings(locale.toString())
    }

    @Throws(RemoteException::class)
    override fun getInstalledLanguages(resultListener: Result<List<String>>) {
        checkInitialized()
        serviceConnector.getInstalledLanguages(resultListener)
    }

    private fun getChangeSettingsParamList(tag: String): List<JAWSSpeechParams> {
        // Wraps the tag as a single speech parameter named "AdminSettingsTAG". The service
        // receives the tag through this parameter.
        return listOf(JAWSSpeechParams("AdminSettingsTAG", tag))
    }

    override fun applySettings(
        file: File,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode,
        tag: String
    ) {
        checkInitialized()
        // Tagged overloads make no support check and use no executor. The connector is called
        // directly on the caller's thread.
        serviceConnector.changeSettingsByListener(
            file,
            resultListener,
            mode,
            getChangeSettingsParamList(tag)
        )
    }

    override fun applySettings(
        applicationContext: Context,
        uri: Uri,
        resultListener: Result<Unit>,
        mode: Admin.ImportMode,
        tag: String
    ) {
        checkInitialized()
        // Same as the tagged file overload. The Uri is read through the given context.
        serviceConnector.changeSettingsByListener(
            applicationContext,
            uri,
            resultListener,
            mode,
            getChangeSettingsParamList(tag)
        )
    }

    @Throws(RemoteException::class)
    override fun getInstalledVoices(languageCode: String, resultListener: Result<List<VoiceData>>) {
        checkInitialized()
        // The language code is passed as given, without the Locale normalization used for removal
        // or the default language.
        serviceConnector.getInstalledVoices(languageCode, resultListener)
    }

    @Throws(RemoteException::class, JSONException::class)
    override fun uninstallVoice(voiceData: VoiceData, resultListener: Result<Unit>) {
        checkInitialized()
        // Runs synchronously on the caller's thread. The outcome arrives through the listener.
        serviceConnector.uninstallVoice(voiceData, resultListener)
    }

    @Throws(RemoteException::class, JSONException::class)
    override fun setDefaultVoice(voiceData: VoiceData, resultListener: Result<Unit>) {
        checkInitialized()
        serviceConnector.setDefaultVoice(voiceData, resultListener)
    }

    @Throws(RemoteException::class, JSONException::class)
    override fun setTutorVoice(voiceData: VoiceData, resultListener: Result<Unit>) {
        checkInitialized()
        serviceConnector.setTutorVoice(voiceData, resultListener)
    }

    @Throws(RemoteException::class)
    override fun setDefaultLanguage(languageCode: String): Int {
        checkInitialized()
        // Same normalization as removeLanguageSettings. For example, "fr_ca" becomes "fr_CA".
        val languageCodeList = languageCode.replace("-", "_").split("_")
        val locale = when (languageCodeList.size) {
            1 -> Locale(languageCodeList[0])
            2 -> Locale(languageCodeList[0], languageCodeList[1])
            else -> Locale(languageCodeList[0], languageCodeList[1], languageCodeList[2])
        }

        return serviceConnector.setDefaultLanguage(locale.toString())
    }

    @SuppressLint("SuspiciousIndentation")
    @Throws(RemoteException::class, JSONException::class)
    override fun setWelcomeMessage(message: String, languageCode: String): Int {
        checkInitialized()
        val languageCodeList = languageCode.replace("-", "_").split("_")
        // The locale is built before the blank check, so a malformed code with a blank message
        // still goes through Locale construction.
        val locale = when (languageCodeList.size) {
            1 -> Locale(languageCodeList[0])
            2 -> Locale(languageCodeList[0], languageCodeList[1])
            else -> Locale(languageCodeList[0], languageCodeList[1], languageCodeList[2])
        }
                // isBlank also rejects whitespace-only text such as "   ". The service is never
                // contacted in that case.
                if (message.isBlank())
                    return 10 // Error code 10 for a blank message
        // The message text and the normalized locale string are sent together as one
        // WelcomeMessageJsonData.
        return serviceConnector.setWelcomeMessage(WelcomeMessageJsonData(message,
            locale.toString()
        ))
    }

    @Throws(RemoteException::class)
    override fun enableWelcomeMessage(enable: Boolean): Int {
        // The flag goes straight to the connector, and its integer status is returned as the
        // result.
        return serviceConnector.enableWelcomeMessage(enable)
    }

}
