package ai.fennorel.guardian.sdk.data.entity

data class RespondingParties(
    val name: String? = null,
    val code: String? = null,
    val value: String? = null
)
