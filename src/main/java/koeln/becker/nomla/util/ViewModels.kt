/*
 * Builds lazy ViewModel delegates for fragments whose ViewModels are constructed from the
 * Application. Each helper wraps the caller's create lambda in an initializer-based factory. It
 * then passes that factory to createViewModelLazy together with a store producer and a
 * creation-extras producer. appViewModels scopes to the fragment's own store,
 * activityAppViewModels to the activity's. Nothing is built until the returned Lazy is first read,
 * and at that point the fragment must be attached.
 */
package koeln.becker.nomla.util

import android.app.Application
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder

/**
 * Fragment extension to create fragment-scoped ViewModels that are constructed with the Application
 */
inline fun <reified VM : ViewModel> Fragment.appViewModels(
    crossinline create: (application: Application) -> VM,
): Lazy<VM> {
    val factoryProducer: () -> ViewModelProvider.Factory = {
        InitializerViewModelFactoryBuilder().apply {
            addInitializer(VM::class) {
                // requireActivity throws if the fragment is detached at first access.
                create(requireActivity().application)
            }
        }.build()
    }

    // Resolves to this fragment. Both the store and extras lambdas read it.
    val ownerDelegate = lazy(LazyThreadSafetyMode.NONE) { this }

    // Extras fall back to CreationExtras.Empty when the owner has no default factory.
    return createViewModelLazy(
        VM::class,
        { ownerDelegate.value.viewModelStore },
        {
            (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
                ?: CreationExtras.Empty
        },
        factoryProducer,
    )
}

/**
 * Like [appViewModels], but the ViewModel is scoped to the hosting activity
 */
inline fun <reified VM : ViewModel> Fragment.activityAppViewModels(
    crossinline create: (application: Application) -> VM,
): Lazy<VM> {
    val factoryProducer: () -> ViewModelProvider.Factory = {
        InitializerViewModelFactoryBuilder().apply {
            addInitializer(VM::class) {
                create(requireActivity().application)
            }
        }.build()
    }
    // Activity store means fragments of that activity share one instance.
    return createViewModelLazy(
        VM::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelCreationExtras },
        factoryProducer,
    )
}
