/*
 * Shows a vehicle inspection's evidence sections as a vertical list or a two-column grid. Each
 * section is matched to the last descriptor JSON object that names it, and then to a local file
 * with the same id. Each render clears and rebuilds every child view. Thumbnails are decoded one
 * at a time on a background executor and posted back to the UI only while the generation counter
 * still matches the render that queued them. Taps go to the constructor callbacks (capture,
 * import, remove, saved address) or open a preview dialog, which can also look up a place name.
 */
package com.aldeza.inspection

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The capture and import callbacks receive a section key such as "FRONT". The remove callback
 * receives a file id, and the address callback receives a file id and the new place name. The grid
 * flag picks the card layout instead of rows with action menus.
 */
class EvidenceChecklist(
    context: Context,
    private val capture: (String) -> Unit,
    private val importMedia: (String) -> Unit,
    private val remove: (String) -> Unit,
    private val addressSaved: (String, String) -> Unit,
    private val grid: Boolean = false,
) : LinearLayout(context) {
    private val blue = Color.rgb(43, 99, 232)
    private val ink = Color.rgb(17, 27, 46)
    private val muted = Color.rgb(104, 117, 137)
    /**
     * A single thread keeps thumbnail, preview and place-name work in queue order, off the main
     * thread; it is shut down when the view detaches and started again when it re-attaches.
     */
    private var decoder = Executors.newSingleThreadExecutor()
    // Bumped on every render so thumbnails decoded for an older render are not applied.
    private var generation = 0

    init { orientation = VERTICAL }
    /**
     * Converts dp to pixels and truncates, so 10 dp at density 2.75 gives 27 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun bg(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(10).toFloat(); setStroke(dp(1), Color.rgb(221,228,239)) }
    private fun label(value: String, size: Float, color: Int, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }
    /**
     * Nothing here re-renders by itself, so after a capture, import or removal, the view must be
     * called again with fresh files and descriptors.
     */
    fun render(files: List<LocalMedia>, descriptors: JSONArray) {
        // Incrementing before clearing views makes callbacks from decodes queued by earlier
        // renders see a stale number and drop their bitmaps.
        val current = ++generation
        // The descriptor list keeps its original order, so the later lastOrNull lookups pick the
        // most recent descriptor for each section.
        removeAllViews(); val byId = files.associateBy { it.id }; val byName = (0 until descriptors.length()).map { descriptors.getJSONObject(it) }
        // This list fixes both the display order and the section keys compared with each
        // descriptor's "section" field.
        val sections = listOf("WALK_AROUND" to "Walk-around video","FRONT" to "Front","REAR" to "Rear","LEFT" to "Left side","RIGHT" to "Right side","INTERIOR" to "Interior","DASHBOARD_ODOMETER" to "Dashboard & odometer","TYRES" to "Tyres","ENGINE" to "Engine","ISSUE" to "Additional issue photo")
        if (grid) { renderGrid(byId,byName,sections,current); return }
        sections.forEach { (section,title) ->
            val item = byName.lastOrNull { it.optString("section") == section }; val local = item?.let { byId[it.optString("id")] }; val video = section == "WALK_AROUND"
            val row = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; background = bg(Color.WHITE); setPadding(dp(10),dp(8),dp(6),dp(8)) }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(8) })
            // A descriptor whose file id is not in the files list counts as not captured, so
            // tapping starts a new capture rather than a preview.
            val thumb = FrameLayout(context).apply { background = bg(Color.rgb(236,241,249)); contentDescription = if (local == null) "Capture $title" else "Preview $title"; isFocusable = true; setOnClickListener { if (local == null) capture(section) else preview(local,item!!,title) } }
            row.addView(thumb, LayoutParams(dp(68),dp(68)).apply { rightMargin = dp(10) })
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }; thumb.addView(image, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT))
            // The glyph is "+" over an empty photo slot and a play mark over the video slot, where
            // it stays on top of any decoded frame.
            val glyph = label(if (video) "▶" else "+", 22f, blue, true).apply { gravity = Gravity.CENTER }; if (local == null || video) thumb.addView(glyph, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT))
            val text = LinearLayout(context).apply { orientation = VERTICAL }; row.addView(text, LayoutParams(0,LayoutParams.WRAP_CONTENT,1f))
            text.addView(label(title, 13f, ink, true))
            // Only a location whose source is exactly "device_gps" counts as saved; a missing
            // location or any other source shows as unavailable.
            val gps = if (item?.optJSONObject("location")?.optString("source") == "device_gps") "GPS saved" else "GPS unavailable"
            // For a captured video, optDouble returns NaN when the duration key is missing, and
            // NaN.toInt() gives 0, so the text reads "0 sec". A duration of 42.9 reads "42 sec ·
            // GPS saved".
            val info = if (local == null) if (video) "5–120 sec · required" else if (section == "ISSUE") "Optional" else "Photo required" else if (video) "${item!!.optDouble("duration_seconds").toInt()} sec · $gps" else "Saved · $gps"
            text.addView(label(info, 11f, muted).apply { setPadding(0,dp(3),0,0) })
            // Time and address appear whenever a descriptor exists, even when its local file is
            // not in the list.
            if (item != null) {
                val captured = item.optString("captured_at")
                text.addView(label(evidenceLocalTime(captured), 10f, muted))
                text.addView(label(item.optString("address").ifBlank { "Place name unavailable" }, 10f, muted).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
            }
            // This action label behaves exactly like the thumbnail tap, with the button text
            // repeated in its content description.
            val action = label(if (local == null) if (video) "Record" else "Capture" else "Preview", 12f, blue, true).apply { gravity = Gravity.CENTER_VERTICAL; minHeight = dp(32); isFocusable = true; contentDescription = "${this.text} $title"; setOnClickListener { if (local == null) capture(section) else preview(local,item!!,title) } }
            text.addView(action)
            val more = label("⋮", 22f, muted).apply { gravity = Gravity.CENTER; contentDescription = "More actions for $title"; isFocusable = true; setOnClickListener {
                // The menu offers two entries before capture and four after, and the index mapping
                // below depends on that order.
                val options = if (local == null) arrayOf(if (video) "Record video" else "Take photo", "Import existing ${if (video) "video" else "photo"}")
                else arrayOf("Preview", if (video) "Record again" else "Retake photo", "Import replacement", "Remove from draft")
                AlertDialog.Builder(context).setTitle(title).setItems(options) { _, index ->
                    when {
                        // Before capture, index 0 records or photographs and any other index
                        // imports. After capture, indexes 0 to 3 map to preview, retake, import
                        // and remove.
                        local == null && index == 0 -> capture(section)
                        local == null -> importMedia(section)
                        index == 0 -> preview(local,item!!,title)
                        index == 1 -> capture(section)
                        index == 2 -> importMedia(section)
                        // Removal goes through a second confirmation dialog and passes only the
                        // file id to the remove callback.
                        index == 3 -> AlertDialog.Builder(context).setTitle("Remove this evidence?").setMessage("This removes the file from the current draft.").setNegativeButton("Keep",null).setPositiveButton("Remove") { _, _ -> remove(local.id) }.show()
                    }
                }.show()
            } }
            row.addView(more,LayoutParams(dp(40),dp(48)))
            // The decode runs only when the file exists on disk. A failed decode yields null,
            // which leaves the slot blank.
            if (local != null && File(local.path).exists()) decoder.execute { val bmp = runCatching { decodeThumbnail(local,video,dp(180)) }.getOrNull(); post { if (generation == current) image.setImageBitmap(bmp) } }
        }
    }
    /**
     * The grid shows only sections that have both a descriptor and a matching local file, with no
     * capture or menu actions.
     */
    private fun renderGrid(byId: Map<String, LocalMedia>, descriptors: List<JSONObject>, sections: List<Pair<String, String>>, current: Int) {
        val captured = sections.mapNotNull { (section, title) ->
            val descriptor = descriptors.lastOrNull { it.optString("section") == section } ?: return@mapNotNull null
            val file = byId[descriptor.optString("id")] ?: return@mapNotNull null
            Triple(title, descriptor, file)
        }
        // When nothing matches, a single hint line replaces the grid.
        if (captured.isEmpty()) {
            addView(label("No evidence yet. Add photos and video in Evidence.", 12f, muted).apply { setPadding(0, dp(12), 0, dp(12)) })
            return
        }
        // Cards go in pairs, so five captured sections give rows of 2, 2 and 1.
        captured.chunked(2).forEach { pair ->
            val columns = LinearLayout(context).apply { orientation = HORIZONTAL }
            addView(columns, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) })
            pair.forEachIndexed { n, (title, descriptor, file) ->
                val video = descriptor.optString("content_type") == "video/mp4"
                val card = LinearLayout(context).apply {
                    orientation = VERTICAL
                    background = bg(Color.WHITE)
                    clipToOutline = true
                    isFocusable = true
                    contentDescription = "Preview $title"
                    setOnClickListener { preview(file, descriptor, title) }
                }
                // A 5 dp margin on the inner side of each card makes a 10 dp gap between the two
                // columns.
                columns.addView(card, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { if (n == 0) rightMargin = dp(5) else leftMargin = dp(5) })
                val media = FrameLayout(context).apply { setBackgroundColor(Color.rgb(228, 235, 245)) }
                card.addView(media, LayoutParams(LayoutParams.MATCH_PARENT, dp(96)))
                val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
                media.addView(image, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                if (video) media.addView(label("▶", 24f, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = bg(Color.argb(100, 17, 27, 46)) }, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
                card.addView(label(title, 12f, ink).apply { typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setPadding(dp(8), dp(6), dp(8), 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                val detail = if (video) "${descriptor.optDouble("duration_seconds").toInt()} sec · Tap to play" else "Tap to preview"
                card.addView(label(detail, 10f, muted).apply { setPadding(dp(8), dp(2), dp(8), dp(7)) })
                // There is no existence check in this branch; runCatching turns a decode failure
                // into a null bitmap.
                decoder.execute { val bmp = runCatching { decodeThumbnail(file, video, dp(240)) }.getOrNull(); post { if (generation == current) image.setImageBitmap(bmp) } }
            }
            // An invisible weighted spacer keeps a lone last card at half width instead of
            // stretching it across the row.
            if (pair.size == 1) columns.addView(View(context), LayoutParams(0, 1, 1f).apply { leftMargin = dp(5) })
        }
    }

    /**
     * Returns a bitmap scaled near the target size with EXIF orientation applied, or null when the
     * file cannot be decoded.
     */
    private fun decodeThumbnail(file: LocalMedia, video: Boolean, target: Int): Bitmap? {
        if (video) {
            // On API 27 and later the first sync frame is scaled to fit the target box. Earlier
            // versions take the frame at time 0 and stretch it to a target-by-target square. The
            // retriever is released in every case.
            val retriever = MediaMetadataRetriever(); try { retriever.setDataSource(file.path); return if (Build.VERSION.SDK_INT >= 27) retriever.getScaledFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST_SYNC,target,target) else retriever.getFrameAtTime(0)?.let { Bitmap.createScaledBitmap(it,target,target,true) } } finally { retriever.release() }
        }
        // This first pass reads only the image dimensions, without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeFile(file.path,bounds)
        // The sample doubles until both sides are within twice the target. For target 180 and a
        // 4000×3000 photo: 4000/8=500 is still above 360, while 4000/16=250 and 3000/16=187 fit,
        // so the sample is 16.
        var sample = 1; while (bounds.outWidth / sample > target * 2 || bounds.outHeight / sample > target * 2) sample *= 2
        // With inSampleSize 16, the 4000×3000 photo decodes to roughly 250×187 pixels.
        val source = BitmapFactory.decodeFile(file.path,BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        // Any failure to read EXIF falls back to normal orientation, so the image is simply not
        // rotated.
        val orientation = runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        // Transpose and transverse combine a rotation with a horizontal mirror; unlisted
        // orientation values leave the matrix as identity.
        val matrix = Matrix(); when (orientation) { ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f); ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f); ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f); ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f,1f); ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f,-1f); ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f,1f) }; ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f,1f) } }
        // An identity matrix returns the decoded bitmap as is, with no extra copy.
        return if (matrix.isIdentity) source else Bitmap.createBitmap(source,0,0,source.width,source.height,matrix,true)
    }
    /**
     * Opens a dialog with the media, its capture time and GPS details, the place name, and retake
     * and refresh actions.
     */
    private fun preview(file: LocalMedia, item: JSONObject, title: String) {
        if (!File(file.path).exists()) { Toast.makeText(context, "This local file is unavailable", Toast.LENGTH_SHORT).show(); return }
        val video = item.optString("content_type") == "video/mp4"; var playback: VideoView? = null
        val content = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(16),dp(8),dp(16),dp(8)) }
        // The video starts when prepared and plays once. The error listener returns true after
        // showing a toast, which marks the error as handled.
        if (video) playback = VideoView(context).also { view -> view.setVideoURI(Uri.fromFile(File(file.path))); view.setMediaController(MediaController(view.context).also { it.setAnchorView(view) }); view.setOnPreparedListener { it.isLooping = false; view.start() }; view.setOnErrorListener { _,_,_ -> Toast.makeText(view.context,"Video could not be played",Toast.LENGTH_SHORT).show(); true }; content.addView(view,LayoutParams(LayoutParams.MATCH_PARENT,dp(260))) }
        else { val image = ImageView(context).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER }; content.addView(image,LayoutParams(LayoutParams.MATCH_PARENT,dp(300))); decoder.execute { val bmp = runCatching { decodeThumbnail(file,false,1200) }.getOrNull(); post{image.setImageBitmap(bmp)} } }
        val location = item.optJSONObject("location")
        // The accuracy is truncated, so 12.7 m shows as ±12 m; latitude and longitude are printed
        // as full doubles.
        val locationText = if (location?.optString("source") == "device_gps") "GPS: ${location.optDouble("latitude")}, ${location.optDouble("longitude")} · ±${location.optDouble("accuracy_meters").toInt()} m" else "GPS unavailable for this capture"
        content.addView(label("${evidenceLocalTime(item.optString("captured_at"))}\n$locationText", 11f, muted).apply { setPadding(0,dp(10),0,0) })
        val address = item.optString("address").ifBlank { "Place name unavailable" }
        val addressLabel = label(address, 12f, ink).apply { setPadding(0,dp(8),0,0) }
        content.addView(addressLabel)
        // The refresh button is offered only for captures whose location source is device GPS.
        if (location?.optString("source") == "device_gps") content.addView(Button(context).apply {
            text = "Refresh place name"
            isAllCaps = false
            textSize = 12f
            setOnClickListener {
                // Disabling the button until the result is posted prevents overlapping lookups
                // from the same dialog.
                isEnabled = false
                addressLabel.text = "Finding place name…"
                decoder.execute {
                    val found = EvidencePlace.lookup(context, location)
                    post {
                        isEnabled = true
                        addressLabel.text = found ?: "Place name unavailable · check connectivity and retry"
                        // Only a successful lookup writes the address into the descriptor object
                        // in place and reports it through the callback. A null result changes only
                        // the label.
                        found?.let { item.put("address", it); addressSaved(file.id, it) }
                    }
                }
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        // The neutral button re-captures using the descriptor's own section. Dismissing the dialog
        // stops any video playback.
        AlertDialog.Builder(context).setTitle(title).setView(content).setPositiveButton("Done",null)
            .setNeutralButton(if (video) "Record again" else "Retake") { _,_ -> capture(item.optString("section")) }
            .create().apply { setOnDismissListener { playback?.stopPlayback() } }.show()
    }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (decoder.isShutdown) decoder = Executors.newSingleThreadExecutor() }
    /**
     * Bumping the generation discards pending thumbnail posts, and the executor is shut down so it
     * accepts no new work until the view attaches again.
     */
    override fun onDetachedFromWindow() { generation++; decoder.shutdown(); super.onDetachedFromWindow() }
}
