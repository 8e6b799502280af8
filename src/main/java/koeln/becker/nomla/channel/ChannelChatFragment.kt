/*
 * Shows a chat log in a list and sends typed text or a picked image through the ChatViewModel from
 * parentChatViewModel. onViewCreated wires the views. While the view is started, it collects the
 * view model's lines into the LineAdapter and its target into the field's hint. The adapter picks
 * a text or an image row for each line by whether IMAGE_TAG matches, and an image row starts a
 * coroutine in the view's lifecycle scope that decodes the source through the container's chat
 * image loader. A picked image goes from the picker to sendImage, which decodes it and asks the
 * view model for HTML off the main thread, then to confirmImage, which sends it only on OK.
 */
package koeln.becker.nomla.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.IOException
import java.util.Date
import koeln.becker.nomla.R
import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.chat.ChatLine
import koeln.becker.nomla.chat.ImageActionFeedback
import koeln.becker.nomla.chat.ImageViewerFragment
import koeln.becker.nomla.chat.decodeImage
import koeln.becker.nomla.chat.saveChatImage
import koeln.becker.nomla.chat.shareChatImage
import koeln.becker.nomla.databinding.FragmentChatBinding
import koeln.becker.nomla.databinding.ListChatItemBinding
import koeln.becker.nomla.databinding.ListChatItemImageBinding
import koeln.becker.nomla.ui.showSnackbar
import koeln.becker.nomla.util.whileViewStarted
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The preview of a picked image is at most this part of the screen's height. */
private const val PREVIEW_SCREEN_FRACTION = 3

/** The first image of a message, which is shown inline; group 1 is its source. */
private val IMAGE_TAG = Regex("<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", RegexOption.IGNORE_CASE)

/**
 * The chat pane of the channel screen: the session's chat log, with the first image of a message
 * inline, and the field whose text goes to the [ChatViewModel.target]. A tap opens an image in the
 * [ImageViewerFragment]; a long press offers saving and sharing it ([R.menu.popup_chat_image]).
 * A picked image is sent, once confirmed, as a JPEG that fits the server's limit.
 */
class ChannelChatFragment : Fragment(), ImageActionFeedback {

    private val viewModel by parentChatViewModel()

    // Looked up on each access through requireContext, so it may only be read while the fragment
    // is attached.
    private val container get() = AppContainer.of(requireContext())

    // Registered as a field so the launcher exists before the fragment is started, as the result
    // API requires; a cancelled pick gives a null uri and sends nothing.
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::sendImage) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentChatBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentChatBinding.bind(view)
        val adapter = LineAdapter()
        // stackFromEnd keeps a short log against the list's bottom, where the newest line is.
        binding.chatList.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        binding.chatList.adapter = adapter
        // The field is cleared only when send returns true, so text the view model refuses stays
        // in the field.
        val send = { if (viewModel.send(binding.chatTextEdit.text.toString())) binding.chatTextEdit.text.clear() }
        binding.chatTextSend.setOnClickListener { send() }
        binding.chatImageSend.setOnClickListener { pickImage.launch(IMAGE_TYPES) }
        // Consumes the action only for the send key; any other action returns false and gets the
        // default handling.
        binding.chatTextEdit.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_SEND).also { if (it) send() }
        }
        // Tied to the view's lifecycle and added only while RESUMED, so the clear item leaves the
        // bar when the pane pauses or its view is destroyed.
        requireActivity().addMenuProvider(ChatMenu(), viewLifecycleOwner, Lifecycle.State.RESUMED)
        whileViewStarted {
            // Runs in its own coroutine because collect never returns, which would otherwise keep
            // the target collection below from starting. The scroll runs in submitList's commit
            // callback, after the diff is applied, so the newest line is already in the list.
            launch { viewModel.lines.collect { lines -> adapter.submitList(lines) { binding.chatList.scrollToPosition(lines.size - 1) } } }
            // Without a target, or with a target whose name is null, the hint falls back to the
            // general send text.
            viewModel.target.collect { target ->
                binding.chatTextEdit.hint = target?.name?.let { getString(R.string.chat_message_to, it) } ?: getString(R.string.send_message)
            }
        }
    }

    // The fragment is passed to saveChatImage and shareChatImage as their ImageActionFeedback, and
    // they report back through this method.
    override fun show(text: Int, action: Int, onAction: () -> Unit) {
        showSnackbar(text, action, onAction)
    }

    /** Makes the picked image at [uri] a message, off the main thread, and sends it once confirmed. */
    private fun sendImage(uri: Uri) {
        // The view and resolver are taken on the main thread before the switch, because
        // requireView and requireContext fail once the fragment is detached.
        val progress = FragmentChatBinding.bind(requireView()).chatImageProgress
        val resolver = requireContext().contentResolver
        progress.isVisible = true
        viewLifecycleOwner.lifecycleScope.launch {
            // The pair keeps the bitmap for the preview next to the HTML that the view model made
            // from it.
            val picked = withContext(container.parts.ioDispatcher) {
                val image = try {
                    // A null stream, undecodable data or an IOException all give a null image,
                    // which is reported as a decode failure.
                    resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
                } catch (e: IOException) {
                    null
                }
                image?.let { it to viewModel.imageMessage(it) }
            }
            progress.isVisible = false
            // A null second means that the image decoded but imageMessage returned no HTML for it,
            // which is shown as too large.
            val html = picked?.second
            when {
                picked == null -> showSnackbar(R.string.image_decode_failed)
                html == null -> showSnackbar(R.string.image_too_large)
                else -> confirmImage(picked.first, html)
            }
        }
    }

    /** Asks whether to send [image], previewed, as [html]. */
    private fun confirmImage(image: Bitmap, html: String) {
        val preview = ImageView(requireContext()).apply {
            adjustViewBounds = true
            // Example: on a screen 2400 pixels high, the preview is at most 800 pixels high, and
            // adjustViewBounds keeps its aspect ratio.
            maxHeight = resources.displayMetrics.heightPixels / PREVIEW_SCREEN_FRACTION
            setImageBitmap(image)
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.image_confirm_send)
            .setView(preview)
            .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.sendHtml(html) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Saves or shares the image at [source], as picked in [R.menu.popup_chat_image]. */
    private fun showImageMenu(anchor: View, source: String) {
        val popup = PopupMenu(requireContext(), anchor)
        popup.inflate(R.menu.popup_chat_image)
        popup.setOnMenuItemClickListener { item ->
            val io = container.parts.ioDispatcher
            // Passed without being run, so the bytes are fetched only inside the save or share
            // helper.
            val fetch: suspend () -> ByteArray = { container.chatImageLoader.fetch(source) }
            // Launched in the view's scope, so the save or share is cancelled if the view is
            // destroyed; the listener returns true for every item.
            viewLifecycleOwner.lifecycleScope.launch {
                when (item.itemId) {
                    R.id.menu_chat_image_save -> saveChatImage(io, this@ChannelChatFragment, fetch)
                    R.id.menu_chat_image_share -> shareChatImage(io, source, this@ChannelChatFragment, fetch)
                }
            }
            true
        }
        popup.show()
    }

    /** [R.menu.fragment_chat] in the activity's bar: clearing the log. */
    private inner class ChatMenu : MenuProvider {
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) = menuInflater.inflate(R.menu.fragment_chat, menu)

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            // Returning false for other items lets the activity's other menu providers handle
            // them.
            if (menuItem.itemId != R.id.menu_clear_chat) return false
            viewModel.clear()
            showSnackbar(R.string.chat_cleared)
            return true
        }
    }

    // Holds either row binding; onBindViewHolder tells them apart by their type.
    private class LineHolder(val binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        /** The loading of the inline image shown. */
        var image: Job? = null
    }

    private inner class LineAdapter : ListAdapter<ChatLine, LineHolder>(SameLine) {

        /**
         * Example: "hi <img src='a.png'>" matches and gets an IMAGE row, while plain text gets a
         * TEXT row. This choice must agree with bindImage, which relies on a match.
         */
        override fun getItemViewType(position: Int): Int = if (IMAGE_TAG.containsMatchIn(getItem(position).text)) IMAGE else TEXT

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineHolder {
            val inflater = LayoutInflater.from(parent.context)
            return LineHolder(
                if (viewType == IMAGE) ListChatItemImageBinding.inflate(inflater, parent, false)
                else ListChatItemBinding.inflate(inflater, parent, false),
            )
        }

        override fun onBindViewHolder(holder: LineHolder, position: Int) {
            val line = getItem(position)
            when (val binding = holder.binding) {
                is ListChatItemBinding -> {
                    bindHeader(binding.listChatItemTarget, binding.listChatItemTime, line)
                    binding.listChatItemText.text = html(line.text)
                }
                is ListChatItemImageBinding -> {
                    bindHeader(binding.listChatItemTarget, binding.listChatItemTime, line)
                    bindImage(holder, binding, line.text)
                }
            }
        }

        /** The sender, none for a notice, and the time. */
        private fun bindHeader(sender: TextView, time: TextView, line: ChatLine) {
            sender.isVisible = line.sender != null
            sender.text = line.sender
            time.text = DateFormat.getTimeFormat(requireContext()).format(Date(line.timeMillis))
        }

        private fun bindImage(holder: LineHolder, binding: ListChatItemImageBinding, text: String) {
            // The match is present because this row type is chosen only for text that IMAGE_TAG
            // matches.
            val tag = IMAGE_TAG.find(text)!!
            // The attribute's entities (&amp; in a URL) decoded.
            val source = html(tag.groupValues[1]).toString()
            // Example: for "see <img src='x'> now", the text before the tag is "see" and the text
            // after it is "now"; each field is hidden when it is empty after parsing and trimming.
            binding.listChatItemTextBefore.text = html(text.substring(0, tag.range.first))
            binding.listChatItemTextBefore.isVisible = binding.listChatItemTextBefore.text.isNotEmpty()
            binding.listChatItemTextAfter.text = html(text.substring(tag.range.last + 1))
            binding.listChatItemTextAfter.isVisible = binding.listChatItemTextAfter.text.isNotEmpty()
            // Cleared first, so a recycled row does not show the previous line's image while the
            // new one loads.
            binding.listChatItemImage.setImageDrawable(null)
            binding.listChatItemImageStatus.isVisible = true
            binding.listChatItemImageStatus.setText(R.string.chat_image_placeholder)
            binding.listChatItemImage.contentDescription = getString(R.string.chat_image_open)
            binding.listChatItemImage.setOnClickListener {
                ImageViewerFragment.newInstance(source).show(childFragmentManager, null)
            }
            binding.listChatItemImage.setOnLongClickListener {
                showImageMenu(it, source)
                true
            }
            // Cancelling the holder's earlier load keeps a slow, outdated image from landing in
            // the rebound row.
            holder.image?.cancel()
            holder.image = viewLifecycleOwner.lifecycleScope.launch {
                val image = container.chatImageLoader.decodeImage(source, container.parts.ioDispatcher)
                // The failure text is set in both cases but is visible only when the image is
                // null.
                binding.listChatItemImageStatus.isVisible = image == null
                binding.listChatItemImageStatus.setText(R.string.chat_image_load_failed)
                binding.listChatItemImage.setImageBitmap(image)
            }
        }

        /**
         * Trimmed so that parts holding only whitespace count as empty in bindImage.
         */
        private fun html(text: String): CharSequence = Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT).trim()
    }

    /** Lines are only added to the log or dropped from it, never changed. */
    private object SameLine : DiffUtil.ItemCallback<ChatLine>() {
        /**
         * Compared by identity rather than equality, so two equal lines, such as a repeated
         * message, stay separate items.
         */
        override fun areItemsTheSame(oldItem: ChatLine, newItem: ChatLine): Boolean = oldItem === newItem

        override fun areContentsTheSame(oldItem: ChatLine, newItem: ChatLine): Boolean = oldItem == newItem
    }

    private companion object {
        const val TEXT = 0
        const val IMAGE = 1

        /** What the image picker offers. */
        const val IMAGE_TYPES = "image/*"
    }
}
