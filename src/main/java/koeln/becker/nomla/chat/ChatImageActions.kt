package koeln.becker.nomla.chat

import androidx.fragment.app.Fragment
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import koeln.becker.nomla.R

/**
 * Saves a chat image: fetches the bytes through [fetch] and saves them with
 * [ImageGallerySaver] on [io]. A short confirmation offers viewing the saved
 * image. Failure is quiet feedback, never a crash.
 */
suspend fun Fragment.saveChatImage(
    io: CoroutineDispatcher,
    feedback: ImageActionFeedback,
    fetch: suspend () -> ByteArray,
) {
    // Captured before suspending so the view action keeps a context after the fragment detaches.
    val context = requireContext()
    // Only fetch and I/O failures become feedback; cancellation and other exceptions propagate.
    try {
        val bytes = fetch()
        val saved = withContext(io) { ImageGallerySaver(context).save(bytes) }
        feedback.show(R.string.chat_image_saved, R.string.chat_image_view) {
            viewSaved(context, saved)
        }
    } catch (e: ImageFetchException) {
        // 0 names no action resource; the callback does nothing.
        feedback.show(R.string.chat_image_save_failed, 0) { }
    } catch (e: IOException) {
        feedback.show(R.string.chat_image_save_failed, 0) { }
    }
}

/**
 * Shares a chat image: fetches the bytes through [fetch], exports them with
 * [ImageShareExporter] on [io] and opens the system chooser. Failure is quiet
 * feedback.
 */
suspend fun Fragment.shareChatImage(
    io: CoroutineDispatcher,
    source: String,
    feedback: ImageActionFeedback,
    fetch: suspend () -> ByteArray,
) {
    val context = requireContext()
    try {
        val bytes = fetch()
        // Export runs on io; the chooser starts back on the caller's dispatcher.
        val exported = withContext(io) { ImageShareExporter(context).export(source, bytes) }
        context.startActivity(shareChooser(context, exported))
    } catch (e: ImageFetchException) {
        feedback.show(R.string.chat_image_load_failed, 0) { }
    } catch (e: IOException) {
        feedback.show(R.string.chat_image_load_failed, 0) { }
    }
}
