package com.example.photosynthesis

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    /**
     * The locale must wrap the base context here, before this activity resolves any resources.
     */
    override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(AppLocale.wrap(newBase))

    /**
     * While the activity is alive, onCreate does not run again, so the same extras are handled for
     * each new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        UpdateNotify.fromIntent(applicationContext, intent)
        if (intent.getBooleanExtra("open_memories", false)) MemoriesEngine.Nav.request()
    }

    /** Volta ao primeiro plano: confere o update na hora e renova a validade. */
    override fun onResume() {
        super.onResume()
        AppUpdate.checkOnResume(applicationContext)
        Expiry.refresh(applicationContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RunLog.bind(applicationContext)
        UpdateNotify.schedule(applicationContext)
        UpdateNotify.fromIntent(applicationContext, intent)
        // Lê o nome do aparelho já na abertura.
        AppSettings(applicationContext).deviceName
        // Varredura periódica em background.
        SyncScheduler.update(applicationContext, false)
        // Tema: carrega o escolhido antes da 1ª composição.
        ThemeState.mode = AppSettings(applicationContext).themeMode
        ThemeState.expert = AppSettings(applicationContext).uiGeek
        MemoriesScheduler.update(applicationContext)
        // Intent com `open_memories`: abre as memórias.
        val startOnMemories = intent?.getBooleanExtra("open_memories", false) == true
        if (startOnMemories) MemoriesEngine.Nav.request()
        // Runs last so the theme and any memories navigation request are already set before the
        // first composition.
        setContent { App() }
    }
}
