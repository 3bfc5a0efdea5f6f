/*
 * Holds the English text of the in-app help as plain data, with no logic of its own. It has a
 * privacy note constant, an ordered list of six section labels, and a list of FaqItem entries.
 * Each entry is built from a label string, a question and an answer, and three entries also name a
 * FaqDiagram. The entries connect to the labels only by repeating one of the label strings as
 * their first argument. Every answer is built from string literals, using + to join pieces and
 * \n\n for paragraph breaks inside one answer.
 */
package com.example.photosynthesis

/**
 * A const val must be a compile-time constant, so this note stays a single string literal; joining
 * it with a value that is not constant would stop it compiling as const. Unlike the answers in
 * FAQ_EN, it has no label or question and sits outside that list, so any screen that shows it has
 * to read this constant separately. The curly apostrophes are ordinary characters inside the
 * literal and need no escaping. The sentences are user-facing text only; nothing in this file
 * checks them against what the app does.
 */
const val PRIVACY_NOTE_EN =
    "Privacy is part of the very reason PhotoSynthesis exists: keeping your photos at home, on your own NAS, rather than on someone else's server. The app shares no personal information with a third party: your photos, your settings and your password never leave your phone and your NAS."

/**
 * listOf returns a read-only List that keeps this order, so any screen walking it sees the
 * sections in this sequence. Each of the six labels appears as the first argument of at least one
 * FaqItem in FAQ_EN, spelled exactly the same way. A new entry whose first string differs from all
 * six, even by case or spacing, would match none of them. Renaming a label here without also
 * changing the matching entries breaks that link, because the two lists share only the literal
 * text.
 */
val FAQ_CATEGORIES_EN = listOf(
    "The basics",
    "Thumbnails and sizes",
    "Sharing between devices",
    "Deletion and safety",
    "Practical",
    "Personal data"
)

val FAQ_EN = listOf(
    FaqItem(
        "The basics",
        "What is PhotoSynthesis for?",
        "It automatically sends the photos and videos from your phone to your Synology NAS, at home, and " +
            "lets you decide, folder by folder, what stays on the phone and what is kept only on the NAS. " +
            "Nothing goes through an online service: your files go only to your NAS."
    ),
    FaqItem(
        "The basics",
        "What do “Shared”, “Phone only” and “NAS only” mean?",
        "Shared: the photo is sent to the NAS and also stays on the phone. This is the normal behavior.\n\n" +
            "Phone only: the photo is never sent. If it had already been sent, it is removed from the NAS (into the NAS trash for 30 days).\n\n" +
            "NAS only: the photo now exists only on the NAS, which frees up space on the phone. " +
            "You choose to keep nothing, or to keep a reduced version on the phone. " +
            "Before anything is deleted, the app checks that the original is really on the NAS."
    ),
    FaqItem(
        "The basics",
        "What is the difference between “NAS only + reduced version” and “NAS only”?",
        "In both cases the original is on the NAS and deleted from the phone. " +
            "With “+ reduced version”, a lighter copy (S, M or L) stays on the phone, good enough to look at the photo. " +
            "With “NAS only” nothing is kept on the phone: you find the photo in the “NAS only” tab of the gallery."
    ),
    FaqItem(
        "The basics",
        "Basic setting or per-folder setting: which one wins?",
        "A folder's setting always wins. Settings contains “basic” choices (for example the size of reduced versions). " +
            "When a folder has its own rule, it replaces these basic choices for that folder. " +
            "A subfolder without a rule of its own “inherits”: it follows the rule of the nearest parent folder that has one.",
        diagram = FaqDiagram.INHERIT
    ),
    FaqItem(
        "The basics",
        "What does “Also apply to files already present” mean?",
        "Without this box, a new rule only affects photos added from now on. " +
            "With the box ticked, it also applies to everything the folder already contains."
    ),
    FaqItem(
        "The basics",
        "How do I view a photo or video full size?",
        "In the gallery, tap a thumbnail: it opens full screen. Swipe left or right (or use the ‹ › arrows) to go to the next one, pinch or double-tap to zoom. " +
            "For a video, “▶ Play” opens Android's player. " +
            "For a “NAS only” file, the app first shows the thumbnail, then downloads the full image into a temporary cache; " +
            "for a “NAS only” video, “Download and play” fetches it before playing it. " +
            "The “Actions…” button opens the file's sheet (Shared, Phone only, NAS only, delete)."
    ),
    FaqItem(
        "The basics",
        "How do I sort the gallery?",
        "Under the tabs, the “Sort” bar offers Date, Name and Size. A first tap picks the criterion, a second one reverses the order (the ↑ or ↓ arrow shows it). " +
            "In the “NAS only” tab, all three sorts exist too: the date is the one written in the file name (e.g. 20261008_…), otherwise the date it was placed on the NAS."
    ),
    FaqItem(
        "The basics",
        "How do I browse the gallery by folder?",
        "By default, all the gallery tabs (All, To upload, On NAS, Phone only, NAS only) show the folders of the level you are on, like Windows Explorer: " +
            "tap a 📁 folder to open it, then use the ↑ arrow or your phone's back button to go up. The number under the name is the number of files it contains (subfolders included). " +
            "You can see everything flat in Settings › Gallery display, by unticking “Folder navigation”. " +
            "The “Include subfolders” button also shows, in a folder, everything it contains."
    ),
    FaqItem(
        "The basics",
        "What does “⚠ n file(s) failed” on the home screen mean?",
        "Some files could not be sent to the NAS (NAS full, file too large, insufficient permissions, network outage…). The button stays on the home screen as long as some remain. " +
            "It opens the list with, for each file, the reason and the number of attempts. " +
            "The app retries at every synchronization and removes the file from the list as soon as it is sent. " +
            "“Retry now” starts a synchronization; “Keep on phone only” stops the attempts for a file (you can undo this in the Gallery); " +
            "“Clear the list” empties it, but a file that still fails comes back."
    ),
    FaqItem(
        "Practical",
        "Why do I have files like “photo_phosy_m (1).jpg”?",
        "When a reduced version is recreated while the old one still exists (and Android does not let the app replace it), Android adds “(1)” to the name: you end up with two copies. " +
            "In Settings › Expert corner, “Clean up duplicate reduced versions” finds them (same folder, same name apart from “(n)”), " +
            "shows you the list and deletes the extra copies. The version linked to the NAS is kept, and versions of different sizes (_s, _m, _l) are not touched. " +
            "Android may ask you for confirmation."
    ),
    FaqItem(
        "Practical",
        "The NAS is unreachable: can the app still make progress?",
        "Yes, a little. While waiting, if the phone is plugged in or above 50% battery, " +
            "the app prepares in advance the thumbnails of photos not yet sent (300 at most per attempt, 100 MB in total, in its private space). " +
            "As soon as the NAS answers, it stops, sends the photos and uploads the thumbnails that are already ready, " +
            "which are then erased from the phone. You can turn this off in Settings › Expert corner."
    ),
    FaqItem(
        "Practical",
        "Do originals arrive before thumbnails?",
        "By default, the thumbnail is made right after each original, while the original is still on the phone. " +
            "In Settings › Expert corner, “Send all originals first, make thumbnails afterwards” reverses the order: " +
            "originals reach the NAS faster, and thumbnails are made at the end of the synchronization. " +
            "In both cases, no original is offered for removal until its thumbnail exists; just avoid deleting a photo from the phone yourself before the synchronization is finished."
    ),
    FaqItem(
        "The basics",
        "I moved photos in the Samsung gallery: what happens?",
        "At the next synchronization, PhotoSynthesis recognizes the moved files (same name, same size, same date taken): " +
            "they are not sent to the NAS again, and their original, reduced version and thumbnail are filed in the new folder on the NAS, " +
            "with that folder's rule. The end-of-synchronization message says how many files were recognized. " +
            "If two files look too much alike (same name, same size, same date), the app does not guess: the file is treated as new. " +
            "A copy (as opposed to a move) is always sent as a new photo."
    ),
    FaqItem(
        "Thumbnails and sizes",
        "What are the different sizes of a photo?",
        "There are three kinds. The original is the source photo, in full quality, kept on the NAS. " +
            "The reduced version is a lighter copy stored on the phone: S (1280 px), M (1920 px, the default) or L (2560 px) for photos, and 480, 720 or 1080 for videos. " +
            "The thumbnail is a tiny image (240 px) used only to display the “NAS only” grid quickly. " +
            "The name of a reduced version ends with _phosy_s, _phosy_m or _phosy_l.",
        diagram = FaqDiagram.SIZES
    ),
    FaqItem(
        "Thumbnails and sizes",
        "Why does a folder with many photos take a long time to synchronize?",
        "For each photo, the app prepares a thumbnail and stores it on the NAS. This way the “NAS only” grid " +
            "appears quickly on all your devices, videos included, without downloading the originals. " +
            "This preparation is done in batches, to spare the phone and the battery: a video counts as three photos. " +
            "A large folder therefore needs several synchronizations before all its thumbnails are ready. " +
            "It is a one-time job: afterwards, only new photos are processed."
    ),
    FaqItem(
        "Thumbnails and sizes",
        "Which reduced-version size should I choose?",
        "M (1920 px) suits most uses: the image stays sharp on a phone or tablet screen. " +
            "S saves the most space, L keeps more detail for zooming or printing. " +
            "You can choose a general size in Settings, then a different one for a specific folder in its rule."
    ),
    FaqItem(
        "Thumbnails and sizes",
        "Why does my “NAS only” photo appear with a slight delay?",
        "The app fetches the thumbnail from the NAS. If it does not exist yet, it downloads the photo itself, which takes longer. " +
            "For a video without a thumbnail, a 🎬 icon is shown in the meantime. After one or two synchronizations, everything appears quickly."
    ),
    FaqItem(
        "Thumbnails and sizes",
        "What are orphan thumbnails?",
        "They are thumbnails whose photo no longer exists on the NAS. The app cleans them up automatically once a day. " +
            "You can do it right away with “Clean up thumbnails now” in the Expert corner: it then processes all the thumbnails at once and shows a counter (“Thumbnail cleanup: 120/1034”)."
    ),
    FaqItem(
        "Sharing between devices",
        "What is “Push this folder to my other devices” for?",
        "When you tick this option in a folder's rule, its photos are automatically copied to your other devices (your other phone, your tablet). " +
            "To receive them, each device must have ticked “Receive pushed folders” in its Settings (“Receive” section, visible in Expert mode). " +
            "The files go through the NAS.",
        diagram = FaqDiagram.PUSH
    ),
    FaqItem(
        "Sharing between devices",
        "Where do received files end up?",
        "In the DCIM/PhotoSynthesis folder of the gallery, organized by originating device and then by folder. " +
            "Photos and videos are in the same place. " +
            "These files are never sent back to the NAS, and the rules of DCIM or your other folders do not apply to them."
    ),
    FaqItem(
        "Sharing between devices",
        "What happens if I stop sharing a folder?",
        "You choose what happens to the copies already received on the other devices: " +
            "leave them, remove them after asking for confirmation on each device, or remove them without asking. " +
            "The originals on the NAS and on the originating device are never touched."
    ),
    FaqItem(
        "Sharing between devices",
        "Why is the number of “NAS only” photos not the same on each device?",
        "The “NAS only” tab shows what is on the NAS minus what is already on this device. " +
            "A device that keeps more photos locally will therefore show fewer, and that is normal."
    ),
    FaqItem(
        "Sharing between devices",
        "I changed my mind: how do I start receiving again from scratch?",
        "In Settings › Expert corner, “Reset reception” deletes the received files and erases the memory of what was received: " +
            "everything is received again at the next synchronization. " +
            "Your own photos, your rules and the NAS are not touched."
    ),
    FaqItem(
        "Deletion and safety",
        "What happens to a photo I delete?",
        "With “Delete everywhere”, the photo is moved to the NAS trash, where it stays for 30 days before being permanently erased. " +
            "During that time, you can restore it from the Trash screen."
    ),
    FaqItem(
        "Deletion and safety",
        "Photos were deleted on another device: how do I choose one by one?",
        "In the gallery, the message “x photo(s) deleted on another device” offers three buttons. " +
            "“Remove from here” and “Keep” apply to all the photos at once. " +
            "“Review…” opens a grid with a preview of each photo, all ticked at first: tap to tick or untick, ⤢ icon to enlarge. " +
            "“Remove (n)” removes the ticked photos from this phone after a summary and Android's confirmation; " +
            "“Keep (n)” keeps them on this phone only. Photos left unticked remain on offer, you can come back to them later."
    ),
    FaqItem(
        "Sharing between devices",
        "How do I choose which devices I share a folder with?",
        "In the gallery, open the folder then its rule (expert mode): tick “Share this folder with my other devices”. " +
            "You then choose “All my devices” (including ones you add later) or, device by device, the ones that receive it. " +
            "By default, no device is chosen: nothing is sent until you tick some. The devices in the list are those that have already synchronized at least once. " +
            "If you remove a device from the list, it no longer receives anything new, and the app offers to leave its copies already received, " +
            "to remove them with confirmation on that device, or to remove them without confirmation. " +
            "In “NAS only”, a device by default sees only its own folders and the ones shared with it; " +
            "the “Show everything” box in the Expert corner lifts this hiding. " +
            "This hiding is only a display setting: for real separation, you need separate accounts and permissions on the NAS."
    ),
    FaqItem(
        "Sharing between devices",
        "What does “Delete everywhere” do, and what happens to the copies on my other devices?",
        "“Delete everywhere” (in the selection menu, in the phone gallery as well as in “NAS only”) removes the photo from the phone, after Android's confirmation, " +
            "then puts it in the NAS trash for 30 days. Moving to the trash happens in the background: you can leave the screen, " +
            "and if the NAS is unreachable the files wait and go at the next synchronization. On the other devices, the received copy " +
            "(or the reduced version) is then offered in the Gallery, as “deleted on another device”. " +
            "In the Expert corner, the “Automatically remove copies” box removes it outright at synchronization, without asking; " +
            "this only concerns received copies and reduced versions, never camera photos, for which Android always requires confirmation."
    ),
    FaqItem(
        "Practical",
        "How do I change the app language?",
        "In Settings, “Language” section: Automatic (the phone's language), Français or English. " +
            "The change applies immediately. All screens, messages, notifications, widgets, the FAQ and the NAS guide are translated."
    ),
    FaqItem(
        "Practical",
        "Why does “Wi-Fi only” block synchronization although I am on Wi-Fi (connection sharing)?",
        "This option does not check that you are on Wi-Fi, but that the network is not “metered” (charged by volume). " +
            "Android almost always marks connection sharing (another phone's hotspot) as metered, even if your phone is really connected over Wi-Fi, " +
            "and a VPN on top inherits that label. Two solutions: " +
            "(1) in Android's Wi-Fi settings, open this network and choose “Unmetered network” (or “Treat as unmetered” depending on the version); " +
            "(2) in the Expert corner, tick “Wi-Fi only: also accept another phone's connection sharing”: " +
            "the app then accepts any Wi-Fi network, even if flagged as metered. Careful: sending photos and videos can use up the other phone's data plan."
    ),
    FaqItem(
        "Practical",
        "What does the “Actions are waiting for you” popup mean?",
        "When you open the app, a popup tells you what is waiting for your decision: " +
            "(1) photos or videos already safe on the NAS whose original is waiting for your confirmation to be deleted; " +
            "(2) files deleted on another device, to be removed from this phone; (3) received copies to remove because another device stopped sharing their folder; " +
            "(4) files that could not be sent. “View” opens the screen where you can act (the Gallery, or the list of failures); " +
            "“Later” closes the popup. If actions remain, it comes back the next time you open the app (at most once every 5 minutes). " +
            "At the end of a synchronization, a notification also warns you when a new action appears, and it goes away when everything is done. " +
            "Nothing is ever deleted without your approval: for camera photos, Android also asks for its own confirmation."
    ),
    FaqItem(
        "Sharing between devices",
        "How can I see which folders are shared?",
        "In the Gallery, a folder with active sharing carries the 👥 sharing icon on its folder icon (in simple mode as well as in expert mode); " +
            "if the icon is greyed out, the folder is not itself shared but contains a shared folder. This covers: the ones this phone sends to other devices, " +
            "and the ones other devices send you (received folders). " +
            "In expert mode, a “Sharing” tab also appears at the right of the Gallery tabs: it groups, on one side, " +
            "the folders this phone shares (with the receiving devices and the number of files), on the other side the received folders. " +
            "“Open” takes you into the folder; “Rule” opens its sharing rule directly."
    ),
    FaqItem(
        "Practical",
        "What is the dot next to “NAS connection” for?",
        "It shows the connection state: green when the NAS answers, red when there is an error (the text next to it gives the reason), " +
            "gray while the device has not connected yet or you have just changed the address, user or password. " +
            "Settings run a check when opened; the “Test connection” button repeats it. " +
            "It follows the address that answers: the main one, otherwise the secondary one (the text says “secondary address” when that is the one). " +
            "You also find it in the Expert corner, under the secondary address, and on the widgets."
    ),
    FaqItem(
        "Practical",
        "What happens to the “favorite” heart of the Samsung gallery?",
        "Since Android 11, the phone stores favorites itself, and the Samsung gallery records them there. PHOSYS reads them: " +
            "a red ♥ appears at the bottom left of the gallery thumbnails, and the “♥ Favorites” button (next to the sort) shows only those photos and videos. " +
            "The app also keeps favorites in its own memory: if you delete a favorite photo from the phone, it stays in that memory. " +
            "If you remove the heart in the Samsung gallery, PHOSYS forgets it too. " +
            "Favorites are managed in the Samsung gallery: the app does not change them. " +
            "It does share them with your other devices, though: at each synchronization, it puts the list of your favorites on the NAS " +
            "(in the _System/_rules folder), and each device shows the ♥ for other devices' favorites as well, " +
            "including in the “NAS only” tab. When a favorite photo is reduced, its reduced version becomes a favorite in turn. " +
            "The ♥ from other devices is not written into the Samsung gallery: it only appears in PHOSYS."
    ),
    FaqItem(
        "Practical",
        "How do I pause synchronization from the quick panel or the home screen?",
        "Tile: pull down Android's quick panel, tap the pencil (edit), then drag the “PHOSYS” tile among the active tiles. " +
            "One tap turns automatic synchronization on or off (tile on / off), like the box in Settings; " +
            "the line under the tile shows the state, including any pause. " +
            "The 12-hour pause is done with the home screen button or the widgets. " +
            "Widgets: long-press the home screen, “Widgets”, then “PHOSYS”. " +
            "The small one shows the state with two buttons (pause / resume and synchronize now); " +
            "the large one adds the last synchronization and the number of failed files. They never show a file name or the NAS address."
    ),
    FaqItem(
        "Deletion and safety",
        "What is “Rebuild links” (Expert corner) for?",
        "The app keeps track of which files are on the NAS and which reduced versions match which original. " +
            "If this memory is incomplete (reinstall, file deleted by hand…), “Rebuild links” compares the phone and the NAS " +
            "and shows a report: files already on the NAS to link, files missing from the NAS to send again, reduced versions without a link. " +
            "Each category is reviewed in a thumbnail grid (nothing is ticked at first; tap = full screen, long press = start selecting, then tap to tick and ⤢ icon to enlarge) with filters by folder and by year, a sort and, for files of which only the reduced version remains, a check " +
            "of those still in the NAS trash (restoration possible). Whatever you do not tick is kept as is. " +
            "The full report can be exported as a text file to Downloads. Nothing is changed until you have ticked and confirmed."
    ),
    FaqItem(
        "Deletion and safety",
        "Why does Android ask me to confirm every deletion?",
        "Since Android 11, an app cannot delete on its own photos it did not create: the system asks for your confirmation. " +
            "This is an Android protection, not a flaw in PhotoSynthesis."
    ),
    FaqItem(
        "Deletion and safety",
        "Is my original safe before it is deleted from the phone?",
        "Yes. Before deleting anything from the phone, the app checks that the original is really present on the NAS. " +
            "If it is not, it deletes nothing."
    ),
    FaqItem(
        "Deletion and safety",
        "How do I get back the original of a reduced photo?",
        "Open the photo in the gallery and choose “Download the original”, or select several photos and use “Download originals”. " +
            "In the “NAS only” tab, you can also “Restore the original”."
    ),
    FaqItem(
        "Practical",
        "Why won't synchronization start?",
        "First check that you are on Wi-Fi: by default the app sends nothing over mobile data (this can be changed in Settings). " +
            "Then check that synchronization is not paused and that battery saver is not blocking the app (see “Synchronization does not resume when the phone is asleep”). " +
            "Finally, use “Test connection” in Settings to check the NAS address, user name and password."
    ),
    FaqItem(
        "Practical",
        "Can I synchronize when I am away from home?",
        "Yes, if your phone can reach the NAS, for example through a VPN such as OpenVPN. Untick “Wi-Fi only” if the VPN goes through mobile data."
    ),
    FaqItem(
        "Practical",
        "The “NAS unreachable” message appears, what should I do?",
        "The phone cannot reach the NAS. At home, check that you are on the same Wi-Fi as it. Elsewhere, connect your VPN first: the “Open my VPN” button launches the app chosen in Settings › VPN connection. Once the VPN is connected, come back to PhotoSynthesis and tap “Retry”. PhotoSynthesis does not include a VPN: it uses the one you already have."
    ),
    FaqItem(
        "Practical",
        "Why does the app ask for access to “nearby devices” (or the “local network”)?",
        "Recent Android versions (16 and especially 17) block by default an app's connections to other devices on your Wi-Fi network, including your NAS. " +
            "This permission lets PhotoSynthesis talk to your NAS at home, and only to it: the app does not look for other devices and nothing leaves your network. " +
            "If you refuse it, synchronization does not work when the NAS is on the same network as the phone. " +
            "You can grant it later in Android settings: Apps › PhotoSynthesis › Permissions › Nearby devices."
    ),
    FaqItem(
        "Practical",
        "The NAS answers in the browser or over the VPN, but not in the app: why?",
        "First check the “Nearby devices” (or “Local network”) permission of PhotoSynthesis in Android settings. Without it, Android silently ignores connections to an address on the same network as the phone: you get a timeout (“SocketTimeoutException” in the log) while the browser and the VPN work. An address that goes through your router (another network or VLAN) may work without it, which makes the problem confusing. The “Network diagnostic” button (Settings › Expert corner) compares several ways of connecting and shows whether the permission is granted."
    ),
    FaqItem(
        "Practical",
        "How is the NAS organized, and what do the “_System”, “_Trash”, “_thumbnails”, " +
            "“_reduced”, “_logs” and “Shared” folders contain?",
        "Each user (the DSM login entered in the app) has their own folder PhotoSynthesis/<login>/<device>/…, which also holds their thumbnails (_thumbnails), reduced versions (_reduced) and logs (_logs, one subfolder per device, 30 days). " +
            "_Trash/<login> is their trash. _System/_rules holds the rules of all devices. " +
            "What you share with another user is copied into Shared/<you>_vers_<them>. It is best not to modify these folders by hand. " +
            "DSM permissions are set once and for all: see the getting-started guide, “Separating users”."
    ),
    FaqItem(
        "Practical",
        "What is the Expert corner for?",
        "For rare operations: cleaning up thumbnails, republishing missing reduced versions, resetting reception, " +
            "entering a secondary NAS address, viewing or downloading the log (30 days) and checking the state of background tasks. You normally do not need to go there. " +
            "During a synchronization, its actions are grayed out."
    ),
    FaqItem(
        "Practical",
        "How do I change the app's appearance?",
        "In Settings › Appearance: Automatic (follows the phone), Light or Dark."
    ),
    FaqItem(
        "Practical",
        "Synchronization stops after a few hundred files, is that normal?",
        "Yes: so as not to overload the phone or the NAS, each pass processes a batch (for example 300 thumbnails, 300 reduced versions, " +
            "or about forty files received from another device). When some remain, synchronization restarts by itself " +
            "after about ten seconds, until it is finished. The home screen shows where it stands: " +
            "“Thumbnail 123/999”, “Reduced version 12/187” or “Reception 12/187”."
    ),
    FaqItem(
        "Practical",
        "What does “Waiting for NAS connectivity” mean?",
        "The phone cannot reach the NAS (Wi-Fi lost, VPN down, NAS off…). The app does not stay stuck: after about a minute, " +
            "it says so in the status and in a discreet notification. It then retries by itself (every minute for the first 5 minutes) " +
            "and as soon as the network changes (Wi-Fi, VPN, mobile data): synchronization then resumes on its own, " +
            "usually in under a minute. After 5 minutes without the NAS, the state becomes “⏸ Paused: NAS unreachable since 14:32” " +
            "(home screen and notification): attempts are spaced out (10 minutes, then 30 minutes after an hour) to spare the battery, " +
            "but a network change or “Synchronize now” restarts everything immediately. This pause is not the manual pause on the home screen. " +
            "The pause notification disappears by itself after an hour (it is not reposted at each attempt); the state stays displayed on the home screen. " +
            "If you have entered a secondary address, the app tries both."
    ),
    FaqItem(
        "Practical",
        "How does the secondary NAS address work (VPN, other address)?",
        "Principle: at home, the phone reaches the NAS through its local address (for example http://192.168.1.10:5005/PhotoSynthesis/), which exists only on your home network. " +
            "Away from home, with a VPN, the NAS can sometimes be reached through another address: the one it has on the VPN network, or a domain name. " +
            "The secondary address is this second path to THE SAME NAS and THE SAME folder: same WebDAV folder, same user name, same password.\n\n" +
            "How it is used: before each synchronization, and at each network change (Wi-Fi, VPN, mobile), the app tests whether the NAS answers, without sending any credentials. " +
            "It tries the main address first, then the secondary one, and keeps the first that answers: that one is used for all uploads, receptions and thumbnails. " +
            "At home, the main one answers and stays in use; on VPN, if only the secondary one answers, it is the one used. " +
            "If the NAS disappears during a synchronization, the app tests both again and continues with the one that answers, or waits (“Waiting for NAS connectivity”).\n\n" +
            "Where to set it: Settings › Expert corner › “Secondary NAS address” (optional). " +
            "“Test addresses” tells you which one answers and which one is currently used.\n\n" +
            "Good to know: (1) you only enter the address (IP or name), the port and the HTTPS box: the shared folder is taken automatically from the main address; " +
            "(2) with HTTPS and a self-signed certificate, the app stores only one approved fingerprint: if the two addresses present different certificates, you will need to deal with it; " +
            "(3) if “Wi-Fi only” is on, a VPN going through mobile data (or connection sharing) is refused: untick this option or tick the Expert corner exception (see “Why does “Wi-Fi only” block…”); " +
            "(4) the test only checks that the port answers, not the credentials."
    ),
    FaqItem(
        "Practical",
        "Why are some buttons grayed out during a synchronization?",
        "While it runs, you can view everything (gallery, trash, settings, viewer), but not change anything: " +
            "changing a status, deleting, restoring or starting an Expert corner operation could conflict with the uploads. " +
            "Tapping a grayed-out button shows the explanation. Buttons return to normal as soon as the synchronization ends."
    ),
    FaqItem(
        "Practical",
        "Synchronization does not resume when the phone is asleep",
        "When the phone stays idle (screen off, lying around, not plugged in), Android puts apps " +
            "“to sleep” to save battery. Several mechanisms add up:\n\n" +
            "• Doze mode: after a while of inactivity, Android groups background tasks into rare " +
            "“maintenance windows” and suspends network access between two windows. The longer " +
            "the inactivity lasts, the further apart these windows get (from a few minutes to " +
            "several hours). A resume planned “in one minute” may therefore wait much longer, " +
            "until you turn the screen back on.\n\n" +
            "• App standby buckets: an app that is rarely opened gets a reduced daily quota of " +
            "background tasks.\n\n" +
            "• Manufacturer sleep features: Samsung (“Sleeping apps”, “Deep sleeping apps”, " +
            "automatic sleeping of unused apps), Xiaomi, Huawei, OnePlus… add their own " +
            "restrictions, often stricter than Android's.\n\n" +
            "• Battery saver, which restricts background activity.\n\n" +
            "• Force stop: if the app is “force stopped” (Android settings, or some memory " +
            "cleaners), all its scheduled tasks and its network-change alerts are erased, until " +
            "you open the app once.\n\n" +
            "This is not specific to PhotoSynthesis: all background apps are subject to it. To " +
            "limit the effect: in Settings › Automatic synchronization, tap “Allow without " +
            "restriction”; remove the app from the phone's “sleeping apps” (Samsung: Settings › " +
            "Battery › Background usage limits, and add PhotoSynthesis to “Never sleeping apps”); " +
            "and turn off battery saver if you want quick resumes.\n\n" +
            "If synchronization does not start, also look at: the “Wi-Fi only” option (a VPN " +
            "going through mobile data is sometimes seen as “metered”), the “only when " +
            "charging” option, the 15% battery limit, the pause, and the wait time before " +
            "uploading a new photo. The Expert corner helps to understand: its log says why a " +
            "synchronization was postponed or interrupted, and it shows how many network " +
            "changes Android reported to the app."
    ),
    FaqItem(
        "Practical",
        "Where can I find the app's log, and how do I send it?",
        "In the Expert corner. It is kept for 30 days on the phone (one file per day) and copied to the NAS in <login>/_logs/<device name>. " +
            "The “Download the log” button turns it into a text file in the phone's Downloads folder, and an “Open the log in a text editor” button then appears. " +
            "“Copy to the NAS” forces the copy right away. It is useful for understanding why a synchronization did not go as planned. " +
            "Each day starts with a header (version, phone, settings). " +
            "Each synchronization is framed by two “──” lines: at the start the network state (Wi-Fi, VPN, mobile), the battery, the NAS address used and the free space; " +
            "at the end the duration and the result. " +
            "Each line carries a level: INFO (normal course), WARN (non-blocking problem) or ERROR (unexpected error). " +
            "In the Expert corner, “View the whole log” opens the Log screen: one day at a time, All / Warnings / Errors filter, " +
            "text search, lines colored by level (WARN in orange, ERROR in red). The Expert corner preview shows only the latest warnings and errors. " +
            "In between, labeled lines: [scan] what was found, [send] progress, large files and speed, " +
            "⚠ [failure] each refused file with the reason, [phases] the time of each step, " +
            "[summary], [thumbnails], [NAS]."
    ),
    FaqItem(
        "Practical",
        "Synchronization stopped on its own: battery or heat?",
        "To spare the phone, the app stops midway if the battery drops to 15% (25% if the “battery > 25%” option is on) without a charger, " +
            "if the battery exceeds 43 °C or if Android reports overheating. It says so in the status (“Synchronization postponed: …”), " +
            "keeps what has already been sent and resumes by itself 15 minutes later. " +
            "Making reduced versions (heavy work, especially for videos) only happens if the phone is plugged in or above 50% battery and is not hot (below 40 °C); " +
            "otherwise it waits (new attempt in 30 minutes). Originals are never offered for removal until their reduced version exists. " +
            "The log (Expert corner) records each stop with the “⚠ [protection]” line."
    ),
    FaqItem(
        "Practical",
        "Are my photos reduced automatically?",
        "No, not by default. Without a rule, a new photo or video is simply copied to the NAS and stays as it is on the phone. " +
            "Reduction (lighter versions on the phone) is decided photo by photo, by a rule set on a folder (it also applies to its subfolders), " +
            "or for everything at once with the “Automatically reduce new media” box at the top of the “Reduced versions” section of Settings. " +
            "This box only concerns media added after it is turned on, and a rule set on a folder always takes precedence over it."
    ),
    FaqItem(
        "Practical",
        "What does the “Simple mode / Expert mode” choice at the bottom of Settings change?",
        "Simple mode shows only the essentials: NAS connection, automatic synchronization, when to upload, the “Automatically reduce new media” box " +
            "(its size and quality settings appear only when it is ticked) and the folders to synchronize. " +
            "Expert mode adds the VPN connection, the wait before uploading, receiving folders pushed by my other devices (and sending folders to them from the gallery), " +
            "the gallery display, the app's Android settings and the Expert corner (log, repair tools). " +
            "In Expert mode, secondary buttons are tinted pinkish coral so you can tell. " +
            "Nothing is deleted by switching mode: hidden settings keep their value. " +
            "An already configured installation starts in Expert mode; a new installation starts in Simple mode."
    ),
    FaqItem(
        "Personal data",
        "What data does the app handle?",
        "Your photos and videos, with their information (name, folder, date, and GPS position if it is stored in the file). " +
            "Your settings: NAS address, user name, device name, preferences. " +
            "Your password, encrypted in Android's secure storage, never written in clear text on the phone. " +
            "And some operating data kept on the phone: what was sent or received, your per-folder rules, " +
            "the synchronization log (kept 30 days on the phone and copied to your NAS, in _logs)."
    ),
    FaqItem(
        "Personal data",
        "Where does my data go?",
        "Only to your NAS, at the address you entered yourself. No personal information is sent to a third party: " +
            "no online service, no usage statistics, no advertising, no automatic report."
    ),
    FaqItem(
        "Personal data",
        "Is my connection to the NAS protected?",
        "With HTTPS (port 5006), yes: exchanges are encrypted. With HTTP (port 5005), they are not: this is acceptable on your home Wi-Fi network, " +
            "but away from home it is better to use HTTPS or a VPN (see the NAS guide)."
    ),
    FaqItem(
        "Personal data",
        "What does Android do with the app's data?",
        "If you have turned on Android backup (in Google's cloud), the system may back up some of the app's " +
            "settings, such as the NAS address and user name. " +
            "Your password is not restored on another phone: you have to enter it again. " +
            "You can turn this backup off in Android's settings."
    ),
    FaqItem(
        "Deletion and safety",
        "What is expert deletion mode (direct deletion)?",
        "By default (safe mode), Android asks you to confirm every deletion of photos.\n\n" +
            "In expert mode you give the app 'All files access': it then deletes directly, without " +
            "confirmation, including for \"Delete everywhere\", the reviews and the cleanup. " +
            "It is handy for large volumes, but a mistake can no longer be undone on the phone.\n\n" +
            "It is set in the Expert corner, \"Danger\" menu. Turning it on requires ticking a box " +
            "and waiting 5 seconds. \"Back to safe mode\" is immediate and opens Android's settings " +
            "so you can remove the access."
    ),
    FaqItem(
        "Deletion and safety",
        "What is the difference between \"Reset the app\" and \"Delete everything\"?",
        "\"Reset the app\" erases the app's settings and memory on this phone only: the NAS and the " +
            "photos are untouched, you just set the app up again.\n\n" +
            "\"Delete everything\" goes further: it also erases this phone from the NAS (folders, files, " +
            "thumbnails, reduced versions, logs, rules). It asks for your password and several " +
            "confirmations."
    ),
    FaqItem(
        "Practical",
        "What is the review by period for?",
        "After a big event you sort your photos in the Samsung gallery. The review by period " +
            "(button on the home screen) then finds this device's photos that are gone from the phone " +
            "but still on the NAS, for the period you pick (today, yesterday, 7 days, or a calendar, " +
            "optionally with a time range).\n\n" +
            "They are ticked by default, one folder at a time: you can delete them everywhere " +
            "(NAS trash, 30 days), keep them, or postpone the unticked ones. " +
            "Photos you removed yourself with \"NAS only\" are not offered."
    ),
    FaqItem(
        "Practical",
        "What are Memories?",
        "The \"Memories\" screen shows photos from the same day in previous years, grouped by year, " +
            "with \u2039 \u203a to change day. In Settings (Appearance) you choose how many days a month " +
            "are highlighted (0 to turn off): on those days a popup when you open the app and a " +
            "notification around 9 am offer them, once a day."
    ),
    FaqItem(
        "Sharing between devices",
        "What is the PC app (phosys-desktop) for?",
        "It is a Windows companion that talks to the same NAS. The PC appears there as a device, " +
            "under <your space>/<PC name>.\n\n" +
            "You can browse your photos (This PC, your other devices, folders received from other " +
            "users), download them, upload a folder or chosen files, delete everywhere, rename or " +
            "move, and set the PC's sharing rules (normal, + reduced version, NAS only, sharing " +
            "with other users). When you withdraw a share, a window lets you choose: offer the " +
            "removal, remove automatically or keep the copies."
    ),
)
