/*
 * Holds the build's version number as a compile-time constant.
 */
package win.lava.mod.auth

internal object LavaBuild {
    const val VERSION = 1
}
