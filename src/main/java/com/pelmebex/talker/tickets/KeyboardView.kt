/*
 * Names which keyboard is shown: none, the system one or emoji.
 */
package com.pelmebex.talker.tickets

enum class KeyboardView {NONE, SYSTEM, EMOJI}
