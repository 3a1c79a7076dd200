package com.dralevel.client.modern.data.rest

import com.github.michaelbull.result.Err
import com.github.michaelbull.result.Ok
import com.github.michaelbull.result.Result
import com.github.michaelbull.result.getOrElse
import com.github.michaelbull.result.map
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.network.sockets.SocketTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.URLProtocol
import io.ktor.http.appendPathSegments
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.future.future
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Client of the server's REST gateway. The gateway runs on the host of the selected server
 * connection; its port and scheme come from the settings `RestAPIClient.Port` (the scheme's default
 * port when unset) and `RestAPIClient.UseTLS` (`0` for plain HTTP, HTTPS otherwise). Each request
 * carries a bearer token that the server hands out over the binary connection: an async message
 * [TOKEN_REQUEST_CODE] is answered by an async message [TOKEN_REPLY_CODE] holding the token string.
 *
 * A request gives the [HttpResponse] whatever its status, or a [RestAPIError] when no response came.
 */
class RestAPIClient(
    private val common: Common,
    private val configuration: Configuration,
    private val tlsContextProvider: RestApiTLSContextProvider,
    private val executorProvider: ExecutorProvider,
    private val messageFactory: MessageFactory,
    private val server: Server,
    private val serverConnectionConfigurationProvider: ServerConnectionConfigurationProvider
) {
    /**
     * A waiter is added before the token request is sent and removed on timeout. Guarded by its
     * own monitor.
     */
    private val tokenWaiters = mutableListOf<CompletableDeferred<String>>()

    /**
     * SupervisorJob keeps one failed future from cancelling the scope and every later future.
     */
    private val futureScope = CoroutineScope(SupervisorJob() + executorProvider.ioBound().asCoroutineDispatcher())

    // Built on the first request; a TLS settings error is retried on the next request.
    private val httpClient: HttpClient by lazy {
        val sslContext = tlsContextProvider.getContext()
        HttpClient(Java) {
            // Any HTTP status returns a response instead of throwing, which keeps error statuses
            // out of RestAPIError.
            expectSuccess = false
            engine {
                config {
                    sslContext(sslContext)
                    executor(executorProvider.ioBound())
                }
            }
            install(HttpTimeout) {
                connectTimeoutMillis = CONNECT_TIMEOUT_MS
                requestTimeoutMillis = REQUEST_TIMEOUT_MS
            }
            install(ContentNegotiation) {
                json()
            }
        }
    }

    init {
        // Every token that arrives serves all requests waiting at that moment.
        server.addAsyncListener(TOKEN_REPLY_CODE) { message ->
            try {
                val token = message.extractStr()
                // The list is copied and cleared under the lock, and completion happens outside
                // it, so resumed requests never run while the lock is held.
                val waiters = synchronized(tokenWaiters) { tokenWaiters.toList().also { tokenWaiters.clear() } }
                waiters.forEach { it.complete(token) }
            } catch (e: Exception) {
                common.logException("RestAPIClient: bad access token message. ", e)
            }
        }
    }

    suspend fun get(path: Array<String>, configure: HttpRequestBuilder.() -> Unit = {}) =
        execute(HttpMethod.Get, path, configure)

    suspend fun post(path: Array<String>, configure: HttpRequestBuilder.() -> Unit = {}) =
        execute(HttpMethod.Post, path, configure)

    suspend fun delete(path: Array<String>, configure: HttpRequestBuilder.() -> Unit = {}) =
        execute(HttpMethod.Delete, path, configure)

    /**
     * The future-based calls take the path as one string ("v1/users/5") and complete exceptionally
     * with a [RestAPIException] when no response came.
     */
    @JvmOverloads
    fun futureGet(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        future(HttpMethod.Get, path, request)

    @JvmOverloads
    fun futurePost(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        future(HttpMethod.Post, path, request)

    @JvmOverloads
    fun futureDelete(path: String, request: RestAPIRequest = RestAPIRequest.builder().build()) =
        future(HttpMethod.Delete, path, request)

    private fun future(method: HttpMethod, path: String, request: RestAPIRequest): CompletableFuture<RestAPIResponse> =
        futureScope.future {
            // Empty segments are dropped, so "/v1//users/" becomes ["v1", "users"].
            execute(method, path.split('/').filter { it.isNotEmpty() }.toTypedArray()) { request.applyTo(this) }
                .map { RestAPIResponse.toRestAPIResponse(it) }
                .getOrElse { throw RestAPIException.toRestAPIException(it) }
        }

    private suspend fun execute(
        method: HttpMethod,
        path: Array<String>,
        configure: HttpRequestBuilder.() -> Unit
    ): Result<HttpResponse, RestAPIError> {
        // The token is asked for first, so a disconnected server gives ServerNotConnected before
        // any TLS context is built.
        val token = requestToken().getOrElse { return Err(it) }
        val client = try {
            httpClient
        } catch (e: Exception) {
            common.logException("RestAPIClient: cannot build the TLS context. ", e)
            return Err(RestAPIError.TlsConfiguration(e))
        }
        // Only a value that parses to 0 selects HTTP. For example, "0" and " 0 " give HTTP, while
        // "1", "yes" and an unset key give HTTPS.
        val useTls = configuration.getValue(USE_TLS_KEY)?.trim()?.toIntOrNull() != 0
        // An unset or non-numeric port gives 0.
        val port = configuration.getValue(PORT_KEY)?.trim()?.toIntOrNull() ?: 0
        // The host is read on every request, so a change of server connection takes effect at
        // once.
        val host = serverConnectionConfigurationProvider.getServerConfiguration().getServerHost()
        return try {
            val response = client.request {
                this.method = method
                url {
                    protocol = if (useTls) URLProtocol.HTTPS else URLProtocol.HTTP
                    this.host = host
                    // 0 keeps the scheme's default port
                    this.port = port
                    // Each element is one path segment, and a '/' inside an element is encoded
                    // rather than split.
                    appendPathSegments(*path)
                }
                bearerAuth(token)
                // configure runs last, so the caller can add to or change what was set above.
                configure()
            }
            common.log("RestAPIClient: ${method.value} ${response.call.request.url} -> ${response.status}")
            Ok(response)
        } catch (e: HttpRequestTimeoutException) {
            timeout(method, path, e)
        } catch (e: ConnectTimeoutException) {
            timeout(method, path, e)
        } catch (e: SocketTimeoutException) {
            timeout(method, path, e)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the caller is not reported as
            // ConnectionFailed.
            throw e
        } catch (e: Exception) {
            common.logException("RestAPIClient: ${method.value} /${path.joinToString("/")} failed. ", e)
            Err(RestAPIError.ConnectionFailed(e))
        }
    }

    private fun timeout(method: HttpMethod, path: Array<String>, e: Exception): Result<Nothing, RestAPIError> {
        common.logException("RestAPIClient: ${method.value} /${path.joinToString("/")} timed out. ", e)
        return Err(RestAPIError.Timeout)
    }

    private suspend fun requestToken(): Result<String, RestAPIError> {
        if (!server.isConnected()) {
            return Err(RestAPIError.ServerNotConnected)
        }
        // The waiter is registered before the request is sent, so a reply that arrives before
        // await still completes it.
        val waiter = CompletableDeferred<String>()
        synchronized(tokenWaiters) { tokenWaiters += waiter }
        val message = messageFactory(TOKEN_MESSAGE_CAPACITY)
        message.putAsyncHeader(TOKEN_REQUEST_CODE)
        server.sendAsync(message)
        val token = withTimeoutOrNull(TOKEN_TIMEOUT_MS) { waiter.await() }
        if (token == null) {
            // Removing the waiter keeps a later reply from completing a waiter nobody awaits, and
            // keeps the list from growing.
            synchronized(tokenWaiters) { tokenWaiters -= waiter }
            common.log("RestAPIClient: no access token from the server in $TOKEN_TIMEOUT_MS ms")
            return Err(RestAPIError.Timeout)
        }
        return Ok(token)
    }

    companion object {
        /**
         * The same codes must be used by the server's binary protocol.
         */
        const val TOKEN_REQUEST_CODE = 470
        const val TOKEN_REPLY_CODE = 471
        const val PORT_KEY = "RestAPIClient.Port"
        const val USE_TLS_KEY = "RestAPIClient.UseTLS"
        private const val TOKEN_MESSAGE_CAPACITY = 64
        private const val TOKEN_TIMEOUT_MS = 10_000L
        private const val CONNECT_TIMEOUT_MS = 10_000L
        private const val REQUEST_TIMEOUT_MS = 30_000L
    }
}
