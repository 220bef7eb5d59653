package com.obnerex.community.json

import kotlinx.serialization.json.Json

/**
 * The JSON encoder for what the app hands to the page.
 */
val mapper: Json = Json {
    ignoreUnknownKeys = true
    // Fields left at their default are written too, so the page sees every key.
    encodeDefaults = true
}
