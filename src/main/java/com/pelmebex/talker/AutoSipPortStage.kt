/*
 * Orders the SIP port strategies to try in turn; next() moves one step forward and stays at NO_WAY
 * once reached.
 */
package com.pelmebex.talker

enum class AutoSipPortStage
{
    STANDARD_PORT,
    ALTERNATIVE_PORT,
    STATIC_LOCAL_PORT,
    NO_WAY;

    fun next(): AutoSipPortStage = when (this) {
        STANDARD_PORT -> ALTERNATIVE_PORT
        ALTERNATIVE_PORT -> STATIC_LOCAL_PORT
        STATIC_LOCAL_PORT -> NO_WAY
        NO_WAY -> NO_WAY
    }
}
