/*
 * Request body with a single required, non-null boolean light flag.
 */
package ai.fennorel.guardian.sdk.data.entity.request

data class UpdateDeviceLightSettingRequest(
		var light: Boolean
)
