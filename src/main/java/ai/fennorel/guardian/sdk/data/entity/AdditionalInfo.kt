/*
 * Optional account identifiers serialized by Gson. They can be set directly or through the fluent
 * Builder, whose setters return the same Builder for chaining; any field left unset stays null.
 */
package ai.fennorel.guardian.sdk.data.entity

import com.google.gson.annotations.SerializedName

data class AdditionalInfo(
    @SerializedName("account_guid")
    val accountGuid: String? = null,
    @SerializedName("accounts_receivable_id")
    val accountsReceivableId: String? = null
) {
    class Builder {
        private var accountGuid: String? = null
        private var accountsReceivableId: String? = null

        fun setAccountGuid(accountGuid: String?): Builder {
            this.accountGuid = accountGuid
            return this
        }

        fun setAccountsReceivableId(accountsReceivableId: String?): Builder {
            this.accountsReceivableId = accountsReceivableId
            return this
        }

        /**
         * Can be called more than once; setter calls made afterwards don't change objects that
         * were already built.
         */
        fun build(): AdditionalInfo {
            return AdditionalInfo(accountGuid, accountsReceivableId)
        }
    }
}
