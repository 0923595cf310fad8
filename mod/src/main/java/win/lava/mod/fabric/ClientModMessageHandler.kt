package win.lava.mod.fabric

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket

/** Consumes mod payloads accepted by the connection state; everything else continues down the pipeline. */
class ClientModMessageHandler(private val state: ClientModConnectionState) :
    ChannelInboundHandlerAdapter() {

    /**
     * Only a payload that is a RawModPayload and that state.receive accepts is consumed; a
     * rejected one is forwarded unchanged to the next handler.
     */
    override fun channelRead(context: ChannelHandlerContext, message: Any) {
        if (message is ClientboundCustomPayloadPacket && message.payload() is RawModPayload &&
            state.receive(message.payload() as RawModPayload)
        ) {
            // Returning without fireChannelRead keeps the packet from every later handler in the
            // pipeline.
            return
        }
        context.fireChannelRead(message)
    }
}
