/*
 * Tracks sign-in tasks and assembles the services they use. TorlatroAuthServices builds storage,
 * logging, token and URI helpers from the configuration, creates the AuthManager with itself and
 * registers the manager and web launcher with ServiceLocator. AuthManager keeps each started task
 * in a map keyed by task id until the task's result listener removes it, and continueAuthTask uses
 * the task id in the redirect state to find the task to continue.
 */
package com.zalsavel.android.auth

import com.zalsavel.android.auth.executor.Executor
import com.zalsavel.android.auth.log.AggregateLogger
import com.zalsavel.android.auth.log.LogFileManager
import com.zalsavel.android.auth.repository.UserConfigRepository
import com.zalsavel.android.auth.storage.AuthStorage
import com.zalsavel.android.auth.tasks.AbstractAuthTask
import com.zalsavel.android.auth.tasks.LoginTask
import com.zalsavel.android.auth.tasks.OAuthAuthTask
import com.zalsavel.android.auth.tasks.OAuthParams
import com.zalsavel.android.auth.tasks.RestoredAuthTaskResultInfo
import com.zalsavel.android.auth.tasks.TokenLoginTask
import com.zalsavel.android.auth.tasks.VerifyTask
import com.zalsavel.android.auth.token.TokenManager
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the running sign-in tasks by id until they finish, and routes the browser's redirect to its
 * task. A redirect for a task that no longer exists is finished as a sign-in and reported to the
 * restored-task listeners.
 */
internal class AuthManager(private val services: TorlatroAuthServices) {

    /**
     * A concurrent map, since entries are removed from result listeners as well as by
     * cancelAuthTask.
     */
    private val tasks = ConcurrentHashMap<String, AbstractAuthTask<*>>()
    /**
     * A plain set, so every access synchronizes on the set itself.
     */
    private val restoredListeners = mutableSetOf<(RestoredAuthTaskResultInfo) -> Unit>()

    fun newTaskId(): String = UUID.randomUUID().toString()

    fun <S, T : AbstractAuthTask<S>> startTask(task: T, spec: S): T {
        tasks[task.taskId] = task
        // The removal listener is attached before start, so a result delivered from within start
        // still clears the map entry.
        task.registerResultListener { tasks.remove(task.taskId) }
        task.start(spec)
        return task
    }

    fun continueAuthTask(params: OAuthParams): AbstractAuthTask<*> {
        // The safe cast means a task under this id that is not an OAuthAuthTask is treated as
        // missing.
        val task = tasks[params.state.taskId] as? OAuthAuthTask<*>
        if (task != null) {
            task.continueTask(params)
            return task
        }
        // With no live task, a new LoginTask is built under the same id and continued directly; it
        // never enters the tasks map, so cancelAuthTask cannot reach it.
        return services.loginTask(params.state.taskId).also { restored ->
            restored.registerResultListener { result ->
                val info = RestoredAuthTaskResultInfo(params.state.taskId, params.state.taskClass.java.name, result)
                // A snapshot is taken under the lock and listeners run outside it, so a listener
                // can unregister itself without a concurrent modification.
                synchronized(restoredListeners) { restoredListeners.toList() }.forEach { it(info) }
            }
            restored.continueTask(params)
        }
    }

    fun cancelAuthTask(taskId: String) {
        // Removes first, then cancels; an unknown id does nothing.
        tasks.remove(taskId)?.cancel()
    }

    fun registerRestoredListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        synchronized(restoredListeners) { restoredListeners += listener }
    }

    fun unregisterRestoredListener(listener: (RestoredAuthTaskResultInfo) -> Unit) {
        synchronized(restoredListeners) { restoredListeners -= listener }
    }
}

/** Builds the auth SDK's parts from a [TorlatroAuth.Configuration] and wires them together. */
internal class TorlatroAuthServices(val configuration: TorlatroAuth.Configuration) {
    /**
     * Prefers the application context so the long-lived services hold no activity, falling back to
     * the given context when it is null.
     */
    val context = configuration.context.applicationContext ?: configuration.context
    val authStorage = AuthStorage(context)
    val logFileManager = LogFileManager(File(context.filesDir, "torlatro-auth.log"))
    val logger = AggregateLogger(configuration.logger, logFileManager)
    val executor = Executor.create()
    val clientDataProvider = ClientDataProvider(configuration.clientId, configuration.appName, configuration.redirectUrl)
    val tokenManager = TokenManager(
        configuration.httpClient, configuration.backendEnvironment, clientDataProvider, authStorage)
    val userConfigRepository = UserConfigRepository(
        configuration.httpClient, configuration.backendEnvironment, authStorage)
    val oAuthUriManager = OAuthUriManager(configuration.backendEnvironment, clientDataProvider)
    val authWebLauncher: AuthWebLauncher = AuthWebLauncherImpl(logger, context)
    val authManager = AuthManager(this)

    init {
        ServiceLocator.register(AuthManager::class.java, authManager)
        ServiceLocator.register(AuthWebLauncher::class.java, authWebLauncher)
    }

    fun loginTask(taskId: String) = LoginTask(taskId, tokenManager, userConfigRepository, authStorage, logFileManager,
        executor, oAuthUriManager, authWebLauncher, clientDataProvider)

    fun verifyTask(taskId: String) = VerifyTask(taskId, tokenManager, userConfigRepository,
        authStorage, logFileManager, executor, oAuthUriManager, authWebLauncher, clientDataProvider)

    fun tokenLoginTask(taskId: String) = TokenLoginTask(taskId, tokenManager,
        userConfigRepository, authStorage, logFileManager, executor)
}
