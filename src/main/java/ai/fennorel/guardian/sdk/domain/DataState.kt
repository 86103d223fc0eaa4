/*
 * Wraps a request outcome in one immutable value holding data, an ApiError, a loading flag and
 * paging counters, with companion factories for the success, loading and error states. The error
 * factory turns a Throwable into a user-facing ApiError, and anything it does not recognise
 * becomes a generic server error. For an HttpException the status code picks the message, and only
 * codes below the server-error range, other than 401, have their body parsed as an ApiError.
 */
package ai.fennorel.guardian.sdk.domain

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.enums.HttpStatusCode
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.EOFException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONException

/**
 * Covariant in T, so a DataState of a subtype can be passed where one of its supertype is
 * expected. Paging defaults to page 1 of 1.
 */
data class DataState<out T>(
    val data: T? = null,
    val error: ApiError? = null,
    val isLoading: Boolean = false,
    val currentPage: Int = 1,
    val totalPages: Int = 1,
) {
    companion object {
        fun <T> success(data: T): DataState<T> {
            return DataState(data = data)
        }

        /**
         * Keeps any prior data alongside the loading flag, so callers can go on showing it.
         */
        fun <T> loading(data: T? = null): DataState<T> {
            return DataState(data = data, isLoading = true)
        }

        fun <T> error(throwable: Throwable): DataState<T> {
            val error = when (throwable) {
                is UnknownHostException, is SocketTimeoutException -> ApiError(
                    code = "12029",
                    message = UNKNOWN_HOST,
                )
                is JsonParseException, is JSONException -> ApiError(
                    code = "10001",
                    message = UNABLE_TO_PARSE_JSON,
                )
                is HttpException -> {
                    // Lazy, so the injector is asked for Gson only when a body is actually parsed,
                    // never for 401 or server-error codes.
                    val gson: Gson by lazy {
                        InjectorImpl.get(Gson::class.java.name)
                    }

                    try {
                        val exceptionCode = throwable.code()
                        // Order matters: 401 and 504 are tested before the >= 500 check, since 504
                        // would otherwise get the generic message. For example, 504 gives
                        // NO_INTERNET, 503 gives SOMETHING_WENT_WRONG and 404 gives the parsed
                        // body.
                        if(exceptionCode == HttpStatusCode.UNAUTHORIZED.code) {
                            // Side effect: every 401 mapped here logs the user out before the
                            // error state is returned.
                            FennoRel.userServices.logout()
                            ApiError(
                                code = "$exceptionCode",
                                message = UNAUTHENTICATED,
                            )
                        } else if(exceptionCode == HttpStatusCode.GATEWAY_TIMEOUT.code) {
                            ApiError(
                                code = "$exceptionCode",
                                message = NO_INTERNET,
                            )
                        } else if (exceptionCode >= HttpStatusCode.INTERNAL_SERVER_ERROR.code) {
                            ApiError(
                                code = "$exceptionCode",
                                message = SOMETHING_WENT_WRONG,
                            )
                        } else {
                            // Gson returns null for an empty body, which the elvis turns into a
                            // generic error with no status code.
                            gson.fromJson(
                                throwable.body(),
                                ApiError::class.java,
                            ) ?: ApiError(
                                code = "",
                                message = SOMETHING_WENT_WRONG,
                            )
                        }
                    } catch (e: EOFException) {
                        // Each catch maps a failure while reading the body. Truncated input gets
                        // the generic message and malformed JSON gets the parse message, both with
                        // code 10001.
                        ApiError(
                            code = "10001",
                            message = SOMETHING_WENT_WRONG,
                        )
                    } catch (e: JsonParseException) {
                        ApiError(
                            code = "10001",
                            message = UNABLE_TO_PARSE_JSON,
                        )
                    } catch (e: JSONException) {
                        ApiError(
                            code = "10001",
                            message = UNABLE_TO_PARSE_JSON,
                        )
                    } catch (e: ClassCastException) {
                        ApiError(
                            code = "10001",
                            message = SOMETHING_WENT_WRONG,
                        )
                    }
                }
                else -> ApiError(
                    code = HttpStatusCode.INTERNAL_SERVER_ERROR.code.toString(),
                    message = SOMETHING_WENT_WRONG
                )
            }

            // Only the error is set; data stays null and isLoading stays false.
            return DataState(error = error)
        }
    }
}

/**
 * User-facing messages shared by the error mappings above.
 */
const val SOMETHING_WENT_WRONG = "Oops Something went wrong."
const val UNABLE_TO_PARSE_JSON = "Unable to handle response. Please contact our customer support team."
const val UNKNOWN_HOST = "Unable to connect to server at the moment. Please try again later."
const val UNAUTHENTICATED = "You have been logged out. Please login again."
const val NO_INTERNET = "Your internet connection appear to be offline."
