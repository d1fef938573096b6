/*
 * Collects timing sections between start() and stop() and logs them only when the measuring window
 * opens. A root instance measures at most once per throttleMs. An instance built with a master
 * measures only while the master is measuring, and appends its sections to the master's list so
 * that the master's stop() prints them. startNs of zero means not measuring.
 */
package ellevio.utils

import ellevio.singletons.Log

class ThrottledMeasureNs {

    private var lastMeasureMs: Long = 0
    private var startNs: Long = 0
    private var output: MutableList<Pair<String, Long>> = mutableListOf()

    fun tick(): Long {
        val delta = System.nanoTime() - startNs
        startNs = System.nanoTime()
        return delta
    }

    val throttleMs: Long
    val master: ThrottledMeasureNs?

    constructor(throttleMs: Long) {
        master = null
        this.throttleMs = throttleMs
    }

    constructor(master: ThrottledMeasureNs) {
        this.master = master
        this.throttleMs = 0
    }

    fun start() {
        val now = System.currentTimeMillis()
        // With a master, measure only while the master is measuring
        val doMeasure = master?.let {
            it.startNs != 0L
        } ?: ((now - lastMeasureMs) > throttleMs)
        if(doMeasure)
        {
            lastMeasureMs = now
            startNs = System.nanoTime()
            output.clear()
        }
        else {
            startNs = 0
        }
    }

    fun log(prefix: String) {
		if (startNs == 0L) return
		val deltaNs = System.nanoTime() - startNs
	    val destOutput = if(master != null) master.output else output
	    destOutput.add(Pair(prefix, deltaNs))
        // Resetting makes each logged delta cover only the time since the previous log or start.
        startNs = System.nanoTime()
    }

    fun stop() {
        output.forEach { measure ->
            val line = String.format("%s %,d ns", measure.first, measure.second)
            Log.d("Measure", line)
        }
        output.clear()
        startNs = 0
    }
}
