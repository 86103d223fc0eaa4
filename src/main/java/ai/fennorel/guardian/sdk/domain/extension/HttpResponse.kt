package ai.fennorel.guardian.sdk.domain.extension

import ai.fennorel.guardian.sdk.data.entity.HttpResponse
import ai.fennorel.guardian.sdk.data.enums.success
import ai.fennorel.guardian.sdk.domain.DataState
import ai.fennorel.guardian.sdk.domain.HttpException
import ai.fennorel.guardian.sdk.domain.di.core.InjectorImpl
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

@PublishedApi
internal val JSON_BODY = Regex("^\\s*(\\{.*\\}|\\[.*\\])\\s*$", RegexOption.DOT_MATCHES_ALL)

/**
 * Throws HttpException for a status outside success. A JSON body is parsed into T with the SDK's
 * Gson; Unit, an empty body or any other body gives Unit, which fails the cast for any other T.
 */
inline fun <reified T> HttpResponse.parse(): T {
    if (code !in success) throw HttpException(this)
    if (T::class == Unit::class || !JSON_BODY.matches(body)) return Unit as T
    val gson: Gson = InjectorImpl.get(Gson::class.java.name)
    return gson.fromJson(body, object : TypeToken<T>() {}.type)
}

inline fun <reified T> HttpResponse.parse(block: (T) -> Unit) {
    block(parse<T>())
}

fun <T> Throwable.handleException(): DataState<T> = DataState.error(this)
