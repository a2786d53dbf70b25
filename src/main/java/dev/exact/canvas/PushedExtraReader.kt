/*
 * Reads an Intent's string extras by name through a plain (String) -> String? function value.
 */
package dev.exact.canvas

import android.content.Intent

/** Bound reference to the intent's {@code getStringExtra}; null when the extra is absent. */
internal class PushedExtraReader(private val receiver: Intent) : (String) -> String? {
	override fun invoke(name: String): String? {
		return receiver.getStringExtra(name);
	}
}
