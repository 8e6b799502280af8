package koeln.becker.nomla.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import koeln.becker.nomla.R
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.databinding.DialogImageViewerBinding
import koeln.becker.nomla.ui.showSnackbar
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The image at [source], decoded on [io]; null when it cannot be fetched or decoded. */
suspend fun ChatImageLoader.decodeImage(source: String, io: CoroutineDispatcher): Bitmap? = try {
    fetch(source).let { withContext(io) { BitmapFactory.decodeByteArray(it, 0, it.size) } }
} catch (e: ImageFetchException) {
    null
}

/**
 * A chat image full screen, to zoom, save to the gallery or share. Its feedback is a snackbar
 * above its buttons.
 */
class ImageViewerFragment : DialogFragment(), ImageActionFeedback {

    private val source: String get() = requireArguments().getString(ARG_SOURCE).orEmpty()

    private val container get() = AppContainer.of(requireContext())

    private val fetch: suspend () -> ByteArray = { container.chatImageLoader.fetch(source) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_Nomla_ImageViewer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        DialogImageViewerBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = DialogImageViewerBinding.bind(view)
        val io = container.parts.ioDispatcher
        val scope = viewLifecycleOwner.lifecycleScope
        binding.imageViewerClose.setOnClickListener { dismiss() }
        binding.imageViewerSave.setOnClickListener { scope.launch { saveChatImage(io, this@ImageViewerFragment, fetch) } }
        binding.imageViewerShare.setOnClickListener { scope.launch { shareChatImage(io, source, this@ImageViewerFragment, fetch) } }
        scope.launch {
            val image = container.chatImageLoader.decodeImage(source, io)
            binding.imageViewerProgress.isVisible = false
            binding.imageViewerStatus.isVisible = image == null
            binding.imageViewerStatus.setText(R.string.chat_image_load_failed)
            binding.imageViewerImage.setImageBitmap(image)
        }
    }

    override fun show(text: Int, action: Int, onAction: () -> Unit) {
        val view = requireView()
        showSnackbar(view, getString(text), action, view.findViewById(R.id.image_viewer_actions), onAction)
    }

    companion object {
        private const val ARG_SOURCE = "source"

        /** The viewer of the image at [source], a URL or a data URI. */
        fun newInstance(source: String): ImageViewerFragment = ImageViewerFragment().apply { arguments = bundleOf(ARG_SOURCE to source) }
    }
}
