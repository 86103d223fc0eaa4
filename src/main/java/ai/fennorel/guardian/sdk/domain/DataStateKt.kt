package ai.fennorel.guardian.sdk.domain

/**
 * Messages that DataState.error places in ApiError.message.
 */
const val SOMETHING_WENT_WRONG = "Oops Something went wrong."
const val UNABLE_TO_PARSE_JSON = "Unable to handle response. Please contact our customer support team."
const val UNKNOWN_HOST = "Unable to connect to server at the moment. Please try again later."
const val UNAUTHENTICATED = "You have been logged out. Please login again."
const val NO_INTERNET = "Your internet connection appear to be offline."
