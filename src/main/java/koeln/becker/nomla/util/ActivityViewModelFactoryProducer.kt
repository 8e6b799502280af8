/*
 * Hands a fragment the default ViewModel factory of its hosting activity, looked up only when
 * invoked, after the fragment is attached.
 */
package koeln.becker.nomla.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

internal class ActivityViewModelFactoryProducer(
    private val fragment: Fragment,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
        fragment.requireActivity().defaultViewModelProviderFactory
}
