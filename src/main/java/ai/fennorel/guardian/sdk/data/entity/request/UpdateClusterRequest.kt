/*
 * Request body holding a list of UpdateClusterAttribute entries.
 */
package ai.fennorel.guardian.sdk.data.entity.request

import ai.fennorel.guardian.sdk.data.entity.cluster.UpdateClusterAttribute

data class UpdateClusterRequest(
        val attributes: List<UpdateClusterAttribute>
)
