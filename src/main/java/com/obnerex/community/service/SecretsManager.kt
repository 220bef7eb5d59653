package com.obnerex.community.service

/**
 * Holder for the app's secrets; this build keeps none.
 */
class SecretsManager
