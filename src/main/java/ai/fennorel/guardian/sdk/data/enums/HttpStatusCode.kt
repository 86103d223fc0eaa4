package ai.fennorel.guardian.sdk.data.enums

/**
 * This is an inclusive range from OK's code to IM_USED's code; test a status with in.
 */
val success = HttpStatusCode.OK.code .. HttpStatusCode.IM_USED.code
