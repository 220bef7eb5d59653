package com.obnerex.community.app

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A lazily created value that a test can replace; properties delegate to it, so readers always get
 * the current one.
 */
class Testable<T>(create: () -> T) : ReadOnlyProperty<Any?, T> {
    /**
     * Volatile, so a replacement made on one thread is seen by readers on other threads.
     */
    @Volatile
    private var holder: Lazy<T> = lazy(create)

    val value: T
        get() = holder.value

    fun replace(value: T) {
        // After a replace, create never runs, even if it had not run yet.
        holder = lazyOf(value)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value
}

fun <T> testable(create: () -> T): Testable<T> = Testable(create)
