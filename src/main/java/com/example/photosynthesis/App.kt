package com.example.photosynthesis

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Racine de l'appli : l'assistant tant qu'il n'est pas fini, puis la barre du bas et ses quatre
 * écrans ; [screen] est l'écran ouvert par-dessus depuis l'un d'eux (retour = null).
 */
@Composable
fun App() {
    PhosysTheme {
        val context = LocalContext.current
        var wizardDone by remember { mutableStateOf(AppSettings(context).wizardDone) }
        if (!wizardDone) SetupWizard(onFinish = { wizardDone = true }) else AppShell()
    }
}

@Composable
private fun AppShell() {
    val context = LocalContext.current
    var route by rememberSaveable { mutableStateOf("home") }
    var screen by rememberSaveable { mutableStateOf<String?>(null) }
    // Demande « ouvrir les souvenirs » (extra open_memories, notification).
    LaunchedEffect(MemoriesEngine.Nav.tick) {
        if (MemoriesEngine.Nav.pending) {
            MemoriesEngine.Nav.pending = false
            screen = null
            route = "memories"
        }
    }
    // Navigation en attente vers la galerie (dossier NAS, vérification, revue).
    LaunchedEffect(Unit) {
        if (GalleryNav.pendingNas != null || GalleryNav.pendingVerify || GalleryNav.pendingReview) route = "gallery"
    }
    // Photo touchée dans les souvenirs : ouverte dans la galerie, retour aux souvenirs.
    var photo by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    // Nouvelle version trouvée pendant que l'appli est ouverte : annonce dans l'appli.
    val found = AppUpdate.found.value
    LaunchedEffect(found) { found?.let { UpdateNotify.inApp(context, it.first) } }
    val open: (String) -> Unit = { if (it in listOf("home", "gallery", "memories")) route = it else screen = it }
    // While Settings is open, the bar leaves it through its guarded exit (unsaved changes: stay, save or discard).
    val settingsExit = remember { mutableStateOf<((String) -> Unit)?>(null) }
    BackHandler(enabled = screen != null) { screen = null }
    val back = { screen = null }
    Scaffold(
        bottomBar = {
            if (!NavBarState.hidden && screen == null) PhosysNavBar(route) { settingsExit.value?.invoke(it) ?: run { route = it } }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            ExpiryBanner()
            AppUpdateBanner()
            when (screen) {
                "failures" -> FailuresScreen(onBack = back)
                "guide" -> GuideScreen(onBack = back)
                "faq" -> FaqScreen(onBack = back)
                "trash" -> TrashScreen(onBack = back)
                "review" -> PeriodReviewScreen(onBack = back)
                "links" -> LinksScreen(onBack = back)
                "log" -> LogScreen(onBack = back)
                else -> when (route) {
                    "gallery" -> GalleryScreen(photo) {
                        route = PhotoOpen.screenAfterGallery(photo != null); photo = null
                    }
                    "memories" -> MemoriesScreen(onBack = { route = "home" },
                        onOpenPhoto = { id, video -> photo = id to video; route = "gallery" })
                    "settings" -> SettingsScreen(open, settingsExit)
                    else -> HomeScreen(open)
                }
            }
        }
    }
    LaboHosts()
}
