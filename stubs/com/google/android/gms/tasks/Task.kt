/*
 * Stand-in for Play services tasks (com.google.android.gms.tasks, play-services-tasks), as the
 * Firebase Auth stand-in uses it: a task that is already complete, with a result or an exception,
 * and that hands itself to each listener as the listener is added.
 */
package com.google.android.gms.tasks

class Task<TResult> private constructor(
    private val value: TResult?,
    val exception: Exception?,
) {
    val isSuccessful: Boolean
        get() = exception == null

    /**
     * The task's result; a failed task has none and throws, with its exception as the cause.
     */
    @Suppress("UNCHECKED_CAST")
    val result: TResult
        get() = if (exception == null) value as TResult else throw IllegalStateException(exception)

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>): Task<TResult> {
        listener.onComplete(this)
        return this
    }

    companion object {
        internal fun <TResult> forResult(result: TResult?): Task<TResult> = Task(result, null)

        internal fun <TResult> forException(exception: Exception): Task<TResult> = Task(null, exception)
    }
}
