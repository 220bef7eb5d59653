package com.obnerex.community.bridge

/**
 * The action name the page uses, when it differs from the action class name.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class JavaScriptName(val name: String)
