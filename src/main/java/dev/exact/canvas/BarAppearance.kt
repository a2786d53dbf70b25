/*
 * How the app wants the system bars drawn, decoded from the engine's bar flags by
 * BarAppearanceKt.barAppearance and applied to a window by BarAppearanceKt.applyBarAppearance.
 */
package dev.exact.canvas

/**
 * Light status-bar content, light navigation-bar content, and bit 4 of the flags: the bars' own
 * contrast scrim, which windows drawn edge to edge leave off.
 */
data class BarAppearance(val statusLight: Boolean, val navigationLight: Boolean, val contrast: Boolean)
