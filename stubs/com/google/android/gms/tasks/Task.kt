// Stand-in for Google Play services tasks: a task that is complete when made, with its result.
package com.google.android.gms.tasks

class Task<T>(val result: T?) {
    fun addOnCompleteListener(listener: OnCompleteListener<T>) = apply { listener.onComplete(this) }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
