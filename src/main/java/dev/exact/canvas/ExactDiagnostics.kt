/*
 * live is read on every call, so an instance can be muted after creation. Each kind goes out under
 * its own action code, with name and value joined by a newline, e.g. count("hits") sends
 * "hits\n1".
 */
package dev.exact.canvas

/**
 * Sends a node's log lines, counts, measurements and published values to [Exact.hatchAct] while
 * live answers true.
 */
class ExactDiagnostics internal constructor(private val node: Int, private val live: () -> Boolean = { true }) {
	fun log(message: String) {
		if (live()) Exact.hatchAct(node, 9, message)
	}

	fun count(name: String, value: Long = 1L) {
		if (live()) Exact.hatchAct(node, 10, "$name\n$value")
	}

	fun measure(name: String, value: Double) {
		if (live()) Exact.hatchAct(node, 11, "$name\n$value")
	}

	fun publish(topic: String, payload: String) {
		if (live()) Exact.hatchAct(node, 12, "$topic\n$payload")
	}
}
