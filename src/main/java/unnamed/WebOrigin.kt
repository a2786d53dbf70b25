/*
 * A normalised http(s) origin: lower-case scheme and host, and an explicit port.
 */
package unnamed

data class WebOrigin(val scheme: String, val host: String, val port: Int)
