package com.example.photosynthesis

val GUIDE_STEPS_EN = listOf(
        GuideStep(
            "Create a user for the app",
            "In DSM (your NAS's web page), open Control Panel › User and create a dedicated account, for example “photos”. Do not use the administrator account: if your password leaks, it only gives access to what you allowed it. Choose a strong password."
        ),
        GuideStep(
            "Create the shared folder",
            "In Control Panel › Shared Folder, create a folder named PhotoSynthesis. Give your user “Read/Write” permission on this folder: this is what allows it to upload and modify files there. This is where your photos will be stored."
        ),
        GuideStep(
            "Install and enable WebDAV Server",
            "WebDAV is the “language” the app uses to talk to the NAS. In Package Center, install “WebDAV Server”, then open it and tick the enable box. By default it uses port 5005 (HTTP, unencrypted) and port 5006 (HTTPS, encrypted). At home, on your Wi-Fi network, HTTP is enough. HTTPS is preferable as soon as the connection leaves your home."
        ),
        GuideStep(
            "Find the NAS address",
            "You need the NAS's IP address on your network, something like 192.168.1.10. You can find it in Control Panel › Network, or in your router's interface. To keep it from changing, fix it: DHCP reservation in your router, or a static IP address in DSM."
        ),
        GuideStep(
            "Fill in the app",
            "In PhotoSynthesis Settings, enter the address in the form http://192.168.1.10:5005/PhotoSynthesis/ (with your NAS's IP), then your user and its password, and the name of this device. Then tap “Test connection”."
        ),
        GuideStep(
            "If it does not work",
            "Credentials error (401): check the user, the password and the Read/Write permission on the folder.\n\nNo response: check that the phone is on the same Wi-Fi as the NAS, that WebDAV Server is enabled, that the port is the right one, and that the NAS firewall (Control Panel › Security) is not blocking it.\n\nThe address must end with the shared folder's name, with the trailing “/”."
        ),
        GuideStep(
            "From outside your home",
            "Do not open port 5005 to the Internet. The safest way is to go through a VPN (for example Synology's “VPN Server” package with OpenVPN): your phone joins your home network, then the app works as if you were at home. If the VPN goes through mobile data, untick “Wi-Fi only” in Settings."
        ),
        GuideStep(
            "Separating users (optional)",
            "Create one DSM user per person. Each has their own folder PhotoSynthesis/<login>/<device>/…, their trash _Trash/<login>, and what they share with another user is copied into Shared/<them>_vers_<other>. The rules of all devices are in _System/_rules.\n\nPermissions are set once: Control Panel › Shared Folder › PhotoSynthesis › Permissions (read/write for everyone), then File Station › right-click a folder › Properties › Permission (“Windows ACL” option). For each rule, tick the whole “Read” group, including “Traverse folders/Execute files”:\n• PhotoSynthesis, Shared and _Trash: all users, read, “this folder only”.\n• _System: all users, read and write.\n• <login> and _Trash/<login>: that user only, read and write.\n• Shared/U1_vers_U2: U1 read and write, U2 read only (and the reverse for Shared/U2_vers_U1).\n\nCreate these folders in DSM before the first upload, and give each device a different name. To move an old layout, use “Reorganize the NAS” in the Expert corner. Test with two accounts before rolling it out.\n\nFolders whose name starts with _ (_Trash, _System, _wiped, _thumbnails, _reduced, _logs) are managed by the app and cannot be hidden: do not edit, rename or delete them by hand."
        )
    )
