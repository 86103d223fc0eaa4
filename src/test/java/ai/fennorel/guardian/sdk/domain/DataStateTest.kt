/*
 * Checks how DataState.error turns a Throwable into an ApiError. The cases are an unknown host, a
 * JSON parse failure, HTTP errors judged by status and body, and any other exception. A 401 also
 * clears the saved token. The class extends SdkTestBase because that last path needs FennoRel to
 * be started.
 */
package ai.fennorel.guardian.sdk.domain

import ai.fennorel.guardian.sdk.FennoRel
import ai.fennorel.guardian.sdk.SdkTestBase
import ai.fennorel.guardian.sdk.data.entity.ApiError
import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import com.google.gson.JsonParseException
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.UnknownHostException

class DataStateTest : SdkTestBase() {
    private fun errorOf(throwable: Throwable) = DataState.error<Unit>(throwable).error

    @Test
    fun mapsFailuresToApiErrors() {
        assertEquals(ApiError("12029", UNKNOWN_HOST), errorOf(UnknownHostException()))
        assertEquals(ApiError("10001", UNABLE_TO_PARSE_JSON), errorOf(JsonParseException("x")))
        // A 400 with a JSON body takes both its code and its message from that body.
        assertEquals(
            ApiError("40001", "Bad input"),
            errorOf(HttpException(HttpResponse(400, """{"code":"40001","message":"Bad input"}""")))
        )
        // With an empty body, 404 gets an empty code and the generic message, while 504 keeps its
        // status and gets NO_INTERNET. A non-JSON 502 body falls back to the status code.
        assertEquals(ApiError("", SOMETHING_WENT_WRONG), errorOf(HttpException(HttpResponse(404, ""))))
        assertEquals(ApiError("504", NO_INTERNET), errorOf(HttpException(HttpResponse(504, ""))))
        assertEquals(ApiError("502", SOMETHING_WENT_WRONG), errorOf(HttpException(HttpResponse(502, "<html>"))))
        // Any other throwable maps to code "500" and the generic message.
        assertEquals(ApiError("500", SOMETHING_WENT_WRONG), errorOf(IllegalStateException()))
    }

    @Test
    fun unauthorizedLogsTheUserOut() {
        // Logs in first, so a null token afterwards follows from the 401.
        FennoRel.userServices.login("third-party-token")
        assertEquals(ApiError("401", UNAUTHENTICATED), errorOf(HttpException(HttpResponse(401, ""))))
        assertEquals(null, FennoRel.dataSource.getToken())
    }
}
