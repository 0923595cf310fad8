package win.lava.mod.auth.protocol

import win.lava.mod.protocol.CborModProtocol
import win.lava.mod.protocol.ModPhase

/** The LAVA auth channel: CBOR messages during the configuration phase. */
public object AuthProtocol : CborModProtocol<AuthC2SMessage, AuthS2CMessage>(
    "lava:auth",
    ModPhase.CONFIGURATION,
    AuthC2SMessage.serializer(),
    AuthS2CMessage.serializer(),
)
