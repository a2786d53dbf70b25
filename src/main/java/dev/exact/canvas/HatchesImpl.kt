/*
 * A concrete subclass of ExactHatches that adds nothing of its own.
 */
package dev.exact.canvas

class HatchesImpl : ExactHatches()
