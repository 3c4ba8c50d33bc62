/*
 * Creates the app-wide object graph once per process: onCreate installs the crash reporter,
 * initializes GlobalApp, then builds an AppContainer exposed as App.container. The container wires
 * one coroutine scope, the API client and the local stores into the EventReporter and
 * ConnectionCoordinator, so all of them share the same scope and token store.
 */
package com.ly.cloudpc

import android.app.Application
import android.content.Context
import com.ly.cloudpc.connect.BuiltinRdpEngine
import com.ly.cloudpc.connect.ConnectionCoordinator
import com.ly.cloudpc.connect.EventReporter
import com.ly.cloudpc.connect.WelneNiaBridge
import com.ly.cloudpc.data.local.LocalMachineStore
import com.ly.cloudpc.data.local.SettingsStore
import com.ly.cloudpc.data.local.SshHostStore
import com.ly.cloudpc.data.remote.ApiConfig
import com.ly.cloudpc.data.remote.CloudPcApi
import com.ly.cloudpc.security.CredentialMemoryCache
import com.ly.cloudpc.security.SecureTokenStore
import com.ly.cloudpc.util.CrashReporter
import com.welnenia.freerdpcore.application.GlobalApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class App : Application() {
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        GlobalApp.initialize(this)
        container = AppContainer(this)
    }
}

/** 全局单例：接口、存储与连接协调器，各页面的 ViewModel 从这里取。 */
class AppContainer(context: Context) {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings;
     * Dispatchers.Default runs them off the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val settings = SettingsStore(context)
    val tokenStore = SecureTokenStore(context)
    val api = context.getString(R.string.api_base_url).let { url ->
        CloudPcApi(ApiConfig(baseUrl = url, allowCleartext = url.startsWith("http://")), tokenStore)
    }
    val localMachines = LocalMachineStore(context)
    val sshHosts = SshHostStore(context)
    val sshKnownHosts = File(context.filesDir, "ssh_known_hosts")
    val credentialCache = CredentialMemoryCache()
    val events = EventReporter(api, scope)
    /**
     * Only the built-in engine is registered.
     */
    val coordinator = ConnectionCoordinator(
        api = api,
        credentialCache = credentialCache,
        localMachines = localMachines,
        engines = listOf(BuiltinRdpEngine(WelneNiaBridge(context))),
        settings = settings,
        scope = scope,
        events = events,
    )
}
