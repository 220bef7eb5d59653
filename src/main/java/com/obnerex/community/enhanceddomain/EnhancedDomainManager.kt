package com.obnerex.community.enhanceddomain

/**
 * The app-wide holder for enhanced domain handling; no part of the app asks it for anything.
 */
class EnhancedDomainManager
