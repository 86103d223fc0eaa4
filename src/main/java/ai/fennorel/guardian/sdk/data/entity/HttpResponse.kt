package ai.fennorel.guardian.sdk.data.entity

data class HttpResponse(val code: Int, val body: String)
