package ai.fennorel.guardian.sdk.data.entity.request

internal data class TestModeRequest(
    var enable: Boolean
)
