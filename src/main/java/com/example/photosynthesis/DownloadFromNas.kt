package com.example.photosynthesis

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Credentials
import okhttp3.Request

/**
 * NAS의 항목을 **내려받아 사진첩의 해당 폴더에 넣는다**.
 *
 *  - 촬영 시각을 알면 삽입할 때 [MediaStore.MediaColumns.DATE_TAKEN]으로 넣고,
 *    완료 후 [ReduceEngine.keepDate]로 한 번 더 맞춘다.
 *  - 내려받은 크기가 서버가 알린 크기와 다르면 실패로 본다.
 *  - 실패하거나 취소되면 삽입한 항목을 도로 지워 부분본을 남기지 않는다.
 *  - 성공하면 [SentDb]에 전송 완료로 기록한다.
 *
 * @param givenDate 원격 원본의 촬영 시각(epoch ms). null이면 [TrashEngine.dateFor]로 찾는다.
 * @param leaf 항목이 있는 NAS 폴더
 * @param nasName NAS에 있는 파일명
 * @return 성공하면 null, 실패하면 사유 문구
 */
suspend fun SyncEngine.downloadFromNas(
    context: Context,
    leaf: String,
    nasName: String,
    givenDate: Long?,
    why: String = ""
): String? {
    val db = SentDb(context)
    val s = AppSettings(context)
    var inserted: Uri? = null
    val dateTaken = givenDate ?: TrashEngine.dateFor(context, leaf, nasName)
    // The cancellation catch must stay ahead of the general Exception catch, or a cancelled job
    // would come back as a failure message instead of rethrowing.
    try {
        val folder = SyncEngine.phoneFolderFor(context, s, leaf, TrashEngine.isVideoName(nasName))
        val req = Request.Builder().url(TrashEngine.url(s, leaf, nasName))
            .header("Authorization", Credentials.basic(s.user, s.password))
            .header("Accept-Encoding", "identity").get().build()
        SyncEngine.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return SyncEngine.tr(context, R.string.eng_dl_notfound_code, resp.code)
            val body = resp.body ?: return SyncEngine.tr(context, R.string.eng_dl_empty)
            // This is -1 when the server sends no length, and then the size check is skipped.
            val remote = body.contentLength()

            val mime = MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(nasName.substringAfterLast('.', "jpg").lowercase())
                ?: "image/jpeg"
            val isVid = mime.startsWith("video/")
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, nasName)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
                if (dateTaken != null && dateTaken > 0) {
                    put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken)
                }
                // The row stays hidden from other apps until IS_PENDING is cleared after the size
                // check.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            // The collection follows the MIME type here, not the name test used for the folder
            // above.
            val col = if (isVid) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                      else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val resolver = context.contentResolver
            val uri = resolver.insert(col, values)
                ?: return SyncEngine.tr(context, R.string.eng_dl_create_failed)
            // Recorded before writing so both catch blocks can delete the row.
            inserted = uri
            val out = resolver.openOutputStream(uri)!!
            val copied = out.use { o -> body.byteStream().use { i -> i.copyTo(o) } }
            // Example: 1,000 bytes copied against 1,200 announced throws here, and the catch
            // deletes the pending row.
            if (remote > 0 && copied != remote) throw IOException(SyncEngine.tr(context, R.string.eng_dl_incomplete, copied, remote))

            resolver.update(uri, ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }, null, null)

            // DATE_TAKEN을 값에 넣었어도 펜딩 해제 후 MediaProvider가 덮어쓰는 기기가 있어
            // 여기서 한 번 더 교정한다.
            if (dateTaken != null && dateTaken > 0) ReduceEngine.keepDate(context, uri, dateTaken)

            // 실제로 붙은 표시 이름을 기록한다 — 같은 폴더에 동명 파일이 있으면
            // MediaProvider가 이름을 바꿀 수 있다.
            val placed = resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getString(0) else null } ?: nasName
            val mediaId = ContentUris.parseId(uri)
            db.markSent(mediaId, placed, folder, leaf)
            if (RunLog.isDetail(context)) RunLog.detail(context, SyncEngine.tr(context, R.string.eng_tag_reception),
                SyncEngine.tr(context, R.string.eng_log_d_download,
                    TrashEngine.physical(s, leaf, nasName).joinToString("/"),
                    folder + placed, RunLog.fmtBytes(copied, context), why))
        }
        return null
    } catch (e: CancellationException) {
        // 취소되어도 방금 게시한 항목을 지우고 다시 던진다 —
        // 완료하지 않았으면 아예 없던 것처럼 만든다.
        inserted?.let { try { context.contentResolver.delete(it, null, null) } catch (ignored: Exception) { } }
        throw e
    } catch (e: Exception) {
        // 게시해 둔 항목을 회수한다 — 그대로 두면 불완전한 사진이 사진첩에 남는다.
        inserted?.let { try { context.contentResolver.delete(it, null, null) } catch (ignored: Exception) { } }
        return SyncEngine.tr(context, R.string.eng_dl_failed, e.message.toString())
    }
}
