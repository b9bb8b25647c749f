// Stand-in for the uni-app runtime's promise (io.dcloud.uts), which no registry serves: settles once,
// and toDeferred hands the outcome to a coroutine caller.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** An error as UTS code throws or rejects it; [data] carries a rejected value that is no error. */
open class UTSError(message: String, val data: Any? = null) : Exception(message)

/** A promise from an executor: a lambda, an anonymous function or one of the plug-in's request helper classes. */
open class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var rejected = false
    private var outcome: Any? = null
    private val listeners = mutableListOf<() -> Unit>()

    init {
        try {
            // A promise passed to resolve becomes the value, unlike JavaScript, which adopts its
            // outcome.
            executor.invoke({ settle(false, it) }, { settle(true, it) })
        } catch (e: Throwable) {
            settle(true, e)
        }
    }

    private fun settle(isRejected: Boolean, value: Any?) {
        val toRun = synchronized(this) {
            if (settled) return
            settled = true
            rejected = isRejected
            outcome = value
            listeners.toList().also { listeners.clear() }
        }
        // Listeners run at once on the settling thread, unlike JavaScript, which queues them as
        // microtasks.
        toRun.forEach { it() }
    }

    @Suppress("UNCHECKED_CAST")
    internal fun onSettled(onResolved: (T) -> Unit, onRejected: (Any?) -> Unit) {
        val listener = { if (rejected) onRejected(outcome) else onResolved(outcome as T) }
        synchronized(this) {
            if (!settled) {
                listeners.add(listener)
                return
            }
        }
        listener()
    }
}

/** The promise as a Deferred: its value, or its rejection as an exception carrying the rejected value. */
fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    onSettled({ deferred.complete(it) }, { deferred.completeExceptionally(it as? Throwable ?: UTSError(JSON.stringify(it), data = it)) })
    return deferred
}
