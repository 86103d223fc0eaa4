/*
 * Declares account and session operations. These cover token and login state as observable flows,
 * refresh-token listeners, account creation, update and deletion, passwords, push registration and
 * one-time tokens. fetchToken and isLoggedIn return MutableStateFlow, so callers can both collect
 * and write that state. Payload-free callbacks here use () -> Unit, unlike the (Unit) -> Unit
 * style in the other service interfaces.
 */
package ai.fennorel.guardian.sdk.domain.interfaces

import ai.fennorel.guardian.sdk.data.RefreshTokenListener
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.User
import ai.fennorel.guardian.sdk.data.entity.request.CreateUserRequest
import ai.fennorel.guardian.sdk.data.entity.request.NotificationRegistrationRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateUserRequest
import ai.fennorel.guardian.sdk.data.entity.response.OneTimeTokenResponse

import kotlinx.coroutines.flow.MutableStateFlow

interface UserServices {

    /**
     * The flow's value is an empty string when there is no token.
     */
    fun fetchToken(): MutableStateFlow<String>

    /**
     * The nullable Boolean gives the flow a third value besides true and false, so collectors must
     * handle null.
     */
    fun isLoggedIn(): MutableStateFlow<Boolean?>

    fun addRefreshTokenListener(refreshTokenListener: RefreshTokenListener)

    fun getUser(
        onSuccess: (User) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun signup(
        request: CreateUserRequest,
        onSuccess: (User) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun login(
        email: String,
        password: String,
        onSuccess: (User) -> Unit,
        onError: (ApiError) -> Unit
    )

    /**
     * This login overload takes only a token and has no callbacks. Its signature therefore reports
     * neither success nor failure.
     */
    fun login(token: String)

    /**
     * A default declared on an interface method applies to calls made through this type. Kotlin
     * forbids overriding implementations from restating it.
     */
    fun logout(pushToken: String = "")

    /**
     * onError comes before onSuccess here, so a trailing lambda binds to onSuccess. The error
     * handler must be passed first or by name.
     */
    fun resetPassword(
        email: String,
        onError: (ApiError) -> Unit,
        onSuccess: () -> Unit
    )

    fun updateUser(
        request: UpdateUserRequest,
        onSuccess: (User) -> Unit,
        onError: (ApiError) -> Unit
    )

    fun sendVerificationEmail(
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    fun deleteAccount(onSuccess: () -> Unit, onError: (ApiError) -> Unit)

    fun updatePassword(
        email: String,
        oldPassword: String,
        newPassword: String,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    fun registerForPushNotifications(
        request: NotificationRegistrationRequest,
        onSuccess: () -> Unit,
        onError: (ApiError) -> Unit
    )

    fun getOneTimeToken(
        onSuccess: (OneTimeTokenResponse) -> Unit,
        onError: (ApiError) -> Unit
    )
}
