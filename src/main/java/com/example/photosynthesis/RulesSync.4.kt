package com.example.photosynthesis

import android.content.Context
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext

/**
 * Folder-sharing plumbing over the NAS: each push device re-uploads the items
 * it chose into the other users' shares, and push deletions are recorded per
 * intended recipient.
 */
object RulesSync {

    /** Copies the items my shared rules select into every other user's share
     *  on the NAS, removes shares that are no longer selected and records
     *  deletions for the ones I trashed myself. Returns the number of items
     *  copied. */
    suspend fun publishShares(context: Context): Int {
        val settings = AppSettings(context)
        val me = TrashEngine.userDir(settings)
        val myRules = SentDb(context).allPolicies()
        knownDevices(context) // called for its side effects only
        val others = readOthers(context)
        val recipients = LinkedHashMap<String, MutableList<String>>()
        for (o in others) {
            if (o.user.isEmpty() || o.user == me) continue
            recipients.getOrPut(o.user) { mutableListOf() }.add(o.device)
        }
        if (recipients.isEmpty()) return 0

        val prefix = if (settings.deviceName.isEmpty()) "" else settings.deviceName + "/"
        val sharePrefix = sharePrefix(settings)
        val own = TrashEngine.listNasFilesCached(context)
            .filter { SyncEngine.isOwnLeaf(context, it.first) }
        var total = 0
        var budget = 40 // NAS-side copies this cycle (videos count 5×)
        var more = false
        // My trashed items as share keys, fetched once per cycle when first needed
        var ownTrashed: HashSet<Pair<String, String>>? = null
        for ((recipient, deviceIds) in recipients) {
            coroutineContext.ensureActive()
            // Desired set per recipient: every own file whose effective rule
            // pushes to one of the recipient's devices.
            val desired = LinkedHashSet<Pair<String, String>>()
            val rationale = HashMap<Pair<String, String>, String>()
            for ((leaf, name) in own) {
                if (ReduceEngine.isReducedName(name)) continue // reduced copies are never shared
                val rel = leaf.removePrefix(prefix).let {
                    // Example: leaf "Camera/a.jpg" becomes "DCIM/Camera/a.jpg", while
                    // "Pictures/x.jpg" stays as it is.
                    if (it.substringBefore('/') in setOf("DCIM", "Pictures", "Movies")) it else "DCIM/$it"
                }
                val rule = FolderPolicy.effective(myRules, rel) ?: continue
                if (rule.mode != "SHARED" &&
                    rule.mode != "NAS_REDUCE") continue
                if (!rule.push) continue
                if (rule.targets == "") continue // no targets: pushes nothing
                // "*" reaches every device, so the per-device check is skipped.
                if (rule.targets != "*") {
                    if (deviceIds.none { rule.reaches(it) }) continue
                }
                val key = sharePrefix + leaf.removePrefix(prefix) to name
                desired.add(key)
                rationale[key] = FolderPolicy.describe(context, rule, rel)
            }
            // dedupe reruns against what this pusher already shared
            val existingKeys = try {
                TrashEngine.listSharedOut(context, recipient)
                    .filter { (it.first.trimEnd('/') + "/").startsWith(sharePrefix) }.toHashSet()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Without the existing listing every desired item would look new and be copied
                // again, so this recipient is skipped entirely.
                continue
            }
            // Deselected shares that I trashed myself become deletions
            // recorded for this recipient.
            val deselected = existingKeys.filter { it !in desired }
            if (deselected.isNotEmpty()) {
                // The trash listing is fetched at most once per cycle and reused for later
                // recipients; if it fails, the empty set is kept too, so no deletions are recorded
                // for the rest of the cycle.
                val backupKeys: HashSet<Pair<String, String>> = ownTrashed ?: try {
                    TrashEngine.list(context)
                        .map { sharePrefix + it.leaf.removePrefix(prefix) to it.originalName }.toHashSet()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    HashSet<Pair<String, String>>()
                }
                ownTrashed = backupKeys
                // Capped at 200 to match the deletion loop below, and recorded before the share
                // copies are removed.
                val confirmed = deselected.filter { it in backupKeys }.take(200)
                if (confirmed.isNotEmpty()) recordDeleted(context, recipient, confirmed)
            }
            // Remove deselected shares, at most 200 per recipient.
            var deletions = 0
            deletes@ for (item in deselected) {
                // Only successful deletions count towards the 200; reaching the cap flags more
                // work so the next cycle continues.
                if (deletions >= 200) { more = true; break@deletes }
                coroutineContext.ensureActive()
                val code = TrashEngine.deleteFromShared(
                    context, recipient, item.first, item.second)
                if (code in 200..299) deletions++
            }
            // Copy only what is genuinely new; videos cost 5.
            val createdBy = LinkedHashMap<String, MutableList<String>>() // leaf -> names
            var transferStreak = 0
            transfer@ for (key in desired) {
                if (key in existingKeys) continue
                coroutineContext.ensureActive()
                val cost = if (TrashEngine.isVideoName(key.second)) 5 else 1
                // The budget is shared by all recipients and never resets within a cycle, so an
                // early recipient can use it all up.
                if (budget < cost) { more = true; break@transfer }
                val srcLeaf = if (settings.deviceName.isEmpty()) key.first.removePrefix(sharePrefix)
                              else key.first
                val rational = rationale[key].orEmpty()
                val code = TrashEngine.copyToShared(
                    context, recipient, srcLeaf, key.first, key.second, rational)
                // Only successful copies go into createdBy and use up budget; a success also
                // resets the failure streak.
                if (code in 200..299) {
                    total++
                    transferStreak = 0
                    createdBy.getOrPut(key.first) { mutableListOf() }.add(key.second)
                    budget -= cost
                } else if (++transferStreak >= 3) break@transfer // three failures in a row end this recipient's copies
            }
            // Preserve capture dates for everything copied to this recipient.
            for ((rel, names) in createdBy) {
                val srcLeaf = if (settings.deviceName.isEmpty()) rel.removePrefix(sharePrefix)
                              else rel
                TrashEngine.copyDatesToShared(context, recipient, srcLeaf, rel, names)
            }
        }
        // Set only when a cap cut work short.
        if (more) SyncEngine.setMoreWork(true)
        return total
    }

}
