/*
 * Robolectric test of SxMediaLibraryModule.getAssets against MediaStoreProvider, which is
 * registered under the MediaStore authority. The provider returns rows in the requested projection
 * and applies the music filter only for the exact IS_MUSIC selection. From Android 11 it also
 * applies the Bundle's offset and limit. The test pages audio at two SDK levels, checks clamping,
 * and reads one video row.
 */
package com.norridex.sxmusic

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.MediaStore
import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/** MediaStore as the module queries it: three music rows, one that isn't music, one video. Like MediaStore,
 *  it pages by the Bundle's limit and offset only from Android 11. */
class MediaStoreProvider : ContentProvider() {
  override fun onCreate() = true
  override fun query(uri: Uri, projection: Array<String>?, args: Bundle?, signal: CancellationSignal?): MatrixCursor {
    // Any "video" path segment switches to the single video row.
    val video = "video" in uri.pathSegments
    val rows = if (video) listOf(listOf(9L, "clip.mp4", 5000L, 50L, 900L, 0))
        else (1..4L).map { listOf(it, "song$it.mp3", 215000L, 100L - it, 1000L * it, if (it == 4L) 0 else 1) }
    // The filter applies only when the selection string matches exactly; any other selection
    // returns non-music rows too.
    val music = args?.getString(ContentResolver.QUERY_ARG_SQL_SELECTION) == "${MediaStore.Audio.Media.IS_MUSIC} != 0"
    return MatrixCursor(projection).apply {
      val paged = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
      // Below Android 11 the offset and limit are ignored and every row passes, so the module must
      // page them itself.
      rows.filter { !music || it[5] == 1 }.drop(if (paged) args!!.getInt(ContentResolver.QUERY_ARG_OFFSET) else 0)
          .take(if (paged) args!!.getInt(ContentResolver.QUERY_ARG_LIMIT) else rows.size).forEach { row ->
            addRow(projection!!.map { col ->
              when (col) {
                MediaStore.Audio.Media.ARTIST -> "Artist ${row[0]}"
                MediaStore.Audio.Media.ALBUM -> "Album ${row[0]}"
                else -> row[listOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DURATION,
                    MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.SIZE).indexOf(col)]
              }
            })
          }
    }
  }
  /**
   * The string-selection overload returns null, so the module has to query through the Bundle
   * overload.
   */
  override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
  override fun getType(uri: Uri) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
  override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaLibraryTest {
  @Test
  fun getAssetsPagesMusicAndVideo() {
    val js = Js()
    Robolectric.buildContentProvider(MediaStoreProvider::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
    val library = js.module<SxMediaLibraryModule>()
    fun page(type: String, limit: Int, offset: Int) = js.call { library.getAssets(type, limit, offset, it) }.value as JavaOnlyMap

    val first = page("audio", 2, 0)
    // 215000 ms becomes 215.0 seconds, and DATE_ADDED 99 fills both creationTime and
    // modificationTime.
    assertEquals(JavaOnlyMap.of("id", "1", "filename", "song1.mp3", "uri", "content://media/external/audio/media/1",
        "mediaType", "audio", "duration", 215.0, "creationTime", 99.0, "modificationTime", 99.0, "width", 0.0, "height", 0.0,
        "sizeBytes", 1000.0, "artist", "Artist 1", "album", "Album 1"), first.getArray("assets")!!.getMap(0))
    // Limit 2 from offset 0 returns ids 1 and 2; a third music row exists, so hasNextPage is true.
    assertEquals("2" to true, first.getString("endCursor") to first.getBoolean("hasNextPage"))
    val last = page("audio", 2, 2)
    assertEquals(listOf("3"), (0 until last.getArray("assets")!!.size()).map { last.getArray("assets")!!.getMap(it)!!.getString("id") })
    // Offset 2 leaves only id 3, the last music row, so hasNextPage is false.
    assertEquals("3" to false, last.getString("endCursor") to last.getBoolean("hasNextPage"))
    // Android 8 to 10 take the Bundle but leave paging to the module.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
    // On Q the provider returns all three music rows, and the module skips two and keeps "3", the
    // same as the paged result.
    assertEquals(listOf("3"), page("audio", 2, 2).getArray("assets")!!.let { a -> (0 until a.size()).map { a.getMap(it)!!.getString("id") } })
    // Restores a paging SDK so the later calls take the Bundle path again.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
    // Limit and offset are clamped: 0 asks for one row, a negative offset starts at 0.
    assertEquals("1" to 1, page("audio", 0, -5).let { it.getString("endCursor") to it.getInt("totalCount") })

    val video = page("video", 10, 0).getArray("assets")!!.getMap(0)!!
    assertEquals("video" to "content://media/external/video/media/9", video.getString("mediaType") to video.getString("uri"))
    // Video rows leave out the audio-only artist and album keys.
    assertFalse(video.hasKey("artist"))
  }
}
