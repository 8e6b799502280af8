package koeln.becker.nomla.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Launches and returns a new coroutine in this owner's [lifecycleScope] that
 * runs [block] whenever the lifecycle is at least in [state].
 *
 * [block] is started each time the lifecycle reaches [state] and cancelled
 * when it falls below it, as done by [repeatOnLifecycle].
 */
fun LifecycleOwner.repeatWhile(
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> Unit,
): Job =
    lifecycleScope.launch {
        // repeatOnLifecycle suspends until the lifecycle is destroyed, so the returned Job
        // completes only then. Each restart runs block from scratch, so local state in block is
        // lost on every stop.
        repeatOnLifecycle(state, block)
    }

/**
 * Launches and returns a new coroutine that runs only while this lifecycle is
 * at least started.
 *
 * See [repeatWhile].
 */
fun LifecycleOwner.whileStarted(block: suspend CoroutineScope.() -> Unit): Job =
    repeatWhile(Lifecycle.State.STARTED, block)

/**
 * Launches and returns a new coroutine that runs only while the fragment's
 * view (`Fragment.viewLifecycleOwner`) is at least started.
 *
 * The view must exist when this is called, e.g. in `onViewCreated`. See
 * [repeatWhile].
 */
fun Fragment.whileViewStarted(block: suspend CoroutineScope.() -> Unit): Job =
    viewLifecycleOwner.whileStarted(block)
