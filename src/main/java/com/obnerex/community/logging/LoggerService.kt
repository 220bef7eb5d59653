/*
 * Gives access to the app's Logger through one property.
 */
package com.obnerex.community.logging

import com.obnerex.community.data.Logger

interface LoggerService {
    val logger: Logger
}
