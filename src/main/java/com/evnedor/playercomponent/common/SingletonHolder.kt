package com.evnedor.playercomponent.common

/**
 * A singleton holder utility class.
 *
 * Thread-safe lazy singleton that additionally accepts a parameter,
 * allowing object construction to take the parameter into account.
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    private var creator: ((A) -> T)? = creator

    open fun getInstance(arg: A): T {
        // Double-checked locking: the volatile read skips the lock once created, the second check
        // stops two threads both creating.
        return instance ?: synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // Released after first creation so the lambda and anything it captured can be
                // collected; later arguments are ignored.
                creator = null
            }
        }
    }
}
