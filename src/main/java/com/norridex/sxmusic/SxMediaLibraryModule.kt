/*
 * Lists audio or video entries from MediaStore for JavaScript, one page at a time. getAssets picks
 * the collection URI by media type and API level. It builds a projection that adds artist and
 * album only for audio, then queries the provider, with paging in a query Bundle where that is
 * available and as a plain sorted query otherwise. It walks the cursor into an array of maps and
 * wraps that array with page bookkeeping. Any exception rejects the promise with code EMEDIA.
 */
package com.norridex.sxmusic

import android.content.ContentResolver
import android.content.ContentUris
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Listes audio/vidéo via [MediaStore] (ContentProvider natif).
 * L'interface JS passe par `Promise` + `Arguments`.
 */
public class SxMediaLibraryModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /** Nom du module exposé côté JS. */
    override fun getName(): String = "SxMediaLibrary"

    /**
     * Liste les fichiers audio ou vidéo du stockage partagé :
     * récupère une URI `content://` avec métadonnées (taille, durée, dates)
     * pour chaque entrée référencée par [MediaStore.Audio.Media] ou [MediaStore.Video.Media], paginé.
     *
     * @param mediaType "audio" (défaut) ou "video"
     */
    @ReactMethod
    public fun getAssets(mediaType: String, limit: Int, offset: Int, promise: Promise) {
        try {
            val resolver = reactContext.contentResolver
            val isVideo = mediaType.equals("video", ignoreCase = true)

            // From Android 10 (API 29) the collection URI is built from the external volume name;
            // earlier releases use the fixed EXTERNAL_CONTENT_URI constant.
            val contentUri: Uri = if (isVideo) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else {
                    @Suppress("DEPRECATION")
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
            }

            // Colonnes spécifiques à l'audio
            val artistCol = if (isVideo) null else MediaStore.Audio.Media.ARTIST
            // Artist and album stay null for video, so neither the projection nor the cursor
            // lookups below ask for them.
            val albumCol = if (isVideo) null else MediaStore.Audio.Media.ALBUM

            val projection = mutableListOf(
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.SIZE,
            )
            if (artistCol != null) projection.add(artistCol)
            if (albumCol != null) projection.add(albumCol)

            val sortOrder = "${MediaStore.MediaColumns.DATE_ADDED} DESC"

            // Limit is clamped to 1..200 and offset to 0 or more: a limit of 0 becomes 1, 500
            // becomes 200, and an offset of -5 becomes 0.
            val safeLimit = limit.coerceIn(1, 200)
            val safeOffset = offset.coerceAtLeast(0)
            // Audio rows are kept only when flagged as music, which leaves out other audio
            // entries; video gets no filter.
            val selection: String? = if (isVideo) null else "${MediaStore.Audio.Media.IS_MUSIC} != 0"

            val outArray = Arguments.createArray()
            // From API 26, paging and sorting go to the provider in the query Bundle. Below that
            // the Bundle is null; below API 30 the provider ignores its limit and offset, so the
            // loop pages the cursor by hand.
            val queryArgs: Bundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Bundle().apply {
                    putInt(ContentResolver.QUERY_ARG_LIMIT, safeLimit)
                    putInt(ContentResolver.QUERY_ARG_OFFSET, safeOffset)
                    if (selection != null) putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection)
                    putStringArray(
                        ContentResolver.QUERY_ARG_SORT_COLUMNS,
                        arrayOf(MediaStore.MediaColumns.DATE_ADDED),
                    )
                    putInt(
                        ContentResolver.QUERY_ARG_SORT_DIRECTION,
                        ContentResolver.QUERY_SORT_DIRECTION_DESCENDING,
                    )
                }
            } else {
                null
            }

            val cursor = when {
                queryArgs != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    // If the Bundle query throws, the same query is retried with the legacy
                    // selection and sort arguments, which carry no limit or offset.
                    try {
                        resolver.query(contentUri, projection.toTypedArray(), queryArgs, null)
                    } catch (_: Exception) {
                        @Suppress("DEPRECATION")
                        resolver.query(
                            contentUri,
                            projection.toTypedArray(),
                            selection,
                            null,
                            sortOrder,
                        )
                    }
                }
                else -> {
                    @Suppress("DEPRECATION")
                    resolver.query(
                        contentUri,
                        projection.toTypedArray(),
                        selection,
                        null,
                        sortOrder,
                    )
                }
            }

            // Counts rows added to the page; a null cursor leaves it at 0, and the result is an
            // empty page with hasNextPage false.
            var rowsReturned = 0
            cursor?.use { cur ->
                val idCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val durationCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)
                val dateAddedCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
                val sizeCol = cur.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                // getColumnIndex returns -1 for a missing column, so artist and album are then
                // left out of each map instead of failing the call.
                val artistIdx = if (artistCol != null) cur.getColumnIndex(artistCol) else -1
                val albumIdx = if (albumCol != null) cur.getColumnIndex(albumCol) else -1
                var skipped = 0

                while (cur.moveToNext()) {
                    // Manual paging: with offset 20 and limit 10, the first 20 rows are skipped,
                    // the next 10 are added and the 11th ends the loop. Otherwise the provider has
                    // already applied the offset, and only the limit is checked.
                    if (queryArgs == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        if (skipped < safeOffset) {
                            skipped++
                            continue
                        }
                        if (rowsReturned >= safeLimit) break
                    } else {
                        if (rowsReturned >= safeLimit) break
                    }

                    val assetId = cur.getLong(idCol)
                    val contentUriPerRow = ContentUris.withAppendedId(contentUri, assetId)

                    val displayName = cur.getString(nameCol) ?: "unknown"
                    // DURATION is in milliseconds, so 215000 becomes 215.0 seconds; a negative
                    // value is clamped to 0.
                    val durationSec = cur.getLong(durationCol).coerceAtLeast(0L) / 1000.0
                    // DATE_ADDED is in seconds since the epoch, and the same value also fills
                    // modificationTime below.
                    val creationSec = cur.getLong(dateAddedCol).toDouble()
                    val sizeOctets = cur.getLong(sizeCol).toDouble()

                    val assetMap = Arguments.createMap()
                    assetMap.putString("id", assetId.toString())
                    assetMap.putString("filename", displayName)
                    assetMap.putString("uri", contentUriPerRow.toString())
                    assetMap.putString("mediaType", if (isVideo) "video" else "audio")
                    assetMap.putDouble("duration", durationSec)
                    assetMap.putDouble("creationTime", creationSec)
                    assetMap.putDouble("modificationTime", creationSec)
                    // Width and height are always 0 because the projection holds no dimension
                    // columns.
                    assetMap.putDouble("width", 0.0)
                    assetMap.putDouble("height", 0.0)
                    assetMap.putDouble("sizeBytes", sizeOctets)
                    if (artistIdx >= 0) {
                        assetMap.putString("artist", cur.getString(artistIdx))
                    }
                    if (albumIdx >= 0) {
                        assetMap.putString("album", cur.getString(albumIdx))
                    }

                    outArray.pushMap(assetMap)
                    rowsReturned++
                }
            }

            // totalCount and endCursor come from this page only: offset 40 with 25 rows gives
            // totalCount 25 and endCursor "65". hasNextPage is true whenever the page is full, so
            // a final page of exactly limit rows still reports one more page.
            val root = Arguments.createMap().apply {
                putArray("assets", outArray)
                putInt("totalCount", outArray.size())
                putString("endCursor", (safeOffset + outArray.size()).toString())
                putBoolean("hasNextPage", outArray.size() >= safeLimit)
            }
            promise.resolve(root)
        } catch (e: Exception) {
            promise.reject("EMEDIA", e.message, e)
        }
    }
}
