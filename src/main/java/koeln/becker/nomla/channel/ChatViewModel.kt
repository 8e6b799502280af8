package koeln.becker.nomla.channel

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

/**
 * One instance is shared by the parent fragment's children; access throws if there is no parent
 * fragment.
 */
public fun Fragment.parentChatViewModel() : Lazy<ChatViewModel> = viewModels<ChatViewModel>(
    ownerProducer = { requireParentFragment() },
    factoryProducer = { ChatViewModel.factory },
)
