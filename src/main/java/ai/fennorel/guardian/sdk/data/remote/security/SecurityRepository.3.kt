package ai.fennorel.guardian.sdk.data.remote.security

import ai.fennorel.guardian.sdk.data.entity.HttpRequest
import ai.fennorel.guardian.sdk.data.entity.SecurityPhoneNumber
import ai.fennorel.guardian.sdk.data.entity.request.TestModeRequest
import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.network.Endpoints
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow

class SecurityRepository {

    /**
     * spaceId goes out as the space_id query parameter. Anything thrown upstream, parse failures
     * included, is emitted as DataState.error; exceptions raised inside the collector are not
     * caught.
     */
    fun sendOtp(spaceId: String, request: SecurityPhoneNumber): Flow<DataState<Unit>> = flow {
        val response = getHttpClient().suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                url = Endpoints.Atlas.SECURITY_SEND_OTP.endpoint,
                name = Endpoints.Atlas.SECURITY_SEND_OTP.name,
                body = request,
                queryParams = listOf("space_id" to spaceId)
            )
        )
        // A non-success status throws before the body is read; the catch below turns it into
        // DataState.error, so collectors never see the exception.
        if (response.code !in success) throw HttpException(response)
        val gson = Gson()
        val rawBody = response.body
        // Only bodies that look like a JSON object or array are parsed
        val data: Unit = if (rawBody.isEmpty()) {
            Unit
        } else if (rawBody.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))) {
            gson.fromJson<Unit>(rawBody, object : TypeToken<Unit>() {}.type) as Unit
        } else {
            Unit
        }
        emit(DataState.success(data))
    }.catch { emit(DataState.error(it)) }

    /**
     * Same status check and body handling as sendOtp, against SECURITY_TEST_MODE.
     */
    fun enableTestMode(spaceId: String, request: TestModeRequest): Flow<DataState<Unit>> = flow {
        val response = getHttpClient().suspendExecuteRequest(
            HttpRequest(
                method = HttpMethod.POST,
                url = Endpoints.Atlas.SECURITY_TEST_MODE.endpoint,
                name = Endpoints.Atlas.SECURITY_TEST_MODE.name,
                body = request,
                queryParams = listOf("space_id" to spaceId)
            )
        )
        if (response.code !in success) throw HttpException(response)
        val gson = Gson()
        val rawBody = response.body
        // Only bodies that look like a JSON object or array are parsed
        val data: Unit = if (rawBody.isEmpty()) {
            Unit
        } else if (rawBody.matches(Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$"))) {
            gson.fromJson<Unit>(rawBody, object : TypeToken<Unit>() {}.type) as Unit
        } else {
            Unit
        }
        emit(DataState.success(data))
    }.catch { emit(DataState.error(it)) }
}
