/*
 * Stores remote management commands in a local SQLite table and moves each one through execution
 * and status reporting. A sync pulls commands from amaApi and inserts them with prepareCommand. It
 * then prunes stale foreground rows, runs background commands at once, and returns the foreground
 * ones in the result so the caller can pass them to executeCommand. executeCommand is guarded by a
 * non-blocking lock and dispatches by command type to upload, download or generic handlers, which
 * call commandExecCallback, move files through azureApi and finish in
 * handleCommandTerminalStatusEvent. Each server report that fails leaves a marker in the row for
 * performMaintenance to retry, and a row is deleted once its terminal event is reported.
 */
package com.valrefen.network.ama

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase

import com.valrefen.logger.Logger
import com.valrefen.network.ama.exceptions.AmaApiException
import com.valrefen.network.ama.exceptions.AmaManagerBusyException
import com.valrefen.network.ama.exceptions.CommandInterruptedException
import com.valrefen.network.ama.exceptions.CommandNotSupportedException
import com.valrefen.network.ama.interfaces.AmaApi
import com.valrefen.network.ama.interfaces.AmaManager
import com.valrefen.network.ama.interfaces.CommandExecutionCallback
import com.valrefen.network.ama.interfaces.SyncAmaCommandsCallback
import com.valrefen.network.ama.models.Command
import com.valrefen.network.ama.models.CommandEvent
import com.valrefen.network.ama.models.CommandEventMessage
import com.valrefen.network.ama.models.CommandExecutionData
import com.valrefen.network.ama.models.CommandExecutionResult
import com.valrefen.network.ama.models.CommandExecutionType
import com.valrefen.network.ama.models.CommandStatus
import com.valrefen.network.ama.models.CommandTerminalStatus
import com.valrefen.network.ama.models.CommandType
import com.valrefen.network.ama.models.DownloadFirmwareFile
import com.valrefen.network.ama.models.PreparedCommand
import com.valrefen.network.ama.models.SyncAmaCommandsResult
import com.valrefen.network.ama.testing.AmaTestingExecutionErrorStep
import com.valrefen.network.ama.testing.AmaTestingManager
import com.valrefen.network.azure.exceptions.DownloadFailureException
import com.valrefen.network.azure.exceptions.UploadFailureException
import com.valrefen.network.azure.interfaces.AzureApi

import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.locks.ReentrantLock

// Commands Table
/**
 * How often the terminal status of a command is reported before it is given up.
 */
private const val maxTerminalStatusReportingAttempts = 3

/**
 * Rows still waiting to run: no terminal status yet and no unsent reporting event, oldest first. A
 * row whose last event report failed is skipped here until performMaintenance re-sends that event
 * and clears commandReportingEvent.
 */
private val SELECT_ALL_PREPARED_CMD: String = "SELECT * FROM preparedCommands WHERE terminalStatus IS NULL AND commandReportingEvent IS NULL ORDER BY dateAdded ASC;"
/**
 * Rows that finished but whose terminal event has not reached the server. Once
 * terminalStatusReportingAttempts reaches 3 a row no longer matches and stays in the table
 * untouched.
 */
private val SELECT_ALL_REQUIRES_SERVER_TERMINAL_STATUS_UPDATE_CMD: String = "SELECT * FROM preparedCommands WHERE terminalStatus IS NOT NULL AND terminalStatusReportingAttempts < $maxTerminalStatusReportingAttempts ORDER BY dateAdded ASC;"
private val UPDATE_TERMINAL_STATUS_CMD: String = "UPDATE preparedCommands SET terminalStatus = ? WHERE commandIdentifier = ?;"
/**
 * Counts the attempt and stamps its start in one statement; executeBeforeCommand re-reads the row
 * afterwards and treats a count of 1 as the first attempt.
 */
private val UPDATE_EXECUTE_BEFORE_CMD: String = "UPDATE preparedCommands SET executionAttempts = executionAttempts + 1, lastExecutionStartTime = current_timestamp WHERE commandIdentifier = ?;"
/**
 * The %s is filled with one placeholder per foreground id kept by the server, so only rows with
 * commandType 0 or 5 whose id is not in that list are deleted.
 */
private val REMOVE_TARGETED_DEVICE_FOREGROUND_PREPARED_COMMANDS: String = "DELETE FROM preparedCommands WHERE commandType IN (0, 5) AND commandIdentifier NOT IN(%s);"

/**
 * Doubles as the SQLite helper for its own command table (database version 1), the public
 * AmaManager and the AmaTestingManager hooks, so all command state lives in the preparedCommands
 * table and not in memory.
 */
class AmaManagerImpl(context: Context, private val amaApi: AmaApi, private val azureApi: AzureApi, private val commandExecCallback: CommandExecutionCallback, private var logger: Logger) : DatabaseHelper(context, "AMA_COMMANDS_DATABASE.db", 1), AmaManager, AmaTestingManager {

    /**
     * Taken with tryLock in executeCommand, so a second execution started while one is running
     * fails at once with AmaManagerBusyException instead of waiting.
     */
    private val commandExecLock = ReentrantLock()
    /**
     * Set at the start of each executeCommand from the testing callback and reset in its finally
     * block. It is read by reportCommandEvent, handleUpload, downloadFile and
     * handleCommandTerminalStatusEvent to force one chosen step to fail.
     */
    private var testingErrorStep: AmaTestingExecutionErrorStep? = null
    private var amaTestingCommandExecutionCallback: ((String)-> AmaTestingExecutionErrorStep)? = null

    /**
     * Notified with every result of syncAmaCommandsFromServer; being a set, registering the same
     * callback twice still notifies it once.
     */
    private val callbacks = HashSet<SyncAmaCommandsCallback>();

    /**
     * Called by the helper when the database is first created; the table is the only storage for
     * command state.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // commandIdentifier is the primary key, which makes a repeated insert throw the
        // SQLiteConstraintException that prepareCommand relies on; dateAdded defaults to the
        // insert time and gives every query its order.
        val createCommandsTable = "CREATE TABLE preparedCommands (" +
            "commandIdentifier TEXT PRIMARY KEY, " +           // Unique command identifier
            "commandType INTEGER NOT NULL, " +                 // Type of the command
            "commandMessage TEXT, " +                          // Command message in JSON format
            "commandReportingEvent TEXT, " +                   // Reference CommandEvent, an event that was tried to be reported to the server but failed
            "commandStatus TEXT, " +                           // Reference CommandStatus
            "terminalStatus TEXT, " +                          // Reference CommandTerminalStatus, command completed with this terminal status
            "terminalStatusReportingAttempts INTEGER NOT NULL DEFAULT(0), " +
            "executionAttempts INTEGER NOT NULL DEFAULT(0), " +         // The number of attempts executing the command
            "lastExecutionStartTime TEXT, " +                  // The date the last execution started
            "lastExecutionEndTime TEXT, " +                    // The date the last execution ended
            "localDownloadPath TEXT," +                        // The local file download path
            "dateAdded TEXT NOT NULL DEFAULT current_timestamp" +
            ");"

        db.execSQL(createCommandsTable)

    }

    /**
     * Replaces the logger used by all later calls; the one given to the constructor is used until
     * then.
     */
    override fun setLogger(logger: Logger) {
        this.logger = logger
    }

    /**
     * Deletes every stored command row before clearing the API credentials, so no command outlives
     * the registration that fetched it; the result is only what amaApi.clearCredentials returns.
     */
    override fun clearCredentials(): Boolean {
        writeOperation {
            val deleted = delete("preparedCommands", null, null)
            logger.d("Deleted $deleted record(s) from the DB from clearing AMA credentials")
        }
        return amaApi.clearCredentials()
    }

    /**
     * Returns true without calling the server when the device is already activated; otherwise the
     * result and any AmaApiException come from amaApi.activate.
     */
    @Throws(AmaApiException::class)
    override fun activate(activationKey: String, alias: String?): Boolean {
        return if (amaApi.deviceActivated()) {
            logger.d("AMA already activated!")
            true
        } else {
            amaApi.activate(activationKey, alias)
        }
    }

    /**
     * The set is not copied, so adding or removing while a sync is notifying callbacks changes the
     * set being iterated.
     */
    override fun registerSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback) {
        callbacks.add(syncAmaCommandsCallback)
    }

    override fun unregisterSyncAmaCommandsCallback(syncAmaCommandsCallback: SyncAmaCommandsCallback) {
        callbacks.remove(syncAmaCommandsCallback)
    }

    /**
     * Insert this command and make it ready for processing if it does not already exist in the database table.
     * Insert records may fail and throw an SQLiteConstraintException exception if the CommandIdentifier already exists (primary key constraint).
     * In that case only a foreground command gets its stored message updated.
     *
     */
    fun prepareCommand(command: Command) {
        // New rows start with status PREPARED and no terminal status, which makes them match the
        // pending-command query on the next sync.
        try {
            writeOperation {
                compileStatement(
                    "INSERT INTO preparedCommands (commandIdentifier, commandType, commandMessage, commandStatus) values (?, ?, ?, ?)"
                ).apply {
                    this.bindString(
                        1,
                        command.commandIdentifier
                    )
                    bindLong(2, command.commandType.toLong())
                    bindString(3, command.toJson())
                    bindString(4, "PREPARED")
                    this.executeInsert()
                }
            }
        } catch (sqlce: SQLiteConstraintException) {
            // The duplicate is logged as an error but does not stop the method; a background
            // command still reaches the acknowledgement below.
            logger.e("Command with identifier ${command.commandIdentifier} already exists!")
            // a FOREGROUND command gets its stored message replaced with the new one
            val commandExecutionType = CommandType.getCommandType(command.commandType).executionType
            if (commandExecutionType == CommandExecutionType.FOREGROUND) {
                logger.i("Updating payload location for foreground command")
                writeOperation {
                    compileStatement(
                        "UPDATE preparedCommands SET commandMessage = ? WHERE commandIdentifier = ?;"
                    ).apply {
                        bindString(1, command.toJson())
                        bindString(2, command.commandIdentifier)
                        this.executeUpdateDelete()
                    }
                }
            }
        }
        // Background commands are acknowledged here, on every prepare including duplicates, while
        // foreground commands are acknowledged only when executeCommand runs them. If this report
        // fails, the row keeps the Acknowledged marker and is skipped by the pending query until
        // maintenance resends it.
        if (CommandType.getCommandType(command.commandType).executionType == CommandExecutionType.BACKGROUND) {
            reportCommandEvent(CommandEventMessage(command.commandIdentifier, CommandEvent.Acknowledged))
        }
    }

    /**
     * Busy and interrupted exceptions from background execution pass straight out, and callbacks
     * are then not notified.
     */
    @Throws(AmaManagerBusyException::class, CommandInterruptedException::class)
    override fun syncAmaCommandsFromServer(): SyncAmaCommandsResult {
        // Callbacks receive the same result object that is returned to the caller.
        val result = fetchAndExecuteCommands()
        for (callback in callbacks) {
            callback.onResult(result)
        }
        return result
    }

    /**
     * A server failure only skips fetching and pruning; commands already stored are still run, so
     * an offline device keeps working through its table.
     */
    private fun fetchAndExecuteCommands(): SyncAmaCommandsResult {
        // Get all new Commands from server and save them to the database
        try {
            logger.i("Retrieving new commands from server")
            // Only AmaApiException is caught below, so any other failure from the server call or
            // from prepareCommand propagates to the caller.
            val commands = amaApi.getCommands()
            val listOfForegroundCommandIds = commands
                .asSequence()
                .filter { CommandType.getCommandType(it.commandType).executionType == CommandExecutionType.FOREGROUND }
                .map { it.commandIdentifier }
                .toList()

            // With no foreground ids from the server the pruning is skipped, so an empty answer
            // never removes stored foreground rows. Example: ids A and B give "NOT IN(?, ?)" bound
            // to A and B, deleting every other type 0 or 5 row.
            if (listOfForegroundCommandIds.isNotEmpty()){
                // Delete foreground commands on the device that the server did not return
                writeOperation {
                    compileStatement(getRemoveTargetedDeviceForegroundPreparedCommandsStatement(listOfForegroundCommandIds.size)).apply {
                        listOfForegroundCommandIds.forEachIndexed { index: Int, s: String ->
                            bindString(index+1, s)
                        }
                        val deletions = executeUpdateDelete()
                        logger.i("Removed $deletions foreground commands that were not returned from the server.")
                    }
                }
            }
            // Every fetched command, background or foreground, goes through prepareCommand, so
            // duplicates from earlier syncs are absorbed by the primary key.
            commands.forEach { prepareCommand(it) }
        } catch (e: AmaApiException) {
            logger.e("Error fetching new commands: ${e.message}", e)
        }

        val foregroundCommands: MutableList<PreparedCommand> = ArrayList()
        val backgroundCommandResults: MutableList<CommandExecutionResult> = ArrayList()
        // Background commands run synchronously inside the cursor loop, each taking and releasing
        // the execution lock. Foreground commands are only collected for the caller, and
        // unsupported ones are finished on the spot with an UNSUPPORTED terminal status.
        executeForPreparedCommands(SELECT_ALL_PREPARED_CMD) { preparedCommand ->
            when (preparedCommand.commandType.executionType) {
                CommandExecutionType.FOREGROUND -> {
                    foregroundCommands.add(preparedCommand)
                }
                CommandExecutionType.BACKGROUND -> {
                    logger.i("Executing ${preparedCommand.commandType}:${preparedCommand.commandId} in the background.")
                    backgroundCommandResults.add(executeCommand(preparedCommand))
                }
                CommandExecutionType.UNSUPPORTED -> {
                    handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.UNSUPPORTED)
                    logger.e("This command type is not supported: ${preparedCommand.commandType}")
                    backgroundCommandResults.add(CommandExecutionResult(
                        preparedCommand.commandId,
                        preparedCommand.commandType,
                        false,
                        CommandNotSupportedException(preparedCommand.commandType)
                    ))
                }
            }
        }
        return SyncAmaCommandsResult(foregroundCommands, backgroundCommandResults)
    }

    /**
     * Builds the placeholder list for the prune statement. For size 3 the char array "???" joins
     * with the default ", " separator to "?, ?, ?", giving "NOT IN(?, ?, ?)".
     */
    private fun getRemoveTargetedDeviceForegroundPreparedCommandsStatement(size: Int): String {
        val tokens = CharArray(size, init = { '?' }).joinToString()
        return REMOVE_TARGETED_DEVICE_FOREGROUND_PREPARED_COMMANDS.format(tokens)
    }

    /**
     * AmaManagerBusyException is thrown before the try block, so it reaches the caller as is; any
     * exception inside the try is logged and rethrown wrapped in CommandInterruptedException.
     */
    @Throws(AmaManagerBusyException::class, CommandInterruptedException::class)
    override fun executeCommand(preparedCommand: PreparedCommand): CommandExecutionResult {
        if(!commandExecLock.tryLock())
        {
            throw AmaManagerBusyException()
        }
        try {
            // The testing callback runs on the executing thread while the lock is held, so a
            // blocking callback blocks this execution and makes concurrent ones fail as busy. Its
            // return value becomes the forced error step for this run.
            testingErrorStep = amaTestingCommandExecutionCallback?.let {
                logger.i("Running blocking callback")
                it.invoke(preparedCommand.commandId).also {
                    logger.i("Testing error scenario: $it")
                }
            }

            // Foreground commands are acknowledged only when they are actually started; background
            // ones were acknowledged in prepareCommand.
            if (preparedCommand.commandType.executionType == CommandExecutionType.FOREGROUND) {
                reportCommandEvent(CommandEventMessage(preparedCommand.commandId, CommandEvent.Acknowledged))
            }
            // Eight types have dedicated upload or download handlers. Any other supported type
            // goes to commandExecCallback, and a null result there (callback said UNSUPPORTED)
            // falls through to the unsupported result below.
            return when (preparedCommand.commandType){
                CommandType.GetMiddlewareLogFiles -> handleGetMiddlewareLogFiles(preparedCommand)
                CommandType.DownloadPalPackage -> handleDownloadPalPackage(preparedCommand)
                CommandType.GetDeviceConfigs -> handleGetDeviceConfigs(preparedCommand)
                CommandType.UpdateRus -> handleUpdateRus(preparedCommand)
                CommandType.InstallNewApplication -> handleInstallNewApplication(preparedCommand)
                CommandType.UpdateFirmware -> handleUpdateFirmware(preparedCommand)
                CommandType.MiddlewareConfigUpdate -> handleMiddlewareConfigUpdate(preparedCommand)
                CommandType.MediaDownload -> handleMediaDownload(preparedCommand)
                else -> {
                    if (preparedCommand.commandType.isSupported){
                        handleSupportedCommand(preparedCommand)?.let {
                            return it.createSupportedCommandExecutionResult(preparedCommand)
                        }
                    }
                    return preparedCommand.createNotSupportedCommandExecutionResult()
                }
            }.also {
                // Stamps the end time after the handler has returned; by then the row may already
                // have been deleted by a successful terminal report, in which case the update
                // matches nothing.
                writeOperation {
                    compileStatement(
                        "UPDATE preparedCommands SET lastExecutionEndTime = current_timestamp WHERE commandIdentifier = ?;"
                    ).apply {
                        bindString(1, preparedCommand.commandId)
                        executeUpdateDelete()
                    }
                }
            }
        } catch (e: Exception) {
            logger.e(e.message, e)
            throw CommandInterruptedException(e)
        } finally {
            // Cleared even on failure so a forced error step never carries over to the next
            // command.
            testingErrorStep = null
            commandExecLock.unlock()
        }
    }

    /**
     * Derives the terminal status from the result: isSuccess true reports SUCCESS, false reports
     * FAILURE, so a NOT_DOWNLOADED from the generic path is recorded as FAILURE. The receiver is
     * returned unchanged.
     */
    private fun CommandExecutionResult.createSupportedCommandExecutionResult(preparedCommand: PreparedCommand): CommandExecutionResult {
        val commandTerminalStatus = if (isSuccess) CommandTerminalStatus.SUCCESS else CommandTerminalStatus.FAILURE
        logger.d("Command is supported and completed with terminal status $commandTerminalStatus")
        handleCommandTerminalStatusEvent(preparedCommand, commandTerminalStatus)
        return this
    }

    /**
     * Records and reports UNSUPPORTED before building a failed result that carries
     * CommandNotSupportedException.
     */
    private fun PreparedCommand.createNotSupportedCommandExecutionResult(): CommandExecutionResult {
        handleCommandTerminalStatusEvent(this, CommandTerminalStatus.UNSUPPORTED)
        logger.i("Command Type not supported: $commandType")
        return CommandExecutionResult(
            this.commandId,
            this.commandType,
            false,
            CommandNotSupportedException(this.commandType)
        )
    }

    /**
     * executeBeforeCommand runs first so the attempt is counted and the start event is sent before
     * the callback does any work.
     */
    private fun handleSupportedCommand(preparedCommand: PreparedCommand): CommandExecutionResult? {
        executeBeforeCommand(preparedCommand)
        return generateExecutionResult(
            commandExecCallback.executeCommand(preparedCommand.commandType, preparedCommand.command?.commandParameters),
            preparedCommand
        )
    }

    /**
     * Returns null only for UNSUPPORTED, which the caller uses to switch to the not-supported
     * path; NOT_DOWNLOADED and FAILURE both become a failed result carrying the callback's error.
     */
    private fun generateExecutionResult(executionData : CommandExecutionData, preparedCommand: PreparedCommand) : CommandExecutionResult?{
        return when (executionData.commandTerminalStatus) {
            CommandTerminalStatus.UNSUPPORTED -> null
            CommandTerminalStatus.SUCCESS -> CommandExecutionResult(
                preparedCommand.commandId,
                preparedCommand.commandType,
                true,
                null
            )
            CommandTerminalStatus.NOT_DOWNLOADED,
            CommandTerminalStatus.FAILURE -> CommandExecutionResult(
                preparedCommand.commandId,
                preparedCommand.commandType,
                false,
                executionData.error
            )
        }
    }

    /**
     * A row that has a terminal status is picked up only by the first query, which applies the
     * attempt cap.
     */
    override fun performMaintenance() {
        logger.i("Performing maintenance")
        // Handle Pending Final Statuses
        val pendingResponseStatusCommands: MutableList<PreparedCommand> = ArrayList()
        // The two queries are disjoint, since one needs a terminal status and the other needs
        // none, so a row is handled at most once per maintenance run.
        executeForPreparedCommands(SELECT_ALL_REQUIRES_SERVER_TERMINAL_STATUS_UPDATE_CMD) { preparedCommand -> pendingResponseStatusCommands.add(preparedCommand) }
        executeForPreparedCommands("SELECT * FROM preparedCommands WHERE commandReportingEvent IS NOT NULL AND terminalStatus IS NULL;") { preparedCommand -> pendingResponseStatusCommands.add(preparedCommand) }

        // A terminal status wins over a reporting event. It is re-reported with
        // writeTerminalStatus false because the status is already stored, and a success deletes
        // the row. Otherwise the stored event is resent, and a success clears the marker so the
        // row can run again on the next sync.
        pendingResponseStatusCommands.forEach { preparedCommand ->
            preparedCommand.terminalStatus?.let {
                logger.d("Updating terminal status '$it' for command: ${preparedCommand.commandId}")
                handleCommandTerminalStatusEvent(preparedCommand, it, false)
            } ?: preparedCommand.commandReportingEvent?.let {
                logger.d("Updating reporting event '$it' for command: ${preparedCommand.commandId}")
                reportCommandEvent(CommandEventMessage(preparedCommand.commandId, it))
            }
        }
    }

    override fun getRegistrationId(): String? {
        return amaApi.getRegistrationId()
    }

    /**
     * Replaces any earlier callback; it is consulted at the start of every later executeCommand
     * until removed.
     */
    override fun addTestingCommandExecutionCallback(action: (commandId: String) -> AmaTestingExecutionErrorStep) {
        logger.i("Command execution blocking callback is ENABLED!")
        amaTestingCommandExecutionCallback = action
    }

    /**
     * Also clears the current error step, so a command already in progress stops being forced to
     * fail from its next check on.
     */
    override fun removeTestingCommandExecutionCallback() {
        logger.i("Command execution blocking callback is DISABLED!")
        amaTestingCommandExecutionCallback = null
        testingErrorStep = null
    }

    /**
     * Inline, so the action can add to local lists of the caller. A null cursor or an empty result
     * runs the action zero times, and use closes the cursor even if the action throws.
     */
    private inline fun executeForPreparedCommands(query: String, preparedCommandAction: (PreparedCommand) -> Unit) {
        readRawQuery(query)?.use { cursor ->
            if (cursor.moveToFirst()) {
                do {
                    preparedCommandAction.invoke(getPreparedCommand(cursor))
                } while (cursor.moveToNext())
            }
        }
    }

    /**
     * The row must still exist when it is re-read, or the non-null assertion throws, which
     * executeCommand turns into CommandInterruptedException.
     */
    private fun executeBeforeCommand(preparedCommand: PreparedCommand) {
        writeOperation {
            compileStatement(UPDATE_EXECUTE_BEFORE_CMD).apply {
                bindString(1, preparedCommand.commandId)
                this.executeUpdateDelete()
            }
        }
        // Report the start of execution to the server on the first attempt
        selectCommandWithId(preparedCommand.commandId)!!.let { updated ->
            if (updated.executionAttempts == 1) {
                logger.i("First attempt executing command: ${updated.commandId}, reporting event to server.")
                reportCommandEvent(
                    CommandEventMessage(
                        updated.commandId,
                        CommandEvent.PayloadExecutionStarted
                    )
                )
            }
        }
    }

    /**
     * Never throws AmaApiException; the outcome is stored instead. Success clears
     * commandReportingEvent and failure stores the event name, which both excludes the row from
     * the pending query and queues the event for performMaintenance. Other exception types are not
     * caught.
     */
    private fun reportCommandEvent(commandEventMessage: CommandEventMessage) {
        var successful = false
        try {
            // Forced failures go through the same catch as real ones, so tests exercise the
            // stored-marker path.
            if(commandEventMessage.commandEvent == CommandEvent.Acknowledged && testingErrorStep == AmaTestingExecutionErrorStep.FAILED_ACK) {
                throw AmaApiException("Testing Forced Failed Acknowledged")
            }
            else if(commandEventMessage.commandEvent == CommandEvent.PayloadExecutionStarted && testingErrorStep == AmaTestingExecutionErrorStep.FAILED_REPORT_EXECUTION_START){
                throw AmaApiException("Testing Forced Failed PayloadExecutionStarted")
            }

            amaApi.reportCommandEvent(commandEventMessage)
            successful = true
        } catch (e: AmaApiException) {
                logger.e("Error Reporting Command: `${commandEventMessage.commandId}` Event: `${commandEventMessage.commandEvent}`", e)
        }

        writeOperation {
            this.compileStatement("UPDATE preparedCommands SET commandReportingEvent = ? WHERE commandIdentifier = ?;").apply {
                if (successful) this.bindNull(1) else this.bindString(1, commandEventMessage.commandEvent.name)
                this.bindString(2, commandEventMessage.commandId)
                this.executeUpdateDelete()
            }
        }
    }

    /**
     * Log files are produced by the callback with the command's parameters and then uploaded to
     * the response location.
     */
    private fun handleGetMiddlewareLogFiles(preparedCommand: PreparedCommand) : CommandExecutionResult {
        executeBeforeCommand(preparedCommand)
        return handleUpload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.GetMiddlewareLogFiles, preparedCommand.command?.commandParameters)
        )
    }

    /**
     * Unlike most handlers, the callback is called without the command's parameters; the download
     * uses the default .zip extension.
     */
    private fun handleDownloadPalPackage(preparedCommand: PreparedCommand) : CommandExecutionResult {
        executeBeforeCommand(preparedCommand)
        return handleDownload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.DownloadPalPackage)
        )
    }

    /**
     * An empty extension is passed to azureApi as null, and the stored file is named from the
     * download response.
     */
    private fun handleMediaDownload(preparedCommand: PreparedCommand) : CommandExecutionResult{
        executeBeforeCommand(preparedCommand)
        return handleDownload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.MediaDownload),
            fileExtension = "",
            useResponseFileName = true
        )
    }

    /**
     * Config files are produced by the callback and uploaded like log files.
     */
    private fun handleGetDeviceConfigs(preparedCommand: PreparedCommand): CommandExecutionResult {
        executeBeforeCommand(preparedCommand)

        return handleUpload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.GetDeviceConfigs, preparedCommand.command?.commandParameters),
        )
    }

    private fun handleUpdateRus(preparedCommand: PreparedCommand) : CommandExecutionResult {
        executeBeforeCommand(preparedCommand)
        return handleDownload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.UpdateRus, preparedCommand.command?.commandParameters),
        )
    }

    private fun handleInstallNewApplication(preparedCommand: PreparedCommand) : CommandExecutionResult{
        executeBeforeCommand(preparedCommand)
        return handleDownload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.InstallNewApplication, preparedCommand.command?.commandParameters),
        )
    }

    private fun handleUpdateFirmware(preparedCommand: PreparedCommand) : CommandExecutionResult {
        executeBeforeCommand(preparedCommand)
        return handleDownload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.UpdateFirmware, preparedCommand.command?.commandParameters),
        )
    }

    /**
     * The empty third argument drops the default .zip extension, so the file is downloaded without
     * one.
     */
    private fun handleMiddlewareConfigUpdate(preparedCommand: PreparedCommand) : CommandExecutionResult {
        executeBeforeCommand(preparedCommand)
        return handleDownload(
            preparedCommand,
            commandExecCallback.executeCommand(CommandType.MiddlewareConfigUpdate, preparedCommand.command?.commandParameters),
            ""
        )
    }

    /**
     * A callback result of UNSUPPORTED or FAILURE ends the command at once with that terminal
     * status. SUCCESS and NOT_DOWNLOADED both go on to the upload, which needs response.location
     * on the command and a file in the execution data.
     */
    private fun handleUpload(preparedCommand: PreparedCommand, executionData : CommandExecutionData) : CommandExecutionResult {
        when (executionData.commandTerminalStatus) {
            CommandTerminalStatus.UNSUPPORTED -> {
                handleCommandTerminalStatusEvent(preparedCommand, executionData.commandTerminalStatus)
                return CommandExecutionResult(
                    preparedCommand.commandId,
                    preparedCommand.commandType,
                    false,
                    CommandNotSupportedException(preparedCommand.commandType)
                )
            }
            CommandTerminalStatus.FAILURE -> {
                handleCommandTerminalStatusEvent(preparedCommand, executionData.commandTerminalStatus)
                return CommandExecutionResult(
                    preparedCommand.commandId,
                    preparedCommand.commandType,
                    false,
                    executionData.error
                )

            }
            CommandTerminalStatus.SUCCESS -> { }
            CommandTerminalStatus.NOT_DOWNLOADED -> { }
        }
        preparedCommand.command?.response?.location?.let { locationString ->
            executionData.file?.let {
                try{
                    // Built inside the try so a malformed location is reported as FAILURE by the
                    // catch below instead of escaping.
                    val url = URL(locationString)
                    if (testingErrorStep == AmaTestingExecutionErrorStep.FAILED_UPLOAD) {
                        throw UploadFailureException("Testing Forced Failed Upload")
                    }
                    azureApi.uploadToBlobWithSASUrl(url, it)
                    handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.SUCCESS)
                    // The non-local return leaves handleUpload from inside the lambdas, so the
                    // fallbacks below run only when the location or the file is missing.
                    return CommandExecutionResult(preparedCommand.commandId, preparedCommand.commandType, true)

                }catch (e: Exception){
                    if(e is UploadFailureException){
                        logger.e("Upload Error: ${e.message}", e)
                        handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
                        return CommandExecutionResult(
                            preparedCommand.commandId,
                            preparedCommand.commandType,
                            false,
                            e
                        )

                    }

                    if(e is MalformedURLException){
                        logger.e("Invalid URL", e)
                        handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
                        return CommandExecutionResult(
                            preparedCommand.commandId,
                            preparedCommand.commandType,
                            false,
                            e
                        )

                    }

                    // Any other exception yields a failed result without a terminal status, so the
                    // row still matches the pending query and is picked up again on the next sync.
                    logger.e("Error executing command", e)
                    return CommandExecutionResult(preparedCommand.commandId, preparedCommand.commandType, false, e)
                }
            }?: run {
                logger.e("CommandExecutionData missing required file")
                handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
                return CommandExecutionResult(
                    preparedCommand.commandId,
                    preparedCommand.commandType,
                    false
                )

            }
        }

        // Reached only when the command has no response location; a missing file is handled above.
        logger.e("Command missing required upload data: command.response.location")
        handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
        return CommandExecutionResult(
            preparedCommand.commandId,
            preparedCommand.commandType,
            false
        )
    }

    /**
     * Collects every location of every request file in order, falling back to the single
     * request.location only when there are none. Example: files with [a, b] and [c] give [a, b,
     * c]; no files give [location]; neither gives an empty list.
     */
    private fun getLocationForDownload(command : Command?) : List<String> {
        val locations : MutableList<String> = mutableListOf()

        command?.request?.files?.forEach{ f: DownloadFirmwareFile ->
            f.locations?.forEach { l ->
                locations.add(l)
            }
        }
        if (locations.isEmpty()) {
            command?.request?.location?.let { locations.add(it) }
        }

        return locations
    }

    /**
     * Callback results are handled as in handleUpload: UNSUPPORTED and FAILURE end the command,
     * SUCCESS and NOT_DOWNLOADED go on to download into the callback's downloadLocation.
     */
    private fun handleDownload(preparedCommand: PreparedCommand, executionData : CommandExecutionData, fileExtension : String = ".zip", useResponseFileName: Boolean = false) : CommandExecutionResult {
        when (executionData.commandTerminalStatus) {
            CommandTerminalStatus.UNSUPPORTED -> {
                handleCommandTerminalStatusEvent(preparedCommand, executionData.commandTerminalStatus)
                return CommandExecutionResult(
                    preparedCommand.commandId,
                    preparedCommand.commandType,
                    false,
                    CommandNotSupportedException(preparedCommand.commandType)
                )
            }
            CommandTerminalStatus.FAILURE -> {
                handleCommandTerminalStatusEvent(preparedCommand, executionData.commandTerminalStatus)
                return CommandExecutionResult(
                    preparedCommand.commandId,
                    preparedCommand.commandType,
                    false,
                    executionData.error
                )

            }
            CommandTerminalStatus.SUCCESS -> { }
            CommandTerminalStatus.NOT_DOWNLOADED -> { }
        }
        executionData.downloadLocation?.let { localFilePath ->
            var result: CommandExecutionResult? = null
            // Locations are downloaded in order, and the first failing result is returned at once.
            // SUCCESS is reported once, after every location has been downloaded.
            getLocationForDownload(preparedCommand.command).forEach {
                // downloadFile records its own terminal status on failure, so an early return here
                // adds none; with several locations, a failure on the second leaves the first file
                // downloaded.
                result = downloadFile(it, localFilePath, preparedCommand, fileExtension, useResponseFileName)

                if (result?.isSuccess != true) {
                    return result!!
                }
            }

            // result is null only when no location was found, which is reported as FAILURE;
            // otherwise it is the last successful download, and SUCCESS is reported for the whole
            // command.
            return result
                ?.also { handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.SUCCESS) }
                ?: run {
                    logger.e("Command missing required download data: command.request.location")
                    handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
                    CommandExecutionResult(
                        preparedCommand.commandId,
                        preparedCommand.commandType,
                        false
                    )
                }
        } ?: run {
            logger.e("CommandExecutionData missing required downloadLocation")
            handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
            return CommandExecutionResult(
                preparedCommand.commandId,
                preparedCommand.commandType,
                false
            )
        }
    }

    /**
     * Returns a success without touching the terminal status, leaving that to handleDownload. A
     * download failure reports NOT_DOWNLOADED and a bad URL reports FAILURE; any other exception
     * only fails the result, so the row stays pending for the next sync.
     */
    private fun downloadFile(url: String, downloadLocation: String, preparedCommand: PreparedCommand, fileExtension : String, useResponseFileName: Boolean = false) : CommandExecutionResult {
        try {
                    if (testingErrorStep == AmaTestingExecutionErrorStep.FAILED_DOWNLOAD) {
                        throw DownloadFailureException("Testing Forced Failed Download")
                    }
                    azureApi.downloadFromBlobWithSASUrl(
                        URL(url),
                        downloadLocation,
                        fileExtension.ifEmpty { null },
                        useResponseFileName
                    )
                    return CommandExecutionResult(preparedCommand.commandId, preparedCommand.commandType, true)
                } catch (e: Exception) {
                    if (e is DownloadFailureException) {
                        logger.e("Download Error: ${e.message}", e)
                        handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.NOT_DOWNLOADED)
                        return CommandExecutionResult(
                            preparedCommand.commandId,
                            preparedCommand.commandType,
                            false,
                            e
                        )
                    }

                    if (e is MalformedURLException) {
                        logger.e("Invalid URL", e)
                        handleCommandTerminalStatusEvent(preparedCommand, CommandTerminalStatus.FAILURE)
                        return CommandExecutionResult(
                            preparedCommand.commandId,
                            preparedCommand.commandType,
                            false,
                            e
                        )
                    }

                    logger.e("Error executing command", e)
                    return CommandExecutionResult(preparedCommand.commandId, preparedCommand.commandType, false, e)
                }
    }


    /**
     * Storing the status before reporting means a failed report leaves a row for the
     * terminal-status query, and no longer for the pending query. The status is mapped to a server
     * event through amaCommandEvent; a successful report deletes the row.
     */
    private fun handleCommandTerminalStatusEvent(preparedCommand: PreparedCommand, terminalStatus: CommandTerminalStatus, writeTerminalStatus : Boolean = true) {
        if(writeTerminalStatus) {
            writeOperation {
                compileStatement(UPDATE_TERMINAL_STATUS_CMD).apply {
                    bindString(1, terminalStatus.name)
                    bindString(2, preparedCommand.commandId)
                    executeUpdateDelete()
                }
            }
        }

        try {
            if (testingErrorStep == AmaTestingExecutionErrorStep.FAILED_FINAL_COMMAND_REPORTING_EVENT) {
                throw AmaApiException("Testing Forced Failed Reporting Event")
            }

            amaApi.reportCommandEvent(
                CommandEventMessage(
                    preparedCommand.commandId,
                    terminalStatus.amaCommandEvent
                )
            )
            // Deletion happens only after the server accepted the event, so a crash before it
            // leaves the row to be reported again by maintenance.
            writeOperation {
                compileStatement(
                    "DELETE FROM preparedCommands WHERE commandIdentifier = ?;"
                ).apply {
                    bindString(1, preparedCommand.commandId)
                    executeUpdateDelete()
                }
            }

        } catch (e: AmaApiException) {
            logger.e("Failed to report final command event ${terminalStatus.name} for ${preparedCommand.commandId}. Will run on maintenance.")
            // Each failed report counts one attempt. Example: three failures raise the count from
            // 0 to 3, after which the row no longer matches the maintenance query and stays in the
            // table.
            writeOperation {
                compileStatement(
                    "UPDATE preparedCommands SET terminalStatusReportingAttempts = terminalStatusReportingAttempts + 1 WHERE commandIdentifier = ?;"
                ).apply {
                    bindString(1, preparedCommand.commandId)
                    executeUpdateDelete()
                }
            }
        }
    }

    /**
     * Returns null when readRawQuery gives no cursor; the cursor is closed by use after the row is
     * mapped.
     */
    fun selectCommandWithId(commandIdentifier: String): PreparedCommand? {
        return readRawQuery("SELECT * FROM preparedCommands WHERE commandIdentifier = ?;", commandIdentifier)?.use {

            it.moveToFirst()
            getPreparedCommand(it)
        }
    }

    /**
     * Maps the current cursor row by column name. The identifier, status and both attempt counters
     * are asserted non-null, and commandStatus is always written as PREPARED on insert. A missing
     * commandType falls back to code 0, and stored enum names are turned back with valueOf, which
     * throws on an unknown name.
     */
    private fun getPreparedCommand(cursor: Cursor): PreparedCommand {
        val commandIdentifier = getColumnValueString(cursor, "commandIdentifier")!!
        val commandType = CommandType.getCommandType(getColumnValueLong(cursor, "commandType")?.toInt() ?: 0)
        val commandMessage = getColumnValueString(cursor, "commandMessage")?.let { commandMessageText ->  Command.parse(commandMessageText) }
        val commandReportingEvent = getColumnValueString(cursor, "commandReportingEvent")?.let { CommandEvent.valueOf(it) }
        val commandStatus = getColumnValueString(cursor, "commandStatus")!!.let { CommandStatus.valueOf(it) }
        val terminalStatus = getColumnValueString(cursor, "terminalStatus")?.let { CommandTerminalStatus.valueOf(it) }
        val terminalStatusReportingAttempts = getColumnValueLong(cursor, "terminalStatusReportingAttempts")!!.toInt()
        val executionAttempts = getColumnValueLong(cursor, "executionAttempts")!!.toInt()
        val lastExecutionStartTime = getColumnValueString(cursor, "lastExecutionStartTime")?.let { dateFormat.parse(it) }
        val lastExecutionEndTime = getColumnValueString(cursor, "lastExecutionEndTime")?.let { dateFormat.parse(it) }
        val localDownloadPath = getColumnValueString(cursor, "localDownloadPath")
        val dateAdded =getColumnValueString(cursor, "dateAdded")?.let { dateFormat.parse(it) }

        return PreparedCommand(
            commandIdentifier,
            commandType,
            commandMessage,
            commandReportingEvent,
            commandStatus,
            terminalStatus,
            terminalStatusReportingAttempts,
            executionAttempts,
            lastExecutionStartTime,
            lastExecutionEndTime,
            localDownloadPath,
            dateAdded
        )
    }

    /**
     * Drops the table itself, not just its rows as clearCredentials does.
     */
    fun clearTables() {
        writeOperation { execSQL("DROP TABLE IF EXISTS preparedCommands;")}
    }

    /**
     * Holds the helper's read lock while counting; a null cursor counts as 0 rows.
     */
    fun getNumberRecords(): Int {
        val readableDb = readableDatabase
        rwl.readLock().lock()
        try {
            return readableDb!!.run {
                val cursor = readRawQuery("SELECT * FROM preparedCommands;")
                cursor?.use { it.count } ?: 0
            }
        } finally {
            rwl.readLock().unlock()
        }
    }

    /**
     * The schema is at version 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Do nothing
    }
}
