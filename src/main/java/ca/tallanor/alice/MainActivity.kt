package ca.tallanor.alice

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import ca.tallanor.alice.ui.AliceApp

class MainActivity : ComponentActivity() {
    private val appContainer by lazy { (application as AliceApplication).container }
    private val viewModel: AliceViewModel by viewModels {
        AliceViewModel.factory(
            appContainer.session,
            appContainer.notificationBridge,
            appContainer.uiPreferences,
            appContainer.visualPackManager
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        setContent {
            AliceApp(viewModel)
        }
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        val uri = intent.dataString
        if (uri != null) {
            // The data is cleared before the prefix check, so any data URI is consumed whether or
            // not it starts pairing.
            intent.data = null
            if (uri.startsWith("aliceassistant://pair")) {
                viewModel.pairWithUri(uri)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.noteUiVisible(true)
    }

    override fun onStop() {
        // The second argument is false when the stop comes from a configuration change such as
        // rotation.
        viewModel.noteUiVisible(false, !isChangingConfigurations)
        super.onStop()
    }

}
