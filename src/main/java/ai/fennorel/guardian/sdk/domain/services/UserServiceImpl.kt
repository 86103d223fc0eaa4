/*
 * Manages the SDK user's session and account in one of two modes: Firebase email and password
 * sign-in, or a token handed in directly as a third-party login. Session state lives in three
 * state flows, for the logged-in flag, the bearer token and the mode, which are seeded from
 * SdkDataSource at construction and reset together on logout. Firebase sign-up and login both go
 * through setIdToken, which force-refreshes the ID token, stores it and publishes the verified
 * state. Only then does it call the backend repository: createUser after sign-up, getUser after
 * login. Each repository call takes just the first emission of its flow and reports through
 * callbacks on an IO thread.
 */
package ai.fennorel.guardian.sdk.domain.services

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.data.RefreshTokenListener
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.User
import ai.fennorel.guardian.sdk.data.entity.request.CreateUserRequest
import ai.fennorel.guardian.sdk.data.entity.request.LogoutRequest
import ai.fennorel.guardian.sdk.data.entity.request.NotificationRegistrationRequest
import ai.fennorel.guardian.sdk.data.entity.request.UpdateUserRequest
import ai.fennorel.guardian.sdk.data.entity.response.OneTimeTokenResponse
import ai.fennorel.guardian.sdk.data.local.SdkDataSource
import ai.fennorel.guardian.sdk.data.remote.user.UserRepository
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import ai.fennorel.guardian.sdk.domain.interfaces.UserServices

import android.content.Context

import com.google.firebase.Firebase
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthEmailException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Registered with Firebase as an auth state listener only while an email-mode session is logged
 * in, so onAuthStateChanged can keep the logged-in flag current.
 */
internal class UserServiceImpl : FirebaseAuth.AuthStateListener,
    UserServices {

    /**
     * Each dependency is resolved lazily from InjectorImpl, keyed by its class name.
     */
    internal val userRepository: UserRepository by lazy {
        InjectorImpl.get(UserRepository::class.java.name)
    }

    private val context: Context by lazy {
        InjectorImpl.get(Context::class.java.name)
    }

    private val dataSource: SdkDataSource by lazy {
        InjectorImpl.get(SdkDataSource::class.java.name)
    }

    /**
     * Reading the stored mode here resolves dataSource during construction, so the injector must
     * already hold an SdkDataSource when this class is created.
     */
    private val _isThirdPartyLogin: MutableStateFlow<Boolean> =
        MutableStateFlow(dataSource.getIsThirdPartyLogin())
    internal val isThirdPartyLogin: StateFlow<Boolean> = _isThirdPartyLogin.asStateFlow()

    internal var refreshTokenListener: RefreshTokenListener? = null

    /**
     * An empty string means there is no token, both at start-up and after logout.
     */
    internal var token: MutableStateFlow<String> = MutableStateFlow(dataSource.getToken() ?: "")
    /**
     * Null only until init computes the real value; after that it is true or false.
     */
    internal var isLoggedIn = MutableStateFlow<Boolean?>(null)

    /**
     * SupervisorJob keeps one failed launch from cancelling the other calls that share this scope.
     */
    private val scope by lazy { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

    init {
        // In third-party mode any stored token counts as logged in. In email mode the Firebase
        // user must exist and have a verified email; no current user gives false.
        val loggedIn = if (isThirdPartyLogin.value) {
            token.value.isNotEmpty()
        } else {
            Firebase.auth.currentUser?.let {
                it.isEmailVerified
            } ?: false
        }
        isLoggedIn.tryEmit(loggedIn)

        // StateFlow drops repeated equal values, so emitting true again neither reschedules the
        // refresher nor re-adds the listener. The collecting scope is not stored, so nothing in
        // this class cancels it.
        isLoggedIn.onEach {
            if (isThirdPartyLogin.value.not()) {
                if (it == true) {
                    FennoRel.scheduleTokenRefresher(context)
                    Firebase.auth.addAuthStateListener(this@UserServiceImpl)
                } else
                    Firebase.auth.removeAuthStateListener(this@UserServiceImpl)
            }
        }.launchIn(CoroutineScope(Dispatchers.IO))

        dataSource.getToken()?.let {
            token.tryEmit(it)
        }
    }

    /**
     * Maps Firebase failures to ApiError. For example, a collision keeps Firebase's error code but
     * uses a fixed message. Any other or null exception becomes code "0" with its message, or an
     * empty message.
     */
    private fun handleFirebaseException(exception: Exception?, onError: (ApiError) -> Unit) {
        if (exception is FirebaseAuthEmailException) {
            onError(ApiError(exception.errorCode, exception.message ?: ""))
        } else if (exception is FirebaseAuthUserCollisionException) {
            onError(ApiError(exception.errorCode, "The email address is already in use by another account."))
        } else if (exception is FirebaseAuthInvalidCredentialsException) {
            onError(ApiError(exception.errorCode, "Email or password is incorrect. Please try again"))
        } else {
            onError(ApiError("0", exception?.message ?: ""))
        }
    }

    /**
     * If the flow ends without emitting, neither callback fires, and callbacks run on the IO
     * dispatcher.
     */
    private fun createUser(
        createUserRequest: CreateUserRequest,
        onSuccess: (User) -> Unit,
        onError: (ApiError) -> Unit,
        scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ) {
        scope.launch (Dispatchers.IO){
            val result = userRepository.createUser(
                createUserRequest
            ).firstOrNull()
            // Data is checked before error, so a result carrying both fires onSuccess and then
            // onError.
            result?.data?.let {
                onSuccess(it)
            }
            result?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * Used after any Firebase sign-in so the stored token and the login state match the current
     * Firebase user. With no user it reports logout and fails at once, before any task starts.
     */
    internal fun setIdToken(
    onSuccess: () -> Unit,
    onError: (ApiError) -> Unit,
    scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    ) {
        Firebase.auth.currentUser ?: run {
            this.isLoggedIn.tryEmit(false)
            onError(ApiError("0", "User has been logged out"))
            return
        }
        // Passing true forces a fresh token from Firebase rather than a cached one.
        Firebase.auth.currentUser?.getIdToken(true)
            ?.addOnCompleteListener { idTokenTask ->

                if (idTokenTask.isSuccessful) {
                    // If the task succeeds but carries no token, neither callback fires.
                    idTokenTask.result.token?.let { idToken ->
                        dataSource.saveToken(idToken)
                        // The token is saved even for an unverified user, but the session still
                        // counts as logged out. After sign-up this emits false until the email is
                        // verified.
                        if (Firebase.auth.currentUser?.isEmailVerified == true) {
                            this.isLoggedIn.tryEmit(true)
                        } else {
                            this.isLoggedIn.tryEmit(false)
                        }
                        this.token.tryEmit(idToken)
                        // Running onSuccess on the given scope moves the next backend call off the
                        // Firebase callback thread.
                        scope.launch(Dispatchers.IO) {
                            onSuccess()
                        }

                    }
                } else {
                    handleFirebaseException(idTokenTask.exception, onError)
                }
            }
    }

    override fun addRefreshTokenListener(refreshTokenListener: RefreshTokenListener) {
        this.refreshTokenListener = refreshTokenListener
    }

    /**
     * Same first-emission pattern as createUser; a flow that completes empty fires neither
     * callback.
     */
    override fun getUser(
        onSuccess: (user: User) -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val result = userRepository.getUser().firstOrNull()
            result?.data?.let {
                onSuccess(it)
            }
            result?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * Both accessors return the mutable flows themselves, not read-only views.
     */
    override fun isLoggedIn() = isLoggedIn
    override fun fetchToken() = token


    override fun signup(
        request: CreateUserRequest,
        onSuccess: (user: User) -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        // Steps run in order: create the Firebase account, then send the verification email
        // without waiting for it. Next, store a fresh ID token. Only then create the backend user
        // from the same request. Each step's failure goes to onError and stops the chain.
        Firebase.auth.createUserWithEmailAndPassword(request.email, request.password)
            .addOnCompleteListener { createUserTask ->

                if (createUserTask.isSuccessful) {
                    Firebase.auth.currentUser?.sendEmailVerification()
                    setIdToken(
                        onSuccess = {
                            createUser(
                                request,
                                onSuccess = { user ->
                                    onSuccess(user)
                                },
                                onError = onError,
                                scope = scope
                            )
                        },
                        onError = onError,
                        scope = scope
                    )
                } else {
                    handleFirebaseException(createUserTask.exception, onError)
                }
            }
    }

    override fun login(
        email: String,
        password: String,
        onSuccess: (user: User) -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        // An unverified user gets a new verification email and error "10000", and no token is
        // stored. A verified user gets a fresh token, then the backend profile.
        Firebase.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener {
            if (it.isSuccessful) {
                if (it.result.user?.isEmailVerified == true) {
                    setIdToken(
                        onSuccess = {
                            getUser(
                                onSuccess = { user ->
                                    onSuccess(user)
                                },
                                onError = onError
                            )

                        },
                        onError = onError,
                        scope = scope
                    )
                } else {
                    Firebase.auth.currentUser?.sendEmailVerification()
                    onError(ApiError("10000", "Please verify your email"))
                }
            } else {
                handleFirebaseException(it.exception, onError)
            }
        }
    }

    /**
     * The token and mode flag are persisted, so init restores third-party mode after a restart.
     * As in init, a non-empty token counts as logged in.
     */
    override fun login(token: String) {
        dataSource.saveToken(token)
        dataSource.saveIsThirdPartyLogin(true)
        _isThirdPartyLogin.tryEmit(true)
        this.token.tryEmit(token)
        isLoggedIn.tryEmit(token.isNotEmpty())
    }

    override fun logout(pushToken: String) {
        // Read before the local clear below empties them.
        val hasSession = token.value.isNotEmpty() && isLoggedIn.value == true
        try {
            // The backend logout runs only when a push token is given and a session existed. The
            // launch does not wait, so the local state below is cleared right away.
            scope.launch(Dispatchers.IO) {
                if (pushToken.isNotEmpty() && hasSession) {
                    userRepository.logout(
                        logoutRequest = LogoutRequest(token = pushToken)
                    ).launchIn(this)
                }
            }
            // Firebase sign-out applies only in email mode. Third-party sessions have no Firebase
            // user.
            if (isThirdPartyLogin.value.not()) {
                Firebase.auth.signOut()
            }
        } catch (exception: Exception) {
            // Ignored; the local session is cleared below either way
        }
        // The stored data and all three flows go back to their empty values, so init starts logged
        // out after a restart.
        dataSource.clear()
        this.token.tryEmit("")
        isLoggedIn.tryEmit(false)
        _isThirdPartyLogin.tryEmit(false)
        refreshTokenListener = null
    }

    /**
     * Note the parameter order: onError comes before onSuccess.
     */
    override fun resetPassword(
        email: String,
        onError: (error: ApiError) -> Unit,
        onSuccess: () -> Unit
    ) {
        Firebase.auth.sendPasswordResetEmail(
            email
        ).addOnCompleteListener {
            if (it.isSuccessful) {
                onSuccess()
            } else {
                handleFirebaseException(it.exception, onError)
            }
        }
    }

    override fun updateUser(
        request: UpdateUserRequest,
        onSuccess: (user: User) -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val result = userRepository.updateUser(request).firstOrNull()
            result?.data?.let {
                onSuccess(it)
            }
            result?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * With no signed-in Firebase user this fails at once with code "0" and sends no email.
     */
    override fun sendVerificationEmail(onSuccess: () -> Unit, onError: (error: ApiError) -> Unit) {
        Firebase.auth.currentUser ?: run {
            onError(ApiError("0", "Unexpected error"))
            return
        }
         Firebase.auth.currentUser?.sendEmailVerification()
            ?.addOnCompleteListener { resendEmailTask ->
                if (resendEmailTask.isSuccessful) {
                    onSuccess()
                } else {
                    handleFirebaseException(resendEmailTask.exception, onError)
                }
            }
    }

    /**
     * Any non-null data counts as success, and its content is not passed on.
     */
    override fun deleteAccount(onSuccess: () -> Unit, onError: (error: ApiError) -> Unit) {
        scope.launch(Dispatchers.IO) {
            val result = userRepository.deleteAccount().firstOrNull()
            result?.data?.let {
                onSuccess()
            }
            result?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * Firebase needs a recent sign-in to change a password, so the old credentials are used to
     * reauthenticate first. With no current user the chain never starts and no callback fires.
     */
    override fun updatePassword(
        email: String,
        oldPassword: String,
        newPassword: String,
        onSuccess: () -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        Firebase.auth.currentUser?.reauthenticate(
            EmailAuthProvider.getCredential(email, oldPassword)
        )?.addOnCompleteListener { reauthenticateTask ->
            if (reauthenticateTask.isSuccessful) {
                Firebase.auth.currentUser?.updatePassword(newPassword)?.addOnCompleteListener {
                    if (it.isSuccessful) {
                        onSuccess()
                    } else {
                        handleFirebaseException(it.exception, onError)
                    }
                }
            } else {
                handleFirebaseException(reauthenticateTask.exception, onError)
            }
        }
    }

    /**
     * onSuccess fires whenever the result carries data; that data is ignored.
     */
    override fun registerForPushNotifications(
        request: NotificationRegistrationRequest,
        onSuccess: () -> Unit,
        onError: (error: ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val result = userRepository.registerForPushNotifications(request).firstOrNull()
            result?.data?.let {
                onSuccess()
            }
            result?.error?.let {
                onError(it)
            }
        }
    }

    /**
     * The response is handed to onSuccess unchanged; a flow that completes empty fires neither
     * callback.
     */
    override fun getOneTimeToken(
        onSuccess: (OneTimeTokenResponse) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        scope.launch(Dispatchers.IO) {
            val result = userRepository.getOneTimeToken().firstOrNull()
            result?.data?.let {
                onSuccess(it)
            }
            result?.error?.let {
                onError(it)
            }
        }
    }


    /**
     * Reads the global Firebase instance rather than the auth argument. A sign-out emits false,
     * and the collector in init then removes this listener.
     */
    override fun onAuthStateChanged(auth: FirebaseAuth) {
        isLoggedIn.tryEmit(Firebase.auth.currentUser?.isEmailVerified == true)
    }
}
