package ai.fennorel.guardian.sdk.data.entity.request

data class DeleteRespondingPartiesRequest(
    /**
     * The record to be deleted.
     */
    var code: String,

    /**
     * The value of the record to be deleted
     */
    var value: String
)
