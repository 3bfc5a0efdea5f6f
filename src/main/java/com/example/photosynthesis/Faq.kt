/*
 * Holds the French text of the in-app FAQ as plain top-level data: a privacy paragraph, an ordered
 * list of six category headings, and a list of question-and-answer entries. Each entry names its
 * category by repeating one of those heading strings, so the headings list and the entries' first
 * arguments must stay in step. Long strings are built with + so the source stays readable;
 * paragraphs inside an answer are separated by "\n\n". There are no functions here; the values are
 * read-only and never change at run time.
 */
package com.example.photosynthesis

// Contenu de la page FAQ.

const val PRIVACY_NOTE = "Le respect de la vie privée fait partie des raisons mêmes pour " +
    "lesquelles PhotoSynthesis existe : garder tes photos chez toi, sur ton propre NAS, " +
    "plutôt que sur le serveur de quelqu'un d'autre. L'appli ne partage aucune information " +
    "personnelle avec un tiers : tes photos, tes réglages et ton mot de passe ne quittent " +
    "jamais ton téléphone et ton NAS."

/**
 * Each heading appears exactly once, and every FaqItem below uses one of these six strings as its
 * first argument. The match is by exact text, accents and spacing included: renaming a heading
 * here without changing the entries, or the reverse, leaves those entries with a category that
 * equals none of the headings. The order of this list is the only ordering of categories in the
 * file, because the entries themselves are not grouped by category.
 */
val FAQ_CATEGORIES = listOf(
    "Les bases",
    "Vignettes et tailles",
    "Partage entre appareils",
    "Suppression et sécurité",
    "Pratique",
    "Données personnelles"
)

/**
 * Each entry passes a category, a question and an answer, in that order. Entries of one category
 * are not kept together: "Pratique" entries sit between "Les bases" entries, and "Partage entre
 * appareils" entries come both before and after "Suppression et sécurité" ones. So list position
 * says nothing about grouping; only the first argument does. Just three entries pass a fourth
 * FaqDiagram argument (INHERIT, SIZES, PUSH), so FaqItem must accept three arguments as well. Some
 * answers quote other questions by their exact titles, so renaming a question leaves those quotes
 * stale.
 */
val FAQ = listOf(

    FaqItem(
        "Les bases",
        "À quoi sert PhotoSynthesis ?",
        "À envoyer automatiquement les photos et vidéos de ton téléphone " +
            "vers ton NAS Synology, chez toi, et à décider pour chaque " +
            "dossier ce qui reste sur le téléphone et ce qui n'est gardé " +
            "que sur le NAS. Rien ne passe par un service sur Internet : " +
            "tes fichiers vont uniquement vers ton NAS."
    ),
    FaqItem(
        "Les bases",
        "Que veulent dire « Partagée », « Téléphone seul » et « NAS seul » ?",
        "Partagée : la photo est envoyée au NAS et reste aussi sur le " +
            "téléphone. C'est le comportement normal.\n\n" +
            "Téléphone seul : la photo n'est jamais envoyée. Si elle l'avait " +
            "déjà été, elle est retirée du NAS (dans la corbeille du NAS " +
            "pendant 30 jours).\n\n" +
            "NAS seul : la photo n'existe plus que sur le NAS, ce qui libère " +
            "de la place sur le téléphone. Tu choisis de ne rien garder, ou " +
            "de garder une version réduite sur le téléphone. Avant toute " +
            "suppression, l'appli vérifie que l'original est bien sur le NAS."
    ),
    FaqItem(
        "Les bases",
        "Quelle différence entre « NAS seul + version réduite » et " +
            "« NAS seul » ?",
        "Dans les deux cas l'original est sur le NAS et supprimé du " +
            "téléphone. Avec « + version réduite », il reste sur le téléphone " +
            "une copie plus légère (S, M ou L), suffisante pour regarder la " +
            "photo. Avec « NAS seul » rien n'est gardé sur le téléphone : " +
            "tu retrouves la photo dans l'onglet « NAS seul » de la galerie."
    ),
    FaqItem(
        "Les bases",
        "Réglage de base ou réglage par dossier : lequel gagne ?",
        "Le réglage d'un dossier gagne toujours. Les Réglages contiennent " +
            "des choix « de base » (par exemple la taille des versions " +
            "réduites). Quand un dossier a sa propre règle, elle remplace " +
            "ces choix de base pour ce dossier. Un sous-dossier sans règle " +
            "propre « hérite » : il suit la règle du dossier parent le plus " +
            "proche qui en a une.",
        FaqDiagram.INHERIT
    ),
    FaqItem(
        "Les bases",
        "Que veut dire « Appliquer aussi aux fichiers déjà présents » ?",
        "Sans cette case, une nouvelle règle ne concerne que les photos " +
            "ajoutées à partir de maintenant. Avec la case cochée, elle " +
            "s'applique aussi à tout ce que le dossier contient déjà."
    ),
    FaqItem(
        "Les bases",
        "Comment regarder une photo ou une vidéo en grand ?",
        "Dans la galerie, appuie sur une miniature : elle s'ouvre en " +
            "plein écran. Glisse vers la gauche ou la droite (ou utilise " +
            "les flèches ‹ ›) pour passer à la suivante, pince ou fais un " +
            "double appui pour zoomer. Pour une vidéo, « ▶ Lire » ouvre le " +
            "lecteur d'Android. Pour un fichier « NAS seul », l'appli affiche " +
            "d'abord la vignette puis télécharge l'image complète dans un " +
            "cache temporaire ; pour une vidéo « NAS seul », " +
            "« Télécharger et lire » la récupère avant de la lire. Le " +
            "bouton « Actions… » ouvre la fiche du fichier (Partagée, " +
            "Téléphone seul, NAS seul, supprimer)."
    ),
    FaqItem(
        "Les bases",
        "Comment trier la galerie ?",
        "Sous les onglets, la barre « Tri » propose Date, Nom et Taille. " +
            "Un premier appui choisit le critère, un second inverse l'ordre " +
            "(la flèche ↑ ou ↓ l'indique). Dans l'onglet « NAS seul », les " +
            "trois tris existent aussi : la date est celle inscrite dans le " +
            "nom du fichier (ex. 20261008_…), sinon la date de dépôt sur le " +
            "NAS."
    ),
    FaqItem(
        "Les bases",
        "Comment naviguer par dossiers dans la galerie ?",
        "Par défaut, tous les onglets de la galerie (Toutes, À envoyer, " +
            "Sur le NAS, Téléphone seul, NAS seul) affichent les dossiers du " +
            "niveau où tu te trouves, comme l'explorateur Windows : touche " +
            "un dossier 📁 pour l'ouvrir, puis utilise la flèche ↑ ou la " +
            "touche « retour » du téléphone pour remonter. Le chiffre sous " +
            "le nom est le nombre de fichiers qu'il contient (sous-dossiers " +
            "compris). Tu peux tout voir à plat dans Réglages › Affichage de " +
            "la galerie, en décochant « Navigation par dossiers ». Le bouton " +
            "« Sous-dossiers inclus » permet aussi d'afficher dans un dossier " +
            "tout ce qu'il contient."
    ),
    FaqItem(
        "Les bases",
        "Que veut dire « ⚠ n fichier(s) en échec » sur l'accueil ?",
        "Certains fichiers n'ont pas pu être envoyés au NAS (NAS plein, " +
            "fichier trop gros, droits insuffisants, coupure réseau…). Le " +
            "bouton apparaît sur l'accueil tant qu'il en reste. Il ouvre " +
            "la liste avec, pour chaque fichier, la raison et le nombre " +
            "d'essais. L'application réessaie à chaque synchronisation et " +
            "retire le fichier de la liste dès qu'il est envoyé. « Réessayer " +
            "maintenant » relance une synchronisation ; « Garder sur le " +
            "téléphone seul » arrête les essais pour un fichier (tu peux " +
            "revenir en arrière dans la Galerie) ; « Vider la liste » " +
            "l'efface, mais un fichier qui échoue encore y revient."
    ),
    FaqItem(
        "Pratique",
        "Pourquoi ai-je des fichiers « photo_phosy_m (1).jpg » ?",
        "Quand une version réduite est recréée alors que l'ancienne " +
            "existe encore (et qu'Android ne laisse pas l'appli la " +
            "remplacer), Android ajoute « (1) » au nom : tu te retrouves " +
            "avec deux copies. Dans Réglages › Coin de l'expert, " +
            "« Nettoyer les doublons de versions réduites » les repère " +
            "(même dossier, même nom à « (n) » près), te montre la liste " +
            "et supprime les copies en trop. La version reliée au NAS est " +
            "conservée, et les versions de tailles différentes (_s, _m, _l) " +
            "ne sont pas touchées. Android peut te demander une " +
            "confirmation."
    ),
    FaqItem(
        "Pratique",
        "Le NAS est injoignable : l'appli peut-elle avancer quand même ?",
        "Oui, un peu. Pendant l'attente, si le téléphone est branché ou " +
            "à plus de 50 % de batterie, l'appli prépare à l'avance les " +
            "vignettes des photos pas encore envoyées (300 au plus par " +
            "essai, 100 Mo au total, dans son espace privé). Dès que le " +
            "NAS répond, elle s'arrête, envoie les photos et dépose les " +
            "vignettes déjà prêtes, qui sont ensuite effacées du " +
            "téléphone. Tu peux désactiver cela dans Réglages › Coin de " +
            "l'expert."
    ),
    FaqItem(
        "Pratique",
        "Les originaux arrivent-ils avant les vignettes ?",
        "Par défaut, la vignette est fabriquée juste après chaque " +
            "original, tant que celui-ci est encore sur le téléphone. " +
            "Dans Réglages › Coin de l'expert, « Envoyer d'abord tous les " +
            "originaux, fabriquer les vignettes ensuite » inverse l'ordre : " +
            "les originaux arrivent plus vite sur le NAS, et les vignettes " +
            "sont faites en fin de synchronisation. Dans les deux cas, " +
            "aucun original n'est proposé au retrait tant que sa vignette " +
            "n'existe pas ; évite seulement de supprimer toi-même une " +
            "photo du téléphone avant la fin de la synchronisation."
    ),
    FaqItem(
        "Les bases",
        "J'ai déplacé des photos dans la galerie Samsung : que se passe-t-il ?",
        "Lors de la synchronisation suivante, PhotoSynthesis reconnaît les " +
            "fichiers déplacés (même nom, même taille, même date de prise " +
            "de vue) : ils ne sont pas renvoyés au NAS, et leur original, " +
            "leur version réduite et leur vignette sont rangés dans le " +
            "nouveau dossier du NAS, avec la règle de ce dossier. Le " +
            "message de fin de synchronisation indique combien de fichiers " +
            "ont été reconnus. Si deux fichiers se ressemblent trop (même " +
            "nom, même taille, même date), l'application ne devine pas : le " +
            "fichier est traité comme nouveau. Une copie (et non un " +
            "déplacement) est toujours envoyée comme une nouvelle photo."
    ),
    FaqItem(
        "Vignettes et tailles",
        "Quelles sont les différentes tailles d'une photo ?",
        "Il y en a trois sortes. L'original est la photo d'origine, en " +
            "pleine qualité, gardée sur le NAS. La version réduite est une " +
            "copie plus légère rangée sur le téléphone : S (1280 px), " +
            "M (1920 px, le choix par défaut) ou L (2560 px) pour les " +
            "photos, et 480, 720 ou 1080 pour les vidéos. La vignette est " +
            "une toute petite image (240 px) qui sert uniquement à " +
            "afficher rapidement la grille « NAS seul ». Le nom d'une " +
            "version réduite se termine par _phosy_s, _phosy_m ou " +
            "_phosy_l.",
        FaqDiagram.SIZES
    ),
    FaqItem(
        "Vignettes et tailles",
        "Pourquoi un dossier avec beaucoup de photos met-il longtemps à " +
            "se synchroniser ?",
        "Pour chaque photo, l'appli prépare une vignette qu'elle range " +
            "sur le NAS. Ainsi la grille « NAS seul » s'affiche vite sur " +
            "tous tes appareils, vidéos comprises, sans télécharger les " +
            "originaux. Cette préparation se fait par lots, pour ménager " +
            "le téléphone et la batterie : une vidéo compte pour trois " +
            "photos. Un gros dossier demande donc plusieurs synchronisations " +
            "avant d'avoir toutes ses vignettes. C'est un travail fait une " +
            "seule fois : ensuite, seules les nouvelles photos sont " +
            "traitées."
    ),
    FaqItem(
        "Vignettes et tailles",
        "Quelle taille de version réduite choisir ?",
        "M (1920 px) convient à la plupart des usages : l'image reste " +
            "nette sur un écran de téléphone ou de tablette. S économise " +
            "le plus de place, L garde plus de détails pour zoomer ou " +
            "imprimer. Tu peux choisir une taille générale dans les " +
            "Réglages, puis une autre pour un dossier précis dans sa règle."
    ),
    FaqItem(
        "Vignettes et tailles",
        "Pourquoi ma photo « NAS seul » s'affiche-t-elle avec un léger " +
            "délai ?",
        "L'appli va chercher la vignette sur le NAS. Si elle n'existe " +
            "pas encore, elle télécharge la photo elle-même, ce qui prend " +
            "plus de temps. Pour une vidéo sans vignette, une icône 🎬 " +
            "s'affiche en attendant. Après une ou deux synchronisations, " +
            "tout s'affiche vite."
    ),
    FaqItem(
        "Vignettes et tailles",
        "Que sont les vignettes orphelines ?",
        "Ce sont des vignettes dont la photo n'existe plus sur le NAS. " +
            "L'appli les nettoie automatiquement une fois par jour. Tu " +
            "peux le faire tout de suite avec « Nettoyer les vignettes " +
            "maintenant » dans le Coin de l'expert : il traite alors " +
            "toutes les vignettes d'un coup et affiche un compteur " +
            "(« Nettoyage des vignettes : 120/1034 »)."
    ),
    FaqItem(
        "Partage entre appareils",
        "À quoi sert « Pousser ce dossier sur mes autres appareils » ?",
        "Quand tu coches cette option dans la règle d'un dossier, ses " +
            "photos sont copiées automatiquement sur tes autres appareils " +
            "(ton autre téléphone, ta tablette). Pour les recevoir, chaque " +
            "appareil doit avoir coché « Recevoir les dossiers poussés » " +
            "dans ses Réglages (section « Recevoir », visible en Mode " +
            "expert). Les fichiers passent par le NAS.",
        FaqDiagram.PUSH
    ),
    FaqItem(
        "Partage entre appareils",
        "Où arrivent les fichiers reçus ?",
        "Dans le dossier DCIM/PhotoSynthesis de la galerie, rangés par " +
            "appareil d'origine puis par dossier. Photos et vidéos sont au " +
            "même endroit. Ces fichiers ne sont jamais renvoyés au NAS, et " +
            "les règles de DCIM ou de tes autres dossiers ne s'y appliquent pas."
    ),
    FaqItem(
        "Partage entre appareils",
        "Que se passe-t-il si je retire le partage d'un dossier ?",
        "Tu choisis ce qu'il advient des copies déjà reçues sur les " +
            "autres appareils : les laisser, les retirer en demandant " +
            "confirmation sur chaque appareil, ou les retirer sans rien " +
            "demander. Les originaux du NAS et ceux de l'appareil d'origine " +
            "ne sont jamais touchés."
    ),
    FaqItem(
        "Partage entre appareils",
        "Pourquoi le nombre de photos « NAS seul » n'est-il pas le même " +
            "sur chaque appareil ?",
        "L'onglet « NAS seul » montre ce qui est sur le NAS moins ce qui " +
            "est déjà sur cet appareil. Un appareil qui garde plus de " +
            "photos localement en affichera donc moins, et c'est normal."
    ),
    FaqItem(
        "Partage entre appareils",
        "J'ai changé d'avis : comment recommencer la réception ?",
        "Dans Réglages › Coin de l'expert, « Réinitialiser la réception » " +
            "supprime les fichiers reçus et efface la mémoire de ce qui a " +
            "été reçu : tout est reçu à nouveau à la prochaine " +
            "synchronisation. Tes propres photos, tes règles et le NAS ne " +
            "sont pas touchés."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Que devient une photo que je supprime ?",
        "Avec « Supprimer partout », la photo est déplacée dans la " +
            "corbeille du NAS, où elle reste 30 jours avant d'être effacée " +
            "définitivement. Pendant ce délai, tu peux la restaurer depuis " +
            "l'écran Corbeille."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Des photos ont été supprimées sur un autre appareil : comment " +
            "choisir une par une ?",
        "Dans la galerie, le message « x photo(s) supprimée(s) sur un " +
            "autre appareil » propose trois boutons. « Retirer d'ici » et " +
            "« Garder » s'appliquent à toutes les photos d'un coup. " +
            "« Vérifier… » ouvre une grille avec l'aperçu de chaque photo, " +
            "toutes cochées au départ : appui pour cocher ou décocher, icône " +
            "⤢ pour agrandir. « Retirer (n) » enlève les photos cochées de " +
            "ce téléphone après un récapitulatif et la confirmation " +
            "d'Android ; « Garder (n) » les conserve sur ce téléphone " +
            "seulement. Les photos non cochées restent proposées, tu peux y " +
            "revenir plus tard."
    ),
    FaqItem(
        "Partage entre appareils",
        "Comment choisir à quels appareils je partage un dossier ?",
        "Dans la galerie, ouvre le dossier puis sa règle (mode expert) : " +
            "coche « Partager ce dossier avec d'autres de mes appareils ». " +
            "Tu choisis ensuite « Tous mes appareils » (y compris ceux que " +
            "tu ajouteras plus tard) ou, appareil par appareil, ceux qui le " +
            "reçoivent. Par défaut, aucun appareil n'est choisi : rien " +
            "n'est envoyé tant que tu n'en coches pas. Les appareils de la " +
            "liste sont ceux qui ont déjà synchronisé au moins une fois. Si " +
            "tu retires un appareil de la liste, il ne reçoit plus rien de " +
            "nouveau, et l'appli te propose de laisser ses copies déjà " +
            "reçues, de les retirer avec confirmation sur cet appareil, ou " +
            "de les retirer sans confirmation. Dans « NAS seul », un " +
            "appareil ne voit par défaut que ses propres dossiers et ceux " +
            "qu'on lui partage ; la case « Tout afficher » du Coin de " +
            "l'expert lève ce masquage. Ce masquage n'est qu'un affichage : " +
            "pour une vraie séparation, il faut des comptes et des droits " +
            "distincts sur le NAS."
    ),
    FaqItem(
        "Partage entre appareils",
        "Que fait « Supprimer partout », et que deviennent les copies " +
            "sur mes autres appareils ?",
        "« Supprimer partout » (menu de la sélection, dans la galerie du " +
            "téléphone comme dans « NAS seul ») retire la photo du " +
            "téléphone, après la confirmation d'Android, puis la met à la " +
            "corbeille du NAS pendant 30 jours. La mise à la corbeille se " +
            "fait en tâche de fond : tu peux quitter l'écran, et si le NAS " +
            "est injoignable les fichiers attendent et partent à la " +
            "synchronisation suivante. Sur les autres appareils, la copie " +
            "reçue (ou la version réduite) est alors proposée dans la " +
            "Galerie, comme « supprimée sur un autre appareil ». Dans le " +
            "Coin de l'expert, la case « Retirer automatiquement les copies " +
            "» la retire d'office à la synchronisation, sans rien " +
            "demander ; cela ne concerne que les copies reçues et les " +
            "versions réduites, jamais les photos de l'appareil photo, " +
            "pour lesquelles Android exige toujours une confirmation."
    ),
    FaqItem(
        "Pratique",
        "Comment changer la langue de l'application ?",
        "Dans les Réglages, section « Langue » : Automatique " +
            "(celle du téléphone), Français ou English. Le changement " +
            "s'applique tout de suite. Tous les écrans, les messages, les " +
            "notifications, les widgets, la FAQ et le Guide du NAS sont " +
            "traduits."
    ),
    FaqItem(
        "Pratique",
        "Pourquoi « Wi-Fi seulement » bloque la synchronisation alors que " +
            "je suis en Wi-Fi (partage de connexion) ?",
        "Cette option ne vérifie pas qu'on est en Wi-Fi, mais que le " +
            "réseau n'est pas « limité » (facturé au volume). Or Android " +
            "marque presque toujours un partage de connexion (point " +
            "d'accès d'un autre téléphone) comme limité, même si ton " +
            "téléphone est bien relié en Wi-Fi, et un VPN par-dessus " +
            "hérite de cette étiquette. Deux solutions : (1) dans les " +
            "réglages Wi-Fi d'Android, ouvre ce réseau et choisis « Réseau " +
            "non limité » (ou « Traiter comme réseau non limité » selon la " +
            "version) ; (2) dans le Coin de l'expert, coche « Wi-Fi " +
            "seulement : accepter aussi le partage de connexion d'un autre " +
            "téléphone » : l'appli accepte alors tout réseau Wi-Fi, même " +
            "signalé limité. Attention : l'envoi de photos et de vidéos " +
            "peut consommer le forfait de données de l'autre téléphone."
    ),
    FaqItem(
        "Pratique",
        "Que signifie le popup « Des actions t'attendent » ?",
        "À l'ouverture de l'appli, un popup te signale ce qui attend ta " +
            "décision : (1) des photos ou vidéos déjà sûres sur le NAS dont " +
            "l'original attend ta confirmation de suppression ; (2) des " +
            "fichiers supprimés sur un autre appareil, à retirer de ce " +
            "téléphone ; (3) des copies reçues à retirer parce qu'un autre " +
            "appareil a retiré le partage de leur dossier ; (4) des " +
            "fichiers qui n'ont pas pu être envoyés. « Voir » ouvre " +
            "l'écran où agir (la Galerie, ou la liste des échecs) ; " +
            "« Plus tard » ferme le popup. S'il reste des actions, il " +
            "revient à la prochaine ouverture (pas plus d'une fois toutes " +
            "les 5 minutes). À la fin d'une synchronisation, une " +
            "notification te prévient aussi quand une nouvelle action " +
            "apparaît, et elle disparaît quand tout est fait. Rien n'est " +
            "jamais supprimé sans ton accord : pour les photos de " +
            "l'appareil photo, Android demande en plus sa propre " +
            "confirmation."
    ),
    FaqItem(
        "Partage entre appareils",
        "Comment voir quels dossiers sont partagés ?",
        "Dans la Galerie, un dossier dont le partage est actif porte " +
            "l'icône de partage 👥 incrustée sur son icône de dossier (en " +
            "mode simple comme en mode expert) ; si cette icône est grisée, " +
            "le dossier ne l'est pas lui-même mais contient un dossier " +
            "partagé. Sont concernés : ceux que ce téléphone envoie à " +
            "d'autres appareils, et ceux que d'autres appareils t'envoient " +
            "(les dossiers reçus). En mode expert, un onglet « Partages » " +
            "apparaît en plus à droite des onglets de la Galerie : il " +
            "regroupe, d'un côté, les dossiers que ce téléphone partage " +
            "(avec les appareils destinataires et le nombre de fichiers), " +
            "de l'autre les dossiers reçus. « Ouvrir » t'emmène dans le " +
            "dossier ; « Règle » ouvre directement sa règle de partage."
    ),
    FaqItem(
        "Pratique",
        "À quoi sert la pastille à côté de « Connexion au NAS » ?",
        "Elle montre l'état de la connexion : verte quand le NAS " +
            "répond, rouge quand il y a une erreur (le texte à côté en " +
            "donne la raison), grise tant que l'appareil ne s'est pas " +
            "encore connecté ou que tu viens de modifier l'adresse, " +
            "l'utilisateur ou le mot de passe. Les réglages font une " +
            "vérification à l'ouverture ; le bouton « Tester la connexion » " +
            "la refait. Elle suit l'adresse qui répond : la principale, " +
            "sinon la secondaire (le texte précise « adresse secondaire » " +
            "quand c'est elle). On la retrouve dans le Coin de l'expert, " +
            "sous l'adresse secondaire, et sur les widgets."
    ),
    FaqItem(
        "Pratique",
        "Que devient le cœur « favori » de la galerie Samsung ?",
        "Depuis Android 11, le téléphone mémorise lui-même les favoris, " +
            "et la galerie Samsung les y inscrit. PHOSYS les lit : un ♥ " +
            "rouge apparaît en bas à gauche des vignettes de la galerie, " +
            "et le bouton « ♥ Favoris » (à côté du tri) n'affiche que " +
            "ces photos et vidéos. L'application garde aussi les favoris " +
            "en mémoire : si tu supprimes une photo favorite du téléphone, " +
            "elle reste dans cette mémoire. Si tu retires le cœur dans la " +
            "galerie Samsung, PHOSYS l'oublie aussi. On gère les favoris " +
            "dans la galerie Samsung : l'application ne les modifie pas. " +
            "Elle les partage toutefois avec tes autres appareils : à " +
            "chaque synchronisation, elle dépose sur le NAS (dossier " +
            "_System/_rules) la liste de tes favoris, et chaque appareil " +
            "affiche le ♥ aussi pour les favoris des autres, y compris " +
            "dans l'onglet « NAS seul ». Quand une photo favorite est " +
            "réduite, sa version réduite devient favorite à son tour. Le ♥ " +
            "des autres appareils ne s'inscrit pas dans la galerie " +
            "Samsung : il n'apparaît que dans PHOSYS."
    ),
    FaqItem(
        "Pratique",
        "Comment mettre la synchronisation en pause depuis le volet " +
            "rapide ou l'écran d'accueil ?",
        "Tuile : déplie le volet rapide d'Android, appuie sur le crayon " +
            "(modifier), puis glisse la tuile « PHOSYS » parmi les tuiles " +
            "actives. Un appui active ou coupe la synchronisation " +
            "automatique (tuile allumée / éteinte), comme la case des " +
            "Réglages ; la ligne sous la tuile donne l'état, y compris une " +
            "éventuelle pause. La pause de 12 heures se fait avec le " +
            "bouton de l'accueil ou des widgets. Widgets : appui long sur " +
            "l'écran d'accueil, « Widgets », puis « PHOSYS ». Le petit " +
            "affiche l'état avec deux boutons (pause / reprise et " +
            "synchroniser maintenant) ; le grand ajoute la dernière " +
            "synchronisation et le nombre de fichiers en échec. Ils " +
            "n'affichent jamais de nom de fichier ni l'adresse du NAS."
    ),
    FaqItem(
        "Suppression et sécurité",
        "À quoi sert « Reconstruire les liens » (Coin de l'expert) ?",
        "L'application garde en mémoire quels fichiers sont sur le NAS " +
            "et quelles versions réduites correspondent à quel original. " +
            "Si cette mémoire est incomplète (réinstallation, fichier " +
            "supprimé à la main…), « Reconstruire les liens » compare le " +
            "téléphone et le NAS et affiche un rapport : fichiers déjà " +
            "présents sur le NAS à relier, fichiers absents du NAS à " +
            "renvoyer, versions réduites sans lien. Chaque catégorie " +
            "s'examine dans une grille de vignettes (rien n'est coché au " +
            "départ ; appui = plein écran, appui long = commencer la " +
            "sélection, puis appui pour cocher et icône ⤢ pour agrandir) " +
            "avec des filtres par dossier et par année, un tri et, pour " +
            "les fichiers dont il ne reste que la version réduite, le " +
            "repérage de ceux qui sont encore dans la corbeille du NAS " +
            "(restauration possible). Ce que tu ne coches pas est gardé " +
            "tel quel. Le rapport complet peut être exporté en fichier " +
            "texte dans Téléchargements. Rien n'est modifié avant que tu " +
            "aies coché et confirmé."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Pourquoi Android me demande-t-il de confirmer chaque " +
            "suppression ?",
        "Depuis Android 11, une application ne peut pas supprimer seule " +
            "des photos qu'elle n'a pas créées : le système demande ta " +
            "confirmation. C'est une protection d'Android, pas un défaut de " +
            "PhotoSynthesis. Si tu préfères ne plus être sollicité, le " +
            "mode expert (menu « Attention danger » du Coin de l'expert) " +
            "permet la suppression directe."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Mon original est-il en sécurité avant d'être supprimé du téléphone ?",
        "Oui. Avant de supprimer quoi que ce soit du téléphone, l'appli " +
            "vérifie que l'original est bien présent sur le NAS. Si ce " +
            "n'est pas le cas, elle ne supprime rien."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Comment récupérer l'original d'une photo réduite ?",
        "Ouvre la photo dans la galerie et choisis « Télécharger " +
            "l'original », ou sélectionne plusieurs photos et utilise " +
            "« Télécharger les originaux ». Dans l'onglet « NAS seul », " +
            "tu peux aussi « Restaurer l'original »."
    ),
    FaqItem(
        "Pratique",
        "La synchronisation ne démarre pas, pourquoi ?",
        "Vérifie d'abord que tu es en Wi-Fi : par défaut l'appli " +
            "n'envoie rien en réseau mobile (option modifiable dans les " +
            "Réglages). Vérifie ensuite que la synchronisation n'est pas " +
            "en pause et que l'économiseur de batterie ne bloque pas " +
            "l'appli (voir « La synchronisation ne reprend pas quand le " +
            "téléphone est en veille »). Enfin, utilise « Tester la " +
            "connexion » dans les Réglages pour contrôler l'adresse du " +
            "NAS, l'identifiant et le mot de passe."
    ),
    FaqItem(
        "Pratique",
        "Puis-je synchroniser quand je ne suis pas chez moi ?",
        "Oui, si ton téléphone peut joindre le NAS, par exemple grâce " +
            "à un VPN comme OpenVPN. Décoche « Uniquement en Wi-Fi » si " +
            "le VPN passe par le réseau mobile."
    ),
    FaqItem(
        "Pratique",
        "Le message « NAS injoignable » s'affiche, que faire ?",
        "Le téléphone n'arrive pas à joindre le NAS. Chez toi, vérifie " +
            "que tu es sur le même Wi-Fi que lui. Ailleurs, connecte " +
            "d'abord ton VPN : le bouton « Ouvrir mon VPN » lance l'appli " +
            "choisie dans Réglages › Connexion VPN. Une fois le VPN " +
            "connecté, reviens dans PhotoSynthesis et appuie sur " +
            "« Réessayer ». PhotoSynthesis ne contient pas de VPN : elle " +
            "utilise celui que tu as déjà."
    ),
    FaqItem(
        "Pratique",
        "Pourquoi l'appli demande-t-elle l'accès aux « appareils à " +
            "proximité » (ou au « réseau local ») ?",
        "Les versions récentes d'Android (16 et surtout 17) bloquent par " +
            "défaut les connexions d'une appli vers les autres appareils " +
            "de ton réseau Wi-Fi, dont ton NAS. Cette autorisation permet " +
            "à PhotoSynthesis de parler à ton NAS chez toi, et à lui " +
            "seul : l'appli ne cherche pas d'autres appareils et rien ne " +
            "sort de ton réseau. Si tu la refuses, la synchronisation ne " +
            "fonctionne pas quand le NAS est sur le même réseau que le " +
            "téléphone. Tu peux la donner plus tard dans les réglages " +
            "Android : Applications › PhotoSynthesis › Autorisations › " +
            "Appareils à proximité."
    ),
    FaqItem(
        "Pratique",
        "Le NAS répond dans le navigateur ou avec le VPN, mais pas " +
            "dans l'appli : pourquoi ?",
        "Vérifie d'abord l'autorisation « Appareils à proximité » " +
            "(ou « Réseau local ») de PhotoSynthesis dans les réglages " +
            "Android. Sans elle, Android ignore en silence les connexions " +
            "vers une adresse du même réseau que le téléphone : tu obtiens " +
            "un délai dépassé (« SocketTimeoutException » dans le " +
            "journal), alors que le navigateur et le VPN fonctionnent. Une " +
            "adresse qui passe par ta box ou ton routeur (un autre réseau " +
            "ou VLAN) peut fonctionner sans elle, ce qui rend la panne " +
            "déroutante. Le bouton « Diagnostic réseau » (Réglages › Coin " +
            "de l'expert) compare plusieurs façons de se connecter et " +
            "indique si l'autorisation est accordée."
    ),
    FaqItem(
        "Pratique",
        "Comment le NAS est-il rangé, et que contiennent les dossiers " +
            "« _System », « _Trash », « _thumbnails », « _reduced », " +
            "« _logs » et « Shared » ?",
        "Chaque utilisateur (l'identifiant DSM saisi dans l'appli) a " +
            "son dossier PhotoSynthesis/<identifiant>/<appareil>/…, qui " +
            "contient aussi ses vignettes (_thumbnails), ses versions " +
            "réduites (_reduced) et ses journaux (_logs, un sous-dossier " +
            "par appareil, 30 jours). _Trash/<identifiant> est sa " +
            "corbeille. _System/_rules contient les règles de tous les " +
            "appareils. Ce que tu partages avec un autre utilisateur est " +
            "copié dans Shared/<toi>_vers_<lui>. Il vaut mieux ne pas " +
            "modifier ces dossiers à la main. Les droits DSM se posent une " +
            "fois pour toutes : voir le guide de démarrage, « Séparer les " +
            "utilisateurs »."
    ),
    FaqItem(
        "Pratique",
        "À quoi sert le Coin de l'expert ?",
        "Aux opérations rares : nettoyer les vignettes, republier les " +
            "versions réduites manquantes, réinitialiser la réception, " +
            "indiquer une adresse secondaire du NAS, consulter ou " +
            "télécharger le journal (30 jours) et voir l'état des tâches en " +
            "arrière-plan. Tu n'as normalement pas besoin d'y aller. " +
            "Pendant une synchronisation, ses actions sont grisées."
    ),
    FaqItem(
        "Pratique",
        "Comment changer l'apparence de l'appli ?",
        "Dans Réglages › Apparence : Automatique (suit le téléphone), " +
            "Clair ou Sombre."
    ),
    FaqItem(
        "Pratique",
        "La synchronisation s'arrête après quelques centaines de " +
            "fichiers, est-ce normal ?",
        "Oui : pour ne pas surcharger le téléphone ni le NAS, chaque " +
            "passe traite un lot (par exemple 300 vignettes, 300 versions " +
            "réduites, ou une quarantaine de fichiers reçus d'un autre " +
            "appareil). Quand il en reste, la synchronisation repart toute " +
            "seule après une dizaine de secondes, jusqu'à la fin. " +
            "L'accueil indique où elle en est : « Vignette 123/999 », " +
            "« Version réduite 12/187 » ou « Réception 12/187 »."
    ),
    FaqItem(
        "Pratique",
        "Que veut dire « En attente de connectivité au NAS » ?",
        "Le téléphone n'arrive pas à joindre le NAS (Wi-Fi perdu, VPN " +
            "coupé, NAS éteint…). L'appli ne reste pas bloquée : au bout " +
            "d'une minute environ, elle l'écrit dans le statut et dans une " +
            "notification discrète. Elle réessaie ensuite d'elle-même " +
            "(toutes les minutes pendant les 5 premières minutes) et dès " +
            "que le réseau change (Wi-Fi, VPN, réseau mobile) : la " +
            "synchronisation reprend alors seule, en général en moins " +
            "d'une minute. Au bout de 5 minutes sans NAS, l'état devient " +
            "« ⏸ En pause : NAS injoignable depuis 14:32 » (accueil et " +
            "notification) : les essais sont espacés (10 minutes, puis 30 " +
            "minutes après une heure) pour ménager la batterie, mais un " +
            "changement de réseau ou « Synchroniser maintenant » relance " +
            "tout de suite. Cette pause n'est pas la pause manuelle de " +
            "l'accueil. La notification de pause disparaît d'elle-même au " +
            "bout d'une heure (elle n'est pas republiée à chaque essai) ; " +
            "l'état reste affiché sur l'accueil. Si tu as indiqué une " +
            "adresse secondaire, l'appli essaie les deux."
    ),
    FaqItem(
        "Pratique",
        "Comment fonctionne l'adresse secondaire du NAS (VPN, autre " +
            "adresse) ?",
        "Principe : chez toi, le téléphone joint le NAS par son " +
            "adresse locale (par exemple http://192.168.1.10:5005/" +
            "PhotoSynthesis/), qui n'existe que sur ton réseau " +
            "domestique. Hors de chez toi, avec un VPN, le NAS est " +
            "parfois joignable par une autre adresse : celle qu'il a dans " +
            "le réseau du VPN, ou un nom de domaine. L'adresse secondaire " +
            "est ce deuxième chemin vers LE MÊME NAS et LE MÊME dossier : " +
            "même dossier WebDAV, même identifiant, même mot de passe." +
            "\n\nComment c'est utilisé : avant chaque synchronisation, et " +
            "à chaque changement de réseau (Wi-Fi, VPN, mobile), l'appli " +
            "teste si le NAS répond, sans envoyer d'identifiant. Elle " +
            "essaie d'abord l'adresse principale, puis la secondaire, et " +
            "retient la première qui répond : c'est elle qui sert pour " +
            "tous les envois, réceptions et vignettes. Chez toi, la " +
            "principale répond et reste utilisée ; en VPN, si seule la " +
            "secondaire répond, c'est elle. Si le NAS disparaît en cours " +
            "de synchronisation, l'appli teste de nouveau les deux et " +
            "continue avec celle qui répond, ou attend (« En attente de " +
            "connectivité au NAS »)." +
            "\n\nOù la régler : Réglages › Coin de l'expert › « Adresse " +
            "secondaire du NAS » (facultative). « Tester les adresses » " +
            "dit laquelle répond et laquelle est utilisée actuellement." +
            "\n\nÀ savoir : (1) tu indiques seulement l'adresse (IP ou " +
            "nom), le port et la case HTTPS : le dossier partagé est " +
            "repris tout seul de l'adresse principale ; (2) en HTTPS avec " +
            "un certificat auto-signé, l'appli n'enregistre qu'une seule " +
            "empreinte approuvée : si les deux adresses présentent des " +
            "certificats différents, il faudra le gérer ; (3) si « Wi-Fi " +
            "uniquement » est actif, un VPN passant par le réseau mobile " +
            "(ou par un partage de connexion) est refusé : décoche cette " +
            "option ou coche l'exception du Coin de l'expert (voir " +
            "« Pourquoi « Wi-Fi seulement » bloque… ») ; (4) le test ne " +
            "vérifie que la réponse du port, pas l'identifiant."
    ),
    FaqItem(
        "Pratique",
        "Pourquoi certains boutons sont grisés pendant une " +
            "synchronisation ?",
        "Pendant qu'elle tourne, tu peux tout consulter (galerie, " +
            "corbeille, réglages, visionneuse), mais pas modifier : changer " +
            "un statut, supprimer, restaurer ou lancer une opération du " +
            "Coin de l'expert pourrait entrer en conflit avec les envois. " +
            "Un appui sur un bouton grisé affiche l'explication. Les boutons " +
            "redeviennent normaux dès la fin de la synchronisation."
    ),
    FaqItem(
        "Pratique",
        "La synchronisation ne reprend pas quand le téléphone est en veille",
        "Quand le téléphone reste inactif (écran éteint, posé, pas " +
            "branché), Android met les applications « en sommeil » pour " +
            "économiser la batterie. Plusieurs mécanismes se cumulent :\n\n" +
            "• Le mode Doze : après un moment d'inactivité, Android " +
            "regroupe les tâches de fond en rares « fenêtres de " +
            "maintenance » et suspend l'accès au réseau entre deux fenêtres. " +
            "Plus l'inactivité dure, plus ces fenêtres s'espacent " +
            "(de quelques minutes à plusieurs heures). Une reprise prévue " +
            "« dans une minute » peut donc attendre bien plus longtemps, " +
            "jusqu'à ce que tu rallumes l'écran.\n\n" +
            "• Les groupes d'attente des applications : une appli qu'on " +
            "ouvre rarement reçoit un quota réduit de tâches de fond " +
            "par jour.\n\n" +
            "• Les mises en veille des fabricants : Samsung (« Applis " +
            "en veille », « Applis en veille prolongée », mise en veille " +
            "automatique des applis inutilisées), Xiaomi, Huawei, " +
            "OnePlus… ajoutent leurs propres blocages, souvent plus " +
            "stricts qu'Android.\n\n" +
            "• L'économiseur de batterie, qui restreint l'activité en " +
            "arrière-plan.\n\n" +
            "• L'arrêt forcé : si l'appli est « forcée à s'arrêter » " +
            "(réglages d'Android, ou certains nettoyeurs de mémoire), " +
            "toutes ses tâches planifiées et ses alertes de changement de " +
            "réseau sont effacées, jusqu'à ce que tu ouvres l'appli une fois.\n\n" +
            "Ce n'est pas propre à PhotoSynthesis : toutes les applis de " +
            "fond y sont soumises. Pour limiter l'effet : dans Réglages › " +
            "Synchronisation automatique, appuie sur « Autoriser sans " +
            "restriction » ; retire l'appli des « applis en veille » du " +
            "téléphone (Samsung : Paramètres › Batterie › Limites " +
            "d'utilisation en arrière-plan, et ajoute PhotoSynthesis à " +
            "« Apps jamais mises en veille ») ; et désactive l'économiseur " +
            "de batterie si tu veux des reprises rapides.\n\n" +
            "Si la synchronisation ne démarre pas, regarde aussi : " +
            "l'option « Wi-Fi uniquement » (un VPN passant par le réseau " +
            "mobile est parfois vu comme « payant »), l'option « seulement " +
            "en charge », la limite de batterie de 15 %, la pause, et le " +
            "délai d'attente avant d'envoyer une nouvelle photo. Le Coin " +
            "de l'expert aide à comprendre : son journal dit pourquoi une " +
            "synchronisation a été reportée ou interrompue, et il indique " +
            "combien de changements de réseau Android a signalés à l'appli."
    ),
    FaqItem(
        "Pratique",
        "Où trouver le journal de l'appli, et comment l'envoyer ?",
        "Dans le Coin de l'expert. Il est gardé 30 jours sur le " +
            "téléphone (un fichier par jour) et recopié sur le NAS dans " +
            "<identifiant>/_logs/<nom de l'appareil>. Le bouton « Télécharger " +
            "le journal » en fait un fichier texte dans le dossier " +
            "Téléchargements du téléphone, Un bouton « Ouvrir le journal " +
            "dans un éditeur de texte » apparaît ensuite. « Copier sur le " +
            "NAS » force la copie tout de suite. C'est utile pour comprendre " +
            "pourquoi une synchronisation ne s'est pas déroulée comme " +
            "prévu. Chaque jour commence par un en-tête (version, " +
            "téléphone, réglages). Chaque synchronisation est encadrée " +
            "par deux lignes « ── » : au début l'état du réseau (Wi-Fi, " +
            "VPN, mobile), de la batterie, l'adresse du NAS utilisée et " +
            "l'espace libre ; à la fin la durée et le résultat. Chaque " +
            "ligne porte un niveau : INFO (déroulement normal), WARN " +
            "(problème non bloquant) ou ERROR (erreur inattendue). Dans le " +
            "Coin de l'expert, « Voir tout le journal » ouvre l'écran " +
            "Journal : un jour à la fois, filtre Tout / Avertissements / " +
            "Erreurs, recherche de texte, lignes colorées par niveau " +
            "(WARN en orange, ERROR en rouge). L'aperçu du Coin de " +
            "l'expert ne montre que les derniers avertissements et " +
            "erreurs. Entre les deux, des lignes étiquetées : [scan] " +
            "ce qui a été trouvé, [envoi] progression, gros fichiers et " +
            "vitesse, ⚠ [échec] chaque fichier refusé avec la raison, " +
            "[phases] le temps de chaque étape, [bilan], [vignettes], " +
            "[NAS]."
    ),
    FaqItem(
        "Pratique",
        "La synchronisation s'est arrêtée toute seule : batterie ou " +
            "chaleur ?",
        "Pour ménager le téléphone, l'appli s'arrête en cours de route " +
            "si la batterie tombe à 15 % (25 % si l'option « batterie > " +
            "25 % » est activée) sans chargeur, si la batterie dépasse " +
            "43 °C ou si Android signale une surchauffe. Elle le dit dans " +
            "le statut (« Synchronisation reportée : … »), garde ce qui " +
            "est déjà envoyé et reprend toute seule 15 minutes plus tard. " +
            "La fabrication des versions réduites (travail lourd, surtout " +
            "pour les vidéos) n'a lieu que si le téléphone est branché " +
            "ou à plus de 50 % de batterie et qu'il n'est pas chaud " +
            "(moins de 40 °C) ; sinon elle attend (nouvel essai dans " +
            "30 minutes). Les originaux ne sont jamais proposés au retrait " +
            "tant que leur version réduite n'existe pas. Le journal " +
            "(Coin de l'expert) note chaque arrêt avec la ligne " +
            "« ⚠ [protection] »."
    ),
    FaqItem(
        "Pratique",
        "Mes photos sont-elles réduites automatiquement ?",
        "Non, pas par défaut. Sans règle, une nouvelle photo ou vidéo " +
            "est simplement copiée sur le NAS et reste telle quelle sur " +
            "le téléphone. La réduction (versions plus légères sur le " +
            "téléphone) se décide photo par photo, par une règle posée " +
            "sur un dossier (elle s'applique aussi à ses sous-dossiers), " +
            "ou pour tout à la fois avec la case « Réduire " +
            "automatiquement les nouveaux médias » en tête de la section " +
            "« Versions réduites » des Réglages. Cette case ne concerne " +
            "que les médias ajoutés après son activation, et une règle " +
            "posée sur un dossier passe toujours avant elle."
    ),
    FaqItem(
        "Pratique",
        "Que change le choix « Mode simple / Mode expert » en bas des " +
            "Réglages ?",
        "Le Mode simple ne montre que l'essentiel : connexion au NAS, " +
            "synchronisation automatique, quand envoyer, la case " +
            "« Réduire automatiquement les nouveaux médias » (ses réglages " +
            "de taille et de qualité n'apparaissent que si elle est " +
            "cochée) et les dossiers à synchroniser. Le Mode expert " +
            "ajoute la connexion VPN, le délai avant envoi, la réception " +
            "des dossiers poussés par mes autres appareils (et l'envoi " +
            "de dossiers vers eux depuis la galerie), l'affichage de la " +
            "galerie, les réglages Android de l'appli et le Coin de " +
            "l'expert (journal, outils de réparation). En Mode expert, " +
            "les boutons secondaires sont teintés de corail rosé pour " +
            "qu'on le reconnaisse. Rien n'est supprimé en changeant de " +
            "mode : les réglages masqués gardent leur valeur. Une " +
            "installation déjà configurée démarre en Mode expert ; une " +
            "nouvelle installation démarre en Mode simple."
    ),
    FaqItem(
        "Données personnelles",
        "Quelles données l'appli manipule-t-elle ?",
        "Tes photos et vidéos, avec leurs informations (nom, dossier, " +
            "date, et position GPS si elle est enregistrée dans le " +
            "fichier). Tes réglages : adresse du NAS, identifiant, nom " +
            "de l'appareil, préférences. Ton mot de passe, chiffré dans " +
            "le coffre d'Android, jamais écrit en clair sur le téléphone. " +
            "Et quelques données de fonctionnement gardées sur le " +
            "téléphone : ce qui a été envoyé ou reçu, tes règles par " +
            "dossier, le journal des synchronisations (gardé 30 jours " +
            "sur le téléphone et recopié sur ton NAS, dans _logs)."
    ),
    FaqItem(
        "Données personnelles",
        "Où vont mes données ?",
        "Uniquement vers ton NAS, à l'adresse que tu as toi-même " +
            "saisie. Aucune information personnelle n'est envoyée à un " +
            "tiers : pas de service en ligne, pas de statistiques " +
            "d'usage, pas de publicité, pas de rapport automatique."
    ),
    FaqItem(
        "Données personnelles",
        "Ma connexion au NAS est-elle protégée ?",
        "En HTTPS (port 5006), oui : les échanges sont chiffrés. En " +
            "HTTP (port 5005), ils ne le sont pas : c'est acceptable sur " +
            "ton réseau Wi-Fi de maison, mais hors de chez toi il vaut " +
            "mieux utiliser HTTPS ou un VPN (voir le Guide du NAS)."
    ),
    FaqItem(
        "Données personnelles",
        "Que fait Android avec les données de l'appli ?",
        "Si tu as activé la sauvegarde Android (dans le cloud de Google), " +
            "le système peut sauvegarder certains réglages de l'appli, " +
            "comme l'adresse du NAS et l'identifiant. Ton mot de passe " +
            "ne se restaure pas sur un autre téléphone : il faut le " +
            "ressaisir. Tu peux désactiver cette sauvegarde dans les " +
            "réglages d'Android."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Qu'est-ce que le mode expert de suppression (suppression directe) ?",
        "Par défaut (mode sûr), Android te demande de confirmer chaque " +
            "suppression de photos.\n\n" +
            "En mode expert, tu donnes à l'appli l'« Accès à tous les fichiers » : " +
            "elle supprime alors directement, sans confirmation, y compris " +
            "pour « Supprimer partout », les revues et le nettoyage. " +
            "C'est pratique pour de gros volumes, mais une erreur n'est " +
            "plus rattrapable côté téléphone.\n\n" +
            "Ça se règle dans le Coin de l'expert, menu « Attention " +
            "danger ». L'activation demande de cocher une case et " +
            "d'attendre 5 secondes. « Revenir au mode sûr » est immédiat " +
            "et ouvre les réglages d'Android pour retirer l'accès."
    ),
    FaqItem(
        "Suppression et sécurité",
        "Quelle différence entre « Réinitialiser l'appli » et " +
            "« Tout supprimer » ?",
        "« Réinitialiser l'appli » efface les réglages et la mémoire de " +
            "l'appli sur ce téléphone seulement : le NAS et les photos " +
            "ne sont pas touchés, il faut simplement reconfigurer " +
            "l'appli.\n\n" +
            "« Tout supprimer » va plus loin : il efface aussi sur le " +
            "NAS ce téléphone (dossiers, fichiers, vignettes, versions " +
            "réduites, journaux, règles). Il demande ton mot de passe " +
            "et plusieurs confirmations."
    ),
    FaqItem(
        "Pratique",
        "À quoi sert la revue par période ?",
        "Après un gros événement, tu tries tes photos dans la galerie " +
            "Samsung. La revue par période (bouton sur l'accueil) " +
            "retrouve ensuite les photos de cet appareil qui ont disparu " +
            "du téléphone mais sont toujours sur le NAS, pour la période " +
            "choisie (aujourd'hui, hier, 7 jours, ou un calendrier, " +
            "avec une plage horaire possible).\n\n" +
            "Elles sont cochées d'office, dossier par dossier : tu " +
            "peux les supprimer partout (corbeille du NAS 30 jours), " +
            "les garder ou reporter les non cochées. Les photos que " +
            "tu as toi-même retirées avec « NAS seul » ne sont pas " +
            "proposées."
    ),
    FaqItem(
        "Pratique",
        "Que sont les Souvenirs ?",
        "L'écran « Souvenirs » montre les photos du même jour des " +
            "années précédentes, regroupées par année, avec ‹ › pour " +
            "changer de jour. Dans les Réglages (Apparence) tu choisis " +
            "combien de jours par mois sont mis en avant (0 pour " +
            "désactiver) : ces jours-là, un popup à l'ouverture et une " +
            "notification vers 9 h te les proposent, une seule fois par jour."
    ),
    FaqItem(
        "Partage entre appareils",
        "À quoi sert l'application PC (phosys-desktop) ?",
        "C'est un compagnon Windows qui parle au même NAS. Le PC y " +
            "apparaît comme un appareil, sous <ton espace>/<nom du PC>.\n\n" +
            "Tu peux y parcourir tes photos (Ce PC, tes autres appareils, " +
            "les dossiers reçus d'autres utilisateurs), les télécharger, " +
            "envoyer un dossier ou des fichiers choisis, supprimer " +
            "partout, renommer ou déplacer, et régler les règles de " +
            "partage du PC (normal, + version réduite, NAS seul, " +
            "partage avec d'autres utilisateurs). Quand tu retires un " +
            "partage, une fenêtre te laisse choisir : proposer le " +
            "retrait, retirer automatiquement ou garder les copies."
    )
)
