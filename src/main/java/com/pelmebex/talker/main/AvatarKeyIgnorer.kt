package com.pelmebex.talker.main

import kotlin.jvm.functions.Function1

// Avatar keys are not used here.
internal object AvatarKeyIgnorer : Function1<String, Unit> {
    /**
     * Intentionally empty, so any key passed in is simply dropped.
     */
    override fun invoke(key: String) {
    }
}
