/*
 * Two community kinds, each giving a marker name and flags telling which kind it is.
 */
package com.obnerex.community.sites

enum class CommunityType {
    AURA,
    CLWR;

    val markerName: String
        get() = when(this){
            AURA -> "Aura"
            CLWR -> "CLWR"
        }

    val isAura: Boolean
        get() = this==AURA
    val isClwr: Boolean
        get() = this==CLWR
}
