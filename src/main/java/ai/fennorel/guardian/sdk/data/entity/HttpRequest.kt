package ai.fennorel.guardian.sdk.data.entity

import ai.fennorel.guardian.sdk.data.enums.HttpMethod
import ai.fennorel.guardian.sdk.data.enums.Operand
import ai.fennorel.guardian.sdk.data.enums.OrderBy

/**
 * paths fill the endpoint's {placeholders}; queries go after "?", or into the OData filter when
 * supportsOData is set, with select, orderBy, top, skip and expand.
 */
data class HttpRequest(
    val method: HttpMethod,
    val endpoint: String,
    val name: String,
    val body: Any? = null,
    val paths: List<Pair<String, String>> = emptyList(),
    val queries: List<Triple<String, Operand, Any>> = emptyList(),
    val supportsOData: Boolean = false,
    val select: List<String>? = null,
    val orderBy: List<OrderBy>? = null,
    val top: Int? = null,
    val skip: Int? = null,
    val expand: List<String>? = null,
)
