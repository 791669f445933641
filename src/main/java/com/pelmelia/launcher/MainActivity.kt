/*
 * Hosts the launcher home screen in Compose and keeps its ViewModel informed of package changes.
 * onCreate prepares the download folder, obtains the LayoutViewModel, attaches a ComposeView
 * running MainScreen, and only then registers a receiver for package added, replaced and removed
 * broadcasts. That receiver depends on the viewModel field already being set. MainScreen renders
 * HomeScreen from the ViewModel's flows, and onDestroy unregisters the receiver. installApk hands
 * an APK file to the system installer through a FileProvider URI.
 */
package com.pelmelia.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.pelmelia.launcher.data.repository.LayoutRepository
import com.pelmelia.launcher.ui.screen.HomeScreen
import com.pelmelia.launcher.ui.theme.LauncherTheme
import com.pelmelia.launcher.viewmodel.LayoutViewModel
import com.pelmelia.launcher.viewmodel.LayoutViewModelFactory
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before the receiver is registered; the receiver reads it, and a read
     * before assignment would throw UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: LayoutViewModel
    /**
     * Non-null only between registerInstallReceiver and unregisterInstallReceiver.
     */
    private var installReceiver: BroadcastReceiver? = null

    companion object {
        private const val TAG = "MainActivity"
    }

    /**
     * Each new value from the flows collected below recomposes this function and passes fresh
     * values to HomeScreen.
     */
    @Composable
    private fun MainScreen() {
        LauncherTheme {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background
            ) {
                val deviceId = getCustomDeviceId()
                val repository = LayoutRepository.getInstance(this@MainActivity)
                val viewModelFactory = LayoutViewModelFactory(this@MainActivity, deviceId, repository)
                // This instance comes from the activity's ViewModelStore, and the factory is used
                // only on first creation. It is the same object as the field set in onCreate, which
                // the install receiver updates.
                val viewModel: LayoutViewModel = androidx.lifecycle.viewmodel.compose.viewModel(factory = viewModelFactory)
                
                // collectAsState keeps each subscription alive while this composable is in the
                // composition, so these eight values are read as plain state.
                val layoutItems by viewModel.layout.collectAsState()
                val theme by viewModel.theme.collectAsState()
                val serverStatus by viewModel.serverStatus.collectAsState()
                val isConnected by viewModel.isConnected.collectAsState()
                val downloadingApps by viewModel.downloadingApps.collectAsState()
                val downloadProgress by viewModel.downloadProgress.collectAsState()
                val isWifiConnected by viewModel.isWifiConnected.collectAsState()
                val isEthernetConnected by viewModel.isEthernetConnected.collectAsState()
                
                // The ViewModel is passed whole so HomeScreen can reach it directly; download
                // requests are forwarded to downloadAndInstallApp with the package name and URL.
                HomeScreen(
                    layout = layoutItems,
                    config = theme,
                    lifecycleScope = lifecycleScope,
                    status = serverStatus,
                    isConnected = isConnected,
                    isWifiConnected = isWifiConnected,
                    isEthernetConnected = isEthernetConnected,
                    downloadingApps = downloadingApps,
                    downloadProgress = downloadProgress,
                    onDownloadRequest = { packageName, downloadUrl ->
                        viewModel.downloadAndInstallApp(packageName, downloadUrl)
                    },
                    viewModel = viewModel
                )
            }
        }
    }

    /**
     * Returns a fixed string; onCreate, MainScreen and getDeviceId all call this, so they always
     * see the same id.
     */
    internal fun getCustomDeviceId(): String {
        return "DEVICE_ID_PLACEHOLDER"
    }
    
    /**
     * Converts the file to a content URI and asks the system to open it as a package archive,
     * which launches the installer.
     */
    private fun installApk(apkFile: File) {
        try {
            // The authority is the package name plus .provider, which has to match a FileProvider
            // declared for this app, or getUriForFile throws IllegalArgumentException into the
            // catch below.
            val apkUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".provider",
                apkFile
            )
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Grants the installer read access to the content URI, which it could not open
                // otherwise; NEW_TASK starts it in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            startActivity(intent)
        } catch (e: Exception) {
        }
    }
    
    /**
     * Added and replaced packages are reported as installed (true), and removed ones as not
     * installed (false).
     */
    private fun registerInstallReceiver() {
        installReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED -> {
                        // The data URI has the form package:com.example.app, so schemeSpecificPart
                        // yields com.example.app.
                        val packageName = intent?.data?.schemeSpecificPart
                        if (packageName != null) {
                            viewModel.updateInstalledApps(packageName, true)
                        }
                    }
                    Intent.ACTION_PACKAGE_REMOVED -> {
                        val packageName = intent?.data?.schemeSpecificPart
                        if (packageName != null) {
                            viewModel.updateInstalledApps(packageName, false)
                        }
                    }
                }
            }
        }
        
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // These broadcasts carry a package: data URI, and an intent with data matches only a
            // filter that lists its scheme, so without this line nothing would be received.
            addDataScheme("package")
        }
        registerReceiver(installReceiver, filter)
    }
    
    /**
     * Only creates the directory on API 33 and later.
     */
    private fun setupDownloadDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Points at the app-specific Downloads folder on external storage, which needs no
            // storage permission.
            val downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            if (!downloadDir?.exists()!!) {
                downloadDir!!.mkdirs()
            }
        }
    }
    
    /**
     * A second call finds the field null and does nothing, so unregisterReceiver is never called
     * twice for the same receiver.
     */
    private fun unregisterInstallReceiver() {
        installReceiver?.let {
            unregisterReceiver(it)
            installReceiver = null
        }
    }

    /**
     * Derived from the same string passed to the ViewModel, so changing it changes this value.
     */
    override fun getDeviceId(): Int = getCustomDeviceId().hashCode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setupDownloadDirectory()
        
        val repository = LayoutRepository.getInstance(this)
        // Creating the ViewModel eagerly here ensures the field is ready before
        // registerInstallReceiver runs at the end of onCreate.
        viewModel = ViewModelProvider(this, LayoutViewModelFactory(this, getCustomDeviceId(), repository))[LayoutViewModel::class.java]

        val parent = findViewById<ViewGroup>(android.R.id.content)
        // If the content frame's first child is already a ComposeView, it is reused; otherwise the
        // else branch creates and attaches a new one.
        val composeView = (parent?.getChildAt(0) as? ComposeView)

        if (composeView != null) {
            // Passing null clears any explicit parent, so the view takes its recomposer from the
            // window it is attached to.
            composeView.setParentCompositionContext(null)
            composeView.setContent {
                MainScreen()
            }
        } else {
            ComposeView(this).apply {
                setParentCompositionContext(null)
                setContent {
                    MainScreen()
                }
                // Compose looks up the lifecycle, ViewModelStore and saved-state owners from the
                // view tree, and the viewModel() call in MainScreen needs the ViewModelStore
                // owner. Each owner is set only when missing, so existing owners are kept.
                window.decorView.apply {
                    if (findViewTreeLifecycleOwner() == null) {
                        setViewTreeLifecycleOwner(this@MainActivity)
                    }
                    if (findViewTreeViewModelStoreOwner() == null) {
                        setViewTreeViewModelStoreOwner(this@MainActivity)
                    }
                    if (findViewTreeSavedStateRegistryOwner() == null) {
                        setViewTreeSavedStateRegistryOwner(this@MainActivity)
                    }
                }
                // Sets the new view as the activity content, which also makes it the first child
                // of android.R.id.content.
                setContentView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }

        // Registered last, only after the viewModel field has been assigned.
        registerInstallReceiver()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops package broadcasts from reaching the ViewModel once this activity is
        // gone.
        unregisterInstallReceiver()
    }
}
