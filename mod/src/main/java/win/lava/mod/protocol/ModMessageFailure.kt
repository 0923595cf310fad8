/*
 * Lists the kinds of failure a mod message can be reported with.
 */
package win.lava.mod.protocol

public enum class ModMessageFailure {
    MALFORMED_PAYLOAD,
    PAYLOAD_TOO_LARGE,
    WRONG_PHASE,
    MISSING_HANDLER,
    HANDLER_FAILED,
}
