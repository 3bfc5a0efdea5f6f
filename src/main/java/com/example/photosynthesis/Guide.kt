/*
 * Renders a scrollable setup guide for connecting the app to a NAS over WebDAV. It shows a header
 * with a back button and intro text, then one bordered card per guide step with a round numbered
 * badge, then a footer button that opens an external tutorial. On each composition the step list
 * is chosen between the default list in this file and GUIDE_STEPS_EN, using AppLocale.isEnglish
 * for the current context. The header, intro and footer labels come from string resources.
 * GuideScreen keeps no state of its own and hands the back action entirely to the caller's onBack
 * callback.
 */
package com.example.photosynthesis

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Steps shown when the locale is not English, in display order: the step at index i gets badge
 * number i + 1. Each body is shown as a single Text, so the "\n\n" sequences inside a body render
 * as blank lines between paragraphs.
 */
val GUIDE_STEPS: List<GuideStep> = listOf(
    GuideStep(
        title = "Créer un utilisateur pour l'appli",
        body = "Dans DSM (la page web de ton NAS), ouvre Panneau de configuration › Utilisateur et crée un compte dédié, par exemple « photos ». Ne te sers pas du compte administrateur : si ton mot de passe fuite, il ne donne accès qu'à ce que tu lui as permis. Choisis un mot de passe solide."
    ),
    GuideStep(
        title = "Créer le dossier partagé",
        body = "Dans Panneau de configuration › Dossier partagé, crée un dossier nommé PhotoSynthesis. Donne à ton utilisateur le droit « Lecture/Écriture » sur ce dossier : c'est ce qui l'autorise à y envoyer et à y modifier des fichiers. C'est ici que seront rangées tes photos."
    ),
    GuideStep(
        title = "Installer et activer WebDAV Server",
        body = "WebDAV est le « langage » que l'appli utilise pour parler au NAS. Dans le Centre de paquets, installe « WebDAV Server », puis ouvre-le et coche l'activation. Par défaut il utilise le port 5005 (HTTP, non chiffré) et le port 5006 (HTTPS, chiffré). Chez toi, sur ton réseau Wi-Fi, HTTP suffit. HTTPS est préférable dès que la connexion sort de chez toi."
    ),
    GuideStep(
        title = "Trouver l'adresse du NAS",
        body = "Il te faut l'adresse IP du NAS sur ton réseau, du type 192.168.1.10. Tu la trouves dans Panneau de configuration › Réseau, ou dans l'interface de ta box. Pour qu'elle ne change pas, fixe-la : réservation DHCP dans ta box, ou adresse IP statique dans DSM."
    ),
    GuideStep(
        title = "Renseigner l'appli",
        body = "Dans Réglages de PhotoSynthesis, saisis l'adresse sous la forme http://192.168.1.10:5005/PhotoSynthesis/ (avec l'IP de ton NAS), puis ton utilisateur et son mot de passe, et le nom de cet appareil. Appuie ensuite sur « Tester la connexion »."
    ),
    GuideStep(
        title = "Si ça ne marche pas",
        body = "Erreur d'identifiant (401) : vérifie l'utilisateur, le mot de passe et le droit Lecture/Écriture sur le dossier.\n\nPas de réponse : vérifie que le téléphone est sur le même Wi-Fi que le NAS, que WebDAV Server est activé, que le port est le bon, et que le pare-feu du NAS (Panneau de configuration › Sécurité) ne le bloque pas.\n\nL'adresse doit se terminer par le nom du dossier partagé, avec le « / » final."
    ),
    GuideStep(
        title = "Depuis l'extérieur de chez toi",
        body = "N'ouvre pas le port 5005 sur Internet. Le plus sûr est de passer par un VPN (par exemple le paquet « VPN Server » de Synology avec OpenVPN) : ton téléphone rejoint ton réseau de maison, puis l'appli s'utilise comme à la maison. Si le VPN passe par le réseau mobile, décoche « Uniquement en Wi-Fi » dans les Réglages."
    ),
    GuideStep(
        title = "Séparer les utilisateurs (facultatif)",
        body = "Crée un utilisateur DSM par personne. Chacun a son dossier PhotoSynthesis/<identifiant>/<appareil>/…, sa corbeille _Trash/<identifiant>, et ce qu'il partage avec un autre utilisateur est copié dans Shared/<lui>_vers_<autre>. Les règles de tous les appareils sont dans _System/_rules.\n\nLes droits se posent une seule fois : Panneau de configuration › Dossier partagé › PhotoSynthesis › Permissions (lecture/écriture pour chacun), puis File Station › clic droit sur un dossier › Propriétés › Permission (option « Windows ACL »). Pour chaque règle, coche tout le groupe « Lire », sans oublier « Traverser les dossiers/Exécuter les fichiers » :\n• PhotoSynthesis, Shared et _Trash : tous les utilisateurs, lecture, « ce dossier seulement ».\n• _System : tous les utilisateurs, lecture et écriture.\n• <identifiant> et _Trash/<identifiant> : cet utilisateur seul, lecture et écriture.\n• Shared/U1_vers_U2 : U1 en lecture et écriture, U2 en lecture seule (et l'inverse pour Shared/U2_vers_U1).\n\nCrée ces dossiers dans DSM avant le premier envoi, et donne un nom différent à chaque appareil. Pour déplacer un ancien rangement, utilise « Réorganiser le NAS » dans le Coin de l'expert. Fais un test avec deux comptes avant de généraliser.\n\nLes dossiers dont le nom commence par _ (_Trash, _System, _wiped, _thumbnails, _reduced, _logs) sont gérés par l'appli et ne peuvent pas être cachés : ne les modifie pas, ne les renomme pas et ne les supprime pas à la main."
    )
)

/**
 * Used only by the footer button, which passes it unchanged to the platform URI handler.
 */
private const val WEBDAV_TUTORIAL =
    "https://kb.synology.com/en-global/DSM/tutorial/How_to_access_files_on_Synology_NAS_with_WebDAV"

@Composable
fun GuideScreen(onBack: () -> Unit) {
    // CompositionLocals can only be read during composition, so the handler is captured here and
    // the footer's click lambda uses this captured value later.
    val uriHandler = LocalUriHandler.current
    // The same context serves both the locale check and every getString call for the header, intro
    // and footer labels.
    val context = LocalContext.current
    // Re-evaluated on every recomposition. The item keys depend only on position ("step_$i"), so
    // both lists share the same keys index by index.
    val steps = if (AppLocale.isEnglish(context)) GUIDE_STEPS_EN else GUIDE_STEPS
    // Items are composed lazily as they scroll into view. Because padding comes after
    // safeDrawingPadding, the 16dp/8dp margin is added on top of the system bar and cutout insets
    // rather than overlapping them.
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .safeDrawingPadding()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // The header is an ordinary first item, so it scrolls away with the steps instead of
        // staying pinned.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(onBack) {
                    Text(context.getString(R.string.faq_back))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    context.getString(R.string.faq_guide_title),
                    style = MaterialTheme.typography.titleLarge
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                context.getString(R.string.faq_guide_intro),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // forEachIndexed runs inside the LazyListScope builder and registers one keyed item per
        // step. Index-based keys stay unique even if two steps share a title, but any state
        // attached to an item follows its position, not its content.
        steps.forEachIndexed { i, step ->
            item(key = "step_$i") {
                // Modifier order sets the layout. The 10dp top padding sits outside the border and
                // separates the cards, while the 12dp padding after border keeps the content
                // inside it. Swapping the two would draw the border tight around the text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp)
                        .border(
                            BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            RoundedCornerShape(10.dp)
                        )
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Round badge with the step number
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .background(MaterialTheme.colorScheme.primary, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The badge is 1-based: the step at index 0 shows "1", and the eighth step
                        // shows "8".
                        Text(
                            (i + 1).toString(),
                            color = MaterialTheme.colorScheme.onPrimary,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the text column whatever width remains after the 28dp badge
                    // and 12dp spacer. Long bodies therefore wrap inside the card instead of being
                    // measured past its edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            step.title,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(step.body, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
        // The footer item comes after every step, so it is reached only by scrolling to the end.
        item {
            Spacer(Modifier.height(12.dp))
            Text(
                context.getString(R.string.faq_guide_more),
                style = MaterialTheme.typography.bodyMedium
            )
            // The lambda is passed positionally as the click handler. Each click asks the captured
            // URI handler to open the tutorial address.
            OutlinedButton(
                { uriHandler.openUri(WEBDAV_TUTORIAL) },
                Modifier.fillMaxWidth()
            ) {
                Text(context.getString(R.string.faq_guide_tutorial))
            }
            // Leaves space below the button, so it does not sit flush against the bottom edge when
            // the list is scrolled to the end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
