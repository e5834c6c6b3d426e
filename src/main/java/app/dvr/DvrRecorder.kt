/*
 * Recording is split between callers and one writer coroutine. Under lock, startRecording creates
 * a bounded channel and a one-shot latch, publishes WaitingKeyFrame and launches runWriterLoop on
 * the IO scope. onAccessUnit feeds that channel. runWriterLoop passes each unit to writeUnit,
 * which opens, writes and rotates RecordingSession files through open and finish. stopRecording
 * closes the channel, blocks on the latch, then reads the savedEntry and writerError left by the
 * writer. publish serves both finished videos and saveSnapshot. Listing and deletion run
 * MediaListLoader and DeleteMediaAction on Dispatchers.IO.
 */
package app.dvr

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore
import android.util.Log
import app.ui.compat.CompatHelper
import com.selrovex.gcs.core.contract.AccessUnit
import com.selrovex.gcs.core.contract.DvrController
import com.selrovex.gcs.core.contract.DvrState
import com.selrovex.gcs.core.contract.MediaEntry
import com.selrovex.gcs.core.contract.VideoCodecType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The phone-side DVR. Access units from the raw tap are queued without blocking; a writer
 * coroutine waits for a key frame with codec config, muxes the stream into an MP4 in
 * Movies/SkyCam and publishes each finished file to MediaStore. Snapshots go to Pictures/SkyCam.
 */
class DvrRecorder(context: Context) : DvrController {
    /** Application context; read by MediaListLoader and DeleteMediaAction. */
    @JvmField
    val appContext: Context? = context.applicationContext

    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val context: Context = appContext ?: context
    /**
     * Guards the start and stop handover of input and done, and the state check in startRecording.
     */
    private val lock = Any()
    private val stateFlow = MutableStateFlow<DvrState>(DvrState.Idle)
    /**
     * With a SupervisorJob, a failed writer child does not cancel the scope, so later recordings
     * can still launch.
     */
    private val writerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Queue of the running recording; null while idle. */
    @Volatile
    private var input: Channel<AccessUnit>? = null
    private var done: CountDownLatch? = null

    /** Set by the writer before it counts the latch down. */
    @Volatile
    private var savedEntry: MediaEntry? = null
    /**
     * The writer sets this before counting down the latch. After await, stopRecording sees the
     * value that was set.
     */
    @Volatile
    private var writerError: Throwable? = null

    // Writer-only state of the open file.
    private var firstPtsUs = 0L
    /**
     * Time of the previous sample relative to the start of the file. It feeds both the monotonic
     * clamp and the duration cap, and is reset to 0 for each new file.
     */
    private var lastPtsUs = 0L

    val state: StateFlow<DvrState> = stateFlow.asStateFlow()

    override fun getDvrState(): StateFlow<DvrState> = state

    /** Called on the UDP thread: never blocks, a unit that does not fit in the queue is dropped. */
    override fun onAccessUnit(au: AccessUnit) {
        // While idle, input is null and the unit is ignored. trySend on a full, closed or
        // cancelled channel returns a failure instead of throwing.
        input?.trySend(au)
    }

    /** Starts waiting for a key frame; does nothing while a recording is already running. */
    fun startRecording(): Result<Unit> = runCatching {
        synchronized(lock) {
            val current = stateFlow.value
            // A repeated start returns success without launching a second writer.
            if (current is DvrState.Recording || current == DvrState.WaitingKeyFrame) return@runCatching
            // The directory is resolved before any field changes. If this throws, runCatching
            // returns a failure and the state stays as it was.
            val dir = StorageDirProvider(context, 0).invoke() as File
            val channel = Channel<AccessUnit>(QUEUE_CAPACITY)
            val latch = CountDownLatch(1)
            // Cleared so that a stop cannot return the entry or the error of the previous
            // recording.
            savedEntry = null
            writerError = null
            input = channel
            done = latch
            stateFlow.value = DvrState.WaitingKeyFrame
            // The writer receives this channel, directory and latch directly, so a later start
            // that replaces the fields does not affect it.
            writerScope.launch { runWriterLoop(this@DvrRecorder, channel, dir, latch) }
        }
    }

    /** Closes the queue, waits for the writer to finish the file and returns its entry (null when nothing was written). */
    fun stopRecording(): Result<MediaEntry?> = runCatching {
        val channel: Channel<AccessUnit>
        val latch: CountDownLatch
        synchronized(lock) {
            // Not recording gives success(null). The latch is always set together with input, so
            // it is non-null here.
            channel = input ?: return@runCatching null
            latch = done!!
            input = null
            done = null
        }
        // After close, the writer's for loop drains the buffered units and then ends. The await
        // blocks the calling thread until the last file is finished and published.
        channel.close()
        latch.await()
        // Set after the wait, so Idle replaces any Error state the writer published.
        stateFlow.value = DvrState.Idle
        val error = writerError
        // An entry wins over an error: a failed run that still finished its open file returns that
        // file. With no entry, the error is rethrown; with neither, as when no key frame arrived,
        // the result is null.
        savedEntry ?: if (error != null) throw error else null
    }

    /**
     * Success values pass through unchanged; a failure becomes the value returned by
     * CompatHelper.createFailure.
     */
    override fun startRecordingResult(): Any? = startRecording().fold({ it }, { CompatHelper.createFailure(it) })

    override fun stopRecordingResult(): Any? = stopRecording().fold({ it }, { CompatHelper.createFailure(it) })

    @Suppress("UNCHECKED_CAST")
    override suspend fun listMedia(): List<MediaEntry> =
        withContext(Dispatchers.IO, MediaListLoader(this, null) as suspend CoroutineScope.() -> List<MediaEntry>)

    @Suppress("UNCHECKED_CAST")
    override suspend fun deleteMedia(entry: MediaEntry): Boolean =
        withContext(Dispatchers.IO, DeleteMediaAction(entry, this, null) as suspend CoroutineScope.() -> Boolean)

    /** Writes the bitmap as a JPEG into Pictures/SkyCam and publishes it to MediaStore. */
    override fun saveSnapshot(bitmap: Bitmap): MediaEntry {
        val dir = picturesDir()
        dir.mkdirs()
        // The millisecond field keeps two snapshots taken within the same second from getting the
        // same name.
        val file = File(dir, MEDIA_DIR + "_" + SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date()) + ".jpg")
        FileOutputStream(file).use {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it)) throw IOException("JPEG encoding failed")
        }
        // isVideo false sends the JPEG to the images collection and the Pictures folder.
        return publish(file, false)
    }

    /** Public Pictures/SkyCam before scoped storage when writable, else the app-specific folder. */
    private fun picturesDir(): File {
        // Only below API 29 is the public folder tried.
        if (Build.VERSION.SDK_INT < 29) {
            // Any exception while resolving the public folder becomes null, and the app folder is
            // used.
            val shared = runCatching {
                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), MEDIA_DIR)
            }.getOrNull()
            // mkdirs runs only when the folder does not exist. A folder that cannot be written
            // also falls through.
            if (shared != null && (shared.exists() || shared.mkdirs()) && shared.canWrite()) return shared
        }
        val external = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // getExternalFilesDir returns null when external storage is unavailable; cacheDir is used
        // then.
        return File(external ?: context.cacheDir, MEDIA_DIR)
    }

    /** Handles one unit on the writer; returns the open session, or null while still waiting for a key frame. */
    private fun writeUnit(current: RecordingSession?, au: AccessUnit, dir: File): RecordingSession? {
        var session = current
        // A file can start only at a key frame that carries csd-0. H.265 needs nothing more; any
        // other codec also needs ppsCsd1, which open writes as csd-1.
        val startsFile = au.isKeyFrame && au.vpsSpsPpsCsd0 != null &&
            (au.codec == VideoCodecType.H265 || au.ppsCsd1 != null)
        // A full file is closed at the next key frame and recording goes on in a new one.
        if (session != null && startsFile &&
            (session.bytesWritten >= session.maxBytes || lastPtsUs / 1000 >= session.maxDurationMs)
        ) {
            // Each rotation overwrites savedEntry, so stopRecording reports only the most recently
            // finished file.
            savedEntry = finish(session)
            session = null
        }
        if (session == null) {
            // Units before the first usable key frame are discarded, and the state stays
            // WaitingKeyFrame.
            if (!startsFile) return null
            session = open(au, dir)
            // Capture times become relative to this key frame, so each file starts at pts 0.
            firstPtsUs = au.captureTimeUs
            lastPtsUs = 0L
        }
        val muxer = session.muxer
        // The clamp keeps pts from going backwards. For example, with firstPtsUs 1_000_000 and
        // lastPtsUs 40_000, a unit captured at 1_030_000 gives 30_000, which is raised to 40_000.
        val ptsUs = (au.captureTimeUs - firstPtsUs).coerceAtLeast(lastPtsUs)
        muxer.bufferInfo.set(0, au.length, ptsUs, if (au.isKeyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        // Only the first au.length bytes of annexBData are written, starting at offset 0.
        muxer.muxer.writeSampleData(muxer.trackIndex, ByteBuffer.wrap(au.annexBData, 0, au.length), muxer.bufferInfo)
        lastPtsUs = ptsUs
        session.bytesWritten += au.length
        session.framesWritten++
        session.lastWriteTimeMs = System.currentTimeMillis()
        // Whole seconds by integer division: 2_500_000 µs reports 2.
        stateFlow.value = DvrState.Recording(session.file, ptsUs / 1_000_000, session.bytesWritten)
        return session
    }

    /** Opens an MP4 for the codec of this key frame; the folder is created first. */
    private fun open(au: AccessUnit, dir: File): RecordingSession {
        dir.mkdirs()
        val file = File(dir, MEDIA_DIR + "_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp4")
        val format: MediaFormat
        // The codec is mapped to a case through CodecSwitchMap. An unmatched case throws before
        // any muxer exists, and the writer turns the throw into an Error state.
        when (CodecSwitchMap.CASE_BY_ORDINAL[au.codec.ordinal]) {
            1 -> {
                format = MediaFormat.createVideoFormat("video/hevc", au.width, au.height)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(au.vpsSpsPpsCsd0))
            }
            2 -> {
                format = MediaFormat.createVideoFormat("video/avc", au.width, au.height)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(au.vpsSpsPpsCsd0))
                format.setByteBuffer("csd-1", ByteBuffer.wrap(au.ppsCsd1))
            }
            else -> throw IllegalStateException("Unsupported codec " + au.codec)
        }
        val mediaMuxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // If addTrack or start throws, the muxer is released before rethrowing, so no muxer stays
        // open.
        val track = try {
            mediaMuxer.addTrack(format).also { mediaMuxer.start() }
        } catch (t: Throwable) {
            mediaMuxer.release()
            throw t
        }
        Log.i(TAG, "recording to " + file.absolutePath)
        // Every session gets the same caps from MAX_BYTES and MAX_DURATION_MS.
        return RecordingSession(file, MuxerWrapper(mediaMuxer, track), au.codec, au.width, au.height, MAX_BYTES, MAX_DURATION_MS)
    }

    /** Finishes the file and publishes it. */
    private fun finish(session: RecordingSession): MediaEntry {
        // The muxer is stopped and released before publishing, so the copy reads a finalised MP4.
        session.muxer.stopAndRelease()
        return publish(session.file, true)
    }

    /**
     * Publishes a finished file to MediaStore. On API 29+ it is copied into Movies/SkyCam or
     * Pictures/SkyCam and the app-specific copy is removed; below, the file's own path is
     * inserted. When that fails the entry keeps the file URI.
     */
    private fun publish(file: File, isVideo: Boolean): MediaEntry {
        // Size and time are read first because on API 29+ the source file is deleted after the
        // copy.
        val size = file.length()
        val createdAtMs = file.lastModified()
        // Returned when insert gives null or any step throws, so a MediaEntry is always returned.
        val fallback = MediaEntry(Uri.fromFile(file).toString(), file.name, isVideo, size, createdAtMs)
        val resolver = context.contentResolver
        val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
        values.put(MediaStore.MediaColumns.MIME_TYPE, if (isVideo) "video/mp4" else "image/jpeg")
        var uri: Uri? = null
        return try {
            if (Build.VERSION.SDK_INT >= 29) {
                val folder = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/" + MEDIA_DIR)
                // IS_PENDING 1 hides the row from other apps until the copy is complete; the
                // update below sets it to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1)
                uri = resolver.insert(collection, values) ?: return fallback
                val out = resolver.openOutputStream(uri) ?: throw IOException("No output stream for $uri")
                out.use { stream -> file.inputStream().use { it.copyTo(stream) } }
                val published = ContentValues()
                published.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, published, null, null)
                // The local copy is removed only after the row is marked published. The delete
                // result is not checked.
                file.delete()
            } else {
                // Below API 29 the row points at the file where it already is, and nothing is
                // copied.
                @Suppress("DEPRECATION")
                values.put(MediaStore.MediaColumns.DATA, file.absolutePath)
                values.put(MediaStore.MediaColumns.SIZE, size)
                uri = resolver.insert(collection, values) ?: return fallback
            }
            MediaEntry(uri.toString(), file.name, isVideo, size, createdAtMs)
        } catch (t: Throwable) {
            Log.w(TAG, "MediaStore publish failed for " + file.absolutePath, t)
            // Removes a half-written row. runCatching keeps a failed delete from replacing the
            // fallback return.
            if (uri != null && Build.VERSION.SDK_INT >= 29) runCatching { resolver.delete(uri, null, null) }
            fallback
        }
    }

    companion object {
        private const val TAG = "SkyCamDvr"
        private const val MEDIA_DIR = "SkyCam"
        /**
         * Up to 256 units can be buffered; when the queue is full, onAccessUnit drops further
         * units.
         */
        private const val QUEUE_CAPACITY = 256
        private const val JPEG_QUALITY = 95
        /** Size and time caps of one file; recording rotates to a new file at the next key frame. */
        private const val MAX_BYTES = 2L * 1024 * 1024 * 1024
        /**
         * 30 × 60 × 1000 is 1_800_000 ms. MAX_BYTES uses Long arithmetic because 2 × 1024³, which
         * is 2_147_483_648, is greater than Int.MAX_VALUE.
         */
        private const val MAX_DURATION_MS = 30L * 60 * 1000

        /**
         * The writer: drains the queue into files until it is closed, then finishes the open
         * file, stores its entry and counts the latch down.
         */
        @JvmStatic
        suspend fun runWriterLoop(recorder: DvrRecorder, channel: Any?, outputDir: Any?, latch: Any?): Any? {
            // The parameters are typed Any? and cast here, so a wrong argument type fails with
            // ClassCastException before the loop starts.
            @Suppress("UNCHECKED_CAST")
            val units = channel as ReceiveChannel<AccessUnit>
            val dir = outputDir as File
            var session: RecordingSession? = null
            try {
                // The loop suspends while the queue is empty and ends only when the channel is
                // closed and drained.
                for (au in units) {
                    session = recorder.writeUnit(session, au, dir)
                }
            } catch (t: Throwable) {
                // A failure in open, writeUnit or a rotation finish lands here, records the error
                // and publishes the Error state.
                Log.e(TAG, "recording failed", t)
                recorder.writerError = t
                recorder.stateFlow.value = DvrState.Error(t.message ?: t.javaClass.simpleName)
                // Cancelling drops any buffered units and makes later trySend calls fail.
                units.cancel()
            } finally {
                // Runs on both a normal end and a failure, so the open file is finished before the
                // latch is released.
                val open = session
                if (open != null) recorder.savedEntry = recorder.finish(open)
                (latch as CountDownLatch).countDown()
            }
            // The Unit result is not used by startRecording.
            return Unit
        }

        /** Adds the rows of one MediaStore collection whose RELATIVE_PATH starts with relPath. */
        @JvmStatic
        fun queryMediaStore(
            recorder: DvrRecorder,
            context: Context,
            collection: Uri,
            relPath: String,
            isVideo: Boolean,
            out: LinkedHashMap<String, MediaEntry>,
        ) {
            // The column order 0 to 3 matches the getString and getLong indexes below.
            val projection = arrayOf(
                BaseColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_ADDED,
            )
            // The LIKE pattern is relPath followed by %, so rows in subfolders of relPath also
            // match. A null cursor adds nothing.
            val cursor = context.contentResolver.query(
                collection, projection, MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?", arrayOf("$relPath%"), null,
            ) ?: return
            cursor.use {
                while (it.moveToNext()) {
                    // Rows without a display name are skipped.
                    val name = it.getString(1) ?: continue
                    val uri = ContentUris.withAppendedId(collection, it.getLong(0))
                    // DATE_ADDED is in seconds, so it is multiplied by 1000 to give ms.
                    // putIfAbsent keeps the first entry per name, so the order of calls decides
                    // which source wins.
                    out.putIfAbsent(name, MediaEntry(uri.toString(), name, isVideo, it.getLong(2), it.getLong(3) * 1000))
                }
            }
        }

        /** Adds the videos (.mp4) or pictures (.jpg, .jpeg, .png) of each folder; names already found are kept. */
        @JvmStatic
        fun scanDirectories(recorder: DvrRecorder, dirs: List<File>, isVideo: Boolean, out: LinkedHashMap<String, MediaEntry>) {
            for (dir in dirs) {
                // listFiles returns null for a missing or unreadable folder, which is then
                // skipped.
                val files = dir.listFiles() ?: continue
                for (file in files) {
                    if (!file.isFile) continue
                    // Lowercased with Locale.US, so CLIP.MP4 matches mp4 on any device locale.
                    val ext = file.extension.lowercase(Locale.US)
                    val matches = if (isVideo) ext == "mp4" else ext == "jpg" || ext == "jpeg" || ext == "png"
                    if (!matches) continue
                    out.putIfAbsent(
                        file.name,
                        MediaEntry(Uri.fromFile(file).toString(), file.name, isVideo, file.length(), file.lastModified()),
                    )
                }
            }
        }
    }
}
