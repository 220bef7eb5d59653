/*
 * An IllegalArgumentException subtype, so handlers of that type catch it too.
 */
package com.obnerex.community.sites

class InvalidUrlException(message: String) : IllegalArgumentException(message)
