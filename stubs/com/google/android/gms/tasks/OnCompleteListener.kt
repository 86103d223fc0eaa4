/*
 * Stand-in for Play services tasks (com.google.android.gms.tasks, play-services-tasks): the
 * listener a Task calls once it is complete.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
