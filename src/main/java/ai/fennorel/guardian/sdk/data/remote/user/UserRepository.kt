/*
 * Wraps each remote user-account call in a cold Flow that builds an HttpRequest, sends it through
 * the injected HttpClient and emits a DataState. A success holds the parsed body, and an error is
 * emitted when anything in the flow body throws. Nothing is sent until a collector starts the
 * flow, and each new collection sends a fresh request. The create, get, update and delete calls
 * share the USERS endpoint and differ only by HTTP method and body. The class keeps no state
 * between calls apart from the injected client.
 */
package ai.fennorel.guardian.sdk.data.remote.user

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.User
import ai.fennorel.guardian.sdk.data.entity.request.CreateUserRequest
import ai.fennorel.guardian.sdk.data.entity.request.LogoutRequest
import ai.fennorel.guardian.sdk.data.entity.request.NotificationRegistrationRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateUserRequest
import ai.fennorel.guardian.sdk.data.entity.response.OneTimeTokenResponse
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.domain.di.core.inject
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.extension.parse
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import ai.fennorel.guardian.sdk.domain.network.HttpClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

/**
 * Every public method follows the same three steps: build the request, execute it, then parse the
 * response into a DataState inside a catch wrapper.
 */
class UserRepository {

    /**
     * Obtained through the inject() delegate rather than a constructor parameter, so the
     * repository can be created with no arguments.
     */
    private val httpClient: HttpClient by inject()

    /**
     * Sends the request object as the body of a POST to USERS. On success it emits the User that
     * the response decodes to.
     */
    fun createUser(
        createUserRequest: CreateUserRequest
    ): Flow<DataState<User>> = flow {
        val request = HttpRequest(
            method = HttpMethod.POST,
            endpoint = Endpoints.Atlas.USERS.endpoint,
            name = Endpoints.Atlas.USERS.name,
            body = createUserRequest
        )
        // This suspends in the collector's coroutine. If it throws, the emit below is skipped and
        // control moves to the catch block.
        val response = httpClient.suspendExecuteRequest(request)
        // parse checks the status code and hands the decoded body to the block
        response.parse<User> { emit(DataState.success(it)) }
    }.catch { cause ->
        cause.printStackTrace()
        // The catch operator only sees exceptions raised upstream, here the request or parse. An
        // exception thrown by the collector while handling the emitted value passes through and is
        // not turned into an error state.
        when {
            // For HttpException the message comes from the response body rather than from the
            // exception.
            cause is HttpException -> {
                emit(
                    DataState.error(
                        cause
                    )
                )
            }
            else -> {
                // Any other failure gets DataState.error's own code and message.
                emit(
                    DataState.error(
                        cause
                    )
                )
            }
        }
    }

    /**
     * Uses the same USERS endpoint as createUser, but as a GET with no body, so the server
     * response alone decides which User is returned.
     */
    fun getUser(): Flow<DataState<User>> = flow {
        val request = HttpRequest(
            method = HttpMethod.GET,
            endpoint = Endpoints.Atlas.USERS.endpoint,
            name = Endpoints.Atlas.USERS.name
        )
        // An HTTP failure reaches the collector as DataState.error from the catch below, not as a
        // thrown exception.
        val response = httpClient.suspendExecuteRequest(request)
        response.parse<User> { emit(DataState.success(it)) }
    }.catch { cause ->
        cause.printStackTrace()
        when {
            cause is HttpException -> {
                emit(
                    DataState.error(
                        cause
                    )
                )
            }
            else -> {
                emit(
                    DataState.error(
                        cause
                    )
                )
            }
        }
    }

    /**
     * A PATCH on USERS with the update body. The emitted User is whatever the response decodes to
     * after the change.
     */
    fun updateUser(updateUserRequest: UpdateUserRequest): Flow<DataState<User>> = flow {
        val request = HttpRequest(
            method = HttpMethod.PATCH,
            endpoint = Endpoints.Atlas.USERS.endpoint,
            name = Endpoints.Atlas.USERS.name,
            body = updateUserRequest
        )
        val response = httpClient.suspendExecuteRequest(request)
        response.parse<User> { emit(DataState.success(it)) }
    }.catch { cause ->
        cause.printStackTrace()
        when {
            cause is HttpException -> {
                emit(
                    DataState.error(
                        cause
                    )
                )
            }
            else -> {
                emit(
                    DataState.error(
                        cause
                    )
                )
            }
        }
    }

    /**
     * A DELETE on USERS. The body is parsed as Unit, so the success state carries no data and only
     * signals that parse accepted the response.
     */
    fun deleteAccount(): Flow<DataState<Unit>> =
        flow {
            val request = HttpRequest(
                method = HttpMethod.DELETE,
                endpoint = Endpoints.Atlas.USERS.endpoint,
                name = Endpoints.Atlas.USERS.name
            )
            val response = httpClient.suspendExecuteRequest(request)
            // Success is emitted only from inside the parse block. The collector sees a value only
            // when parse invokes that block.
            response.parse<Unit> {
                emit(
                    DataState.success(it)
                )
            }
        }.catch { error ->
            when (error) {
                is HttpException -> {
                    // Both branches currently do the same thing.
                    emit(DataState.error(error))
                }
                else -> {
                    // Unlike createUser, getUser, updateUser and logout, this handler emits the
                    // error without printing the stack trace first.
                    emit(DataState.error(error))
                }
            }
        }

    /**
     * Sends the registration body as a PATCH to PUSH_NOTIFICATION. The local is named httpRequest
     * because the parameter already takes the name request.
     */
    fun registerForPushNotifications(
        request: NotificationRegistrationRequest
    ): Flow<DataState<Unit>> =
        flow {
            val httpRequest = HttpRequest(
                method = HttpMethod.PATCH,
                endpoint = Endpoints.Atlas.PUSH_NOTIFICATION.endpoint,
                name = Endpoints.Atlas.PUSH_NOTIFICATION.name,
                body = request
            )
            // The result is parsed as Unit, so a caller learns only whether the registration call
            // succeeded.
            val response = httpClient.suspendExecuteRequest(httpRequest)
            response.parse<Unit> {
                emit(
                    DataState.success(it)
                )
            }
        }.catch { error ->
            when (error) {
                is HttpException -> {
                    emit(DataState.error(error))
                }
                else -> {
                    emit(DataState.error(error))
                }
            }
        }

    /**
     * A GET to USER_ONE_TIME_TOKEN with no body. On success it emits the decoded
     * OneTimeTokenResponse.
     */
    fun getOneTimeToken(): Flow<DataState<OneTimeTokenResponse>> =
        flow {
            val request = HttpRequest(
                method = HttpMethod.GET,
                endpoint = Endpoints.Atlas.USER_ONE_TIME_TOKEN.endpoint,
                name = Endpoints.Atlas.USER_ONE_TIME_TOKEN.name
            )
            val response = httpClient.suspendExecuteRequest(
                request = request
            )
            response.parse<OneTimeTokenResponse> {
                emit(
                    DataState.success(it)
                )
            }
        }.catch { cause ->
            when (cause) {
                is HttpException -> {
                    // The error is emitted without a printed stack trace, the same as in
                    // deleteAccount and registerForPushNotifications.
                    emit(DataState.error(cause))
                }
                else -> {
                    emit(DataState.error(cause))
                }
            }
        }

    /**
     * Posts the logout body to USER_LOGOUT and reports only success or failure, since the response
     * is parsed as Unit.
     */
    fun logout(logoutRequest: LogoutRequest): Flow<DataState<Unit>> =
        flow {
            val request = HttpRequest(
                method = HttpMethod.POST,
                endpoint = Endpoints.Atlas.USER_LOGOUT.endpoint,
                name = Endpoints.Atlas.USER_LOGOUT.name,
                body = logoutRequest
            )
            val response = httpClient.suspendExecuteRequest(
                request = request
            )
            response.parse<Unit> {
                emit(
                    DataState.success(it)
                )
            }
        }.catch { cause ->
            when {
                // Like the other user calls, this handler prints the stack trace before building
                // the error state.
                cause is HttpException -> {
                    emit(
                        DataState.error(
                            cause
                        )
                    )
                }
                else -> {
                    emit(
                        DataState.error(
                            cause
                        )
                    )
                }
            }
        }
}
