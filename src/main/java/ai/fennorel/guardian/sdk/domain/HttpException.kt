/*
 * Carries an HttpResponse as an unchecked exception, so DataState.error can read its status code
 * and body.
 */
package ai.fennorel.guardian.sdk.domain

import ai.fennorel.guardian.sdk.data.entity.HttpResponse

class HttpException(private val response: HttpResponse): RuntimeException() {

    fun code(): Int = response.code
    fun body(): String = response.body

}
