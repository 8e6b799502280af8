package koeln.becker.nomla.servers

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import koeln.becker.nomla.databinding.FragmentTokensBinding
import koeln.becker.nomla.databinding.TokenRowBinding
import koeln.becker.nomla.db.NomlaDatabase
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.session.SessionManager
import kotlinx.coroutines.launch

/**
 * The access tokens of the connected server, opened from the drawer: a token typed in is added
 * (an empty one is not) and a row's delete button removes it. They are stored for the server, and
 * each change goes to the session at once, which sends them to the server.
 */
class TokensFragment : Fragment() {
    private val adapter = TokenAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentTokensBinding.inflate(inflater, container, false).root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = FragmentTokensBinding.bind(view)
        binding.tokenList.layoutManager = LinearLayoutManager(requireContext())
        binding.tokenList.adapter = adapter
        binding.tokenAddButton.setOnClickListener { add(binding.tokenField) }
        binding.tokenField.setOnEditorActionListener { _, _, _ ->
            add(binding.tokenField)
            true
        }
        change {}
    }

    private fun add(field: EditText) {
        val token = field.text.toString().trim()
        if (token.isEmpty()) return
        field.text.clear()
        change { addAccessToken(it, token) }
    }

    /**
     * Runs [edit] with the id of the connected server on the database, then shows its tokens and
     * gives them to the session.
     */
    private fun change(edit: NomlaDatabase.(serverId: Long) -> Unit) {
        val session = SessionManager.get(requireContext()).connected ?: return
        val server = session.targetServer ?: return
        val repository = NomlaRepository.get(requireContext())
        viewLifecycleOwner.lifecycleScope.launch {
            val tokens = repository.io {
                edit(server.id)
                getAccessTokens(server.id)
            }
            adapter.tokens = tokens
            session.configure(session.config.copy(accessTokens = tokens))
        }
    }

    private class Holder(val binding: TokenRowBinding) : RecyclerView.ViewHolder(binding.root)

    private inner class TokenAdapter : RecyclerView.Adapter<Holder>() {
        var tokens: List<String> = emptyList()
            @SuppressLint("NotifyDataSetChanged")
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = tokens.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(TokenRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val token = tokens[position]
            holder.binding.tokenItemTitle.text = token
            holder.binding.tokenItemDelete.setOnClickListener { change { removeAccessToken(it, token) } }
        }
    }
}
