package ai.fennorel.guardian.sdk.data.remote.global

import ai.fennorel.guardian.sdk.data.entity.AmazonListing
import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.UploadLogDetail
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * This class is responsible for managing global operations of the sdk
 */
internal class GlobalRepository {
    /**
     * Resolved on first use, so an HttpClient must be registered with InjectorImpl before the
     * first request runs, not when this class is built.
     */
    private val httpClient: HttpClient by lazy {
        InjectorImpl.get(HttpClient::class.java.name)
    }

    /**
     * Get the [Flow] of [AmazonListing]
     *
     * @return the [Flow] which emits [DataState] of [AmazonListing]
     */
    fun getAmazonListing(): Flow<DataState<AmazonListing>> {
        return flow {
            val httpRequest = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.AMAZON_LISTING.endpoint,
                name = Endpoints.Atlas.AMAZON_LISTING.name
            )
            val httpResponse = httpClient.suspendExecuteRequest(httpRequest)
            // Looked up only after a response arrives, and again on each collection of the flow.
            val gson: Gson by lazy {
                InjectorImpl.get(Gson::class.java.name)
            }
            if (httpResponse.code in success) {
                if (httpResponse.body.isEmpty()) {
                    // an empty body is handed on as Unit; the cast fails and the error is caught below
                    emit(DataState.success(Unit as AmazonListing))
                } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(httpResponse.body)) {
                    val type = object : TypeToken<AmazonListing>() {}.type
                    emit(DataState.success(gson.fromJson<Any>(httpResponse.body, type) as AmazonListing))
                } else {
                    emit(DataState.success(Unit as AmazonListing))
                }
            } else {
                // Any code outside success becomes an HttpException, which the catch below turns
                // into an error state.
                throw HttpException(httpResponse)
            }
        }.catch {
            // This catches request failures, HTTP errors, parse errors and cast failures from
            // upstream, so collectors get DataState.error rather than an exception.
            emit(DataState.error(it))
        }
    }

    /**
     * Get the [Flow] of [UploadLogDetail]
     *
     * @param userId the [String] representing id of user
     * @param name the [String] representing name of file
     * @return the [Flow] which emits [DataState] of [UploadLogDetail]
     */
    fun getUploadDetails(userId: String, name: String): Flow<DataState<UploadLogDetail>> {
        return flow {
            // Matches the file name against "$userId/$name", so userId "u1" and name "log.txt"
            // query for "u1/log.txt".
            val httpRequest = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.GET_LOG_UPDATE_URL.endpoint,
                name = Endpoints.Atlas.GET_LOG_UPDATE_URL.name,
                queries = listOf(
                    Triple(
                        "file-name",
                        Operand.EQ,
                        "$userId/$name"
                    )
                )
            )
            val httpResponse = httpClient.suspendExecuteRequest(httpRequest)
            val gson: Gson by lazy {
                InjectorImpl.get(Gson::class.java.name)
            }
            if (httpResponse.code in success) {
                if (httpResponse.body.isEmpty()) {
                    // an empty body is handed on as Unit; the cast fails and the error is caught below
                    emit(DataState.success(Unit as UploadLogDetail))
                } else if (Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL).matches(httpResponse.body)) {
                    val type = object : TypeToken<UploadLogDetail>() {}.type
                    emit(DataState.success(gson.fromJson<Any>(httpResponse.body, type) as UploadLogDetail))
                } else {
                    emit(DataState.success(Unit as UploadLogDetail))
                }
            } else {
                throw HttpException(httpResponse)
            }
        }.catch {
            emit(DataState.error(it))
        }
    }
}
