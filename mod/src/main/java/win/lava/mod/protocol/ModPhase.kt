/*
 * Names the two connection phases a mod protocol can be bound to.
 */
package win.lava.mod.protocol

public enum class ModPhase {
    CONFIGURATION,
    GAMEPLAY,
}
