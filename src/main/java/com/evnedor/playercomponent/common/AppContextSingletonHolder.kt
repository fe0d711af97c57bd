/*
 * Builds the single instance from the application context, never from the shorter-lived context
 * the caller passes.
 */
package com.evnedor.playercomponent.common

import android.content.Context

open class AppContextSingletonHolder<out T : Any>(creator: (Context) -> T) : SingletonHolder<T, Context>(creator) {
    override fun getInstance(arg: Context): T {
        return super.getInstance(arg.applicationContext)
    }
}
