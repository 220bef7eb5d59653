package com.obnerex.community.livedata

/**
 * A value that is handled once: observers that only act on new events read it through
 * getContentIfNotHandled.
 */
open class Event<out T>(private val content: T) {

    var hasBeenHandled = false
        private set

    /**
     * The first call returns the content, and every later call returns null.
     */
    fun getContentIfNotHandled(): T? = if (hasBeenHandled) {
        null
    } else {
        hasBeenHandled = true
        content
    }

    fun peekContent(): T = content
}
