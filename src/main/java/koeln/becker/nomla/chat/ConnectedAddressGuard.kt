package koeln.becker.nomla.chat

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Validates the address OkHttp actually connected to, as reported by
 * [Interceptor.Chain.connection]. A request without a known connected address
 * is refused.
 */
internal class ConnectedAddressGuard(
    private val policy: AddressPolicy,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Connection is null in an application interceptor, so this must run as a network
        // interceptor or every request is refused.
        val address = chain.connection()?.route()?.socketAddress?.address
        if (address == null || !policy.isAllowed(address)) {
            throw ImageRefusedException(ImageError.NETWORK)
        }
        return chain.proceed(chain.request())
    }
}
