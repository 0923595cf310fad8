// Stand-in for Minecraft's network connection: the Netty handler at the end of a TCP pipeline of
// frame splitter, packet "decoder", frame prepender and packet "encoder", on either side. Custom
// payloads go through the codecs that Fabric API's PayloadTypeRegistry stand-in holds for the phase.
package net.minecraft.network;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToByteEncoder;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.util.concurrent.DefaultThreadFactory;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.common.custom.DiscardedPayload;
import net.minecraft.resources.Identifier;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private static final EventLoopGroup NETWORK =
        new MultiThreadIoEventLoopGroup(2, new DefaultThreadFactory("Netty IO", true), NioIoHandler.newFactory());

    private final PacketFlow receiving;
    private volatile Channel channel;
    private volatile PacketListener packetListener;
    private volatile Component disconnectReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** Opens a client connection and returns once it is active. */
    public static Connection connectToServer(InetSocketAddress address) {
        Connection connection = new Connection(PacketFlow.CLIENTBOUND);
        Channel channel = new Bootstrap().group(NETWORK).channel(NioSocketChannel.class)
            .handler(connection.initializer()).connect(address).syncUninterruptibly().channel();
        // The connect completes before the active handlers run on the event loop; wait for them.
        channel.eventLoop().submit(() -> {}).syncUninterruptibly();
        return connection;
    }

    /** Serves on the address; each accepted connection is handed on as its pipeline is set up. */
    public static Channel listen(InetSocketAddress address, Consumer<Connection> accepted) {
        return new ServerBootstrap().group(NETWORK).channel(NioServerSocketChannel.class)
            .childHandler(new ChannelInitializer<>() {
                @Override
                protected void initChannel(Channel channel) {
                    Connection connection = new Connection(PacketFlow.SERVERBOUND);
                    channel.pipeline().addLast(connection.initializer());
                    accepted.accept(connection);
                }
            })
            .bind(address).syncUninterruptibly().channel();
    }

    private ChannelInitializer<Channel> initializer() {
        return new ChannelInitializer<>() {
            @Override
            protected void initChannel(Channel channel) {
                Connection.this.channel = channel;
                // Frames carry a fixed 4-byte length here, capped at 1 << 21 bytes, where the game
                // prefixes each frame with a VarInt length of at most three bytes.
                channel.pipeline()
                    .addLast("splitter", new LengthFieldBasedFrameDecoder(1 << 21, 0, 4, 0, 4))
                    .addLast("decoder", new MessageToMessageDecoder<ByteBuf>() {
                        @Override
                        protected void decode(ChannelHandlerContext context, ByteBuf in, List<Object> out) {
                            out.add(decodePacket(new FriendlyByteBuf(in)));
                        }
                    })
                    .addLast("prepender", new LengthFieldPrepender(4))
                    .addLast("encoder", new MessageToByteEncoder<Packet<?>>() {
                        @Override
                        protected void encode(ChannelHandlerContext context, Packet<?> packet, ByteBuf out) {
                            encodePacket(packet, new FriendlyByteBuf(out));
                        }
                    })
                    .addLast("packet_handler", Connection.this);
            }
        };
    }

    /**
     * Every frame decodes as a custom payload led by its id as a UTF string, whereas the game's
     * packets start with a VarInt packet id; an unregistered id becomes a DiscardedPayload.
     */
    private Packet<?> decodePacket(FriendlyByteBuf buffer) {
        Identifier id = Identifier.parse(buffer.readUtf());
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.codec(receiving, packetListener.protocol(), id);
        CustomPacketPayload payload = codec != null ? codec.decode(buffer) : new DiscardedPayload(id);
        return receiving == PacketFlow.CLIENTBOUND
            ? new ClientboundCustomPayloadPacket(payload) : new ServerboundCustomPayloadPacket(payload);
    }

    private void encodePacket(Packet<?> packet, FriendlyByteBuf buffer) {
        CustomPacketPayload payload = packet instanceof ClientboundCustomPayloadPacket clientbound
            ? clientbound.payload() : ((ServerboundCustomPayloadPacket) packet).payload();
        PacketFlow sending = receiving == PacketFlow.CLIENTBOUND ? PacketFlow.SERVERBOUND : PacketFlow.CLIENTBOUND;
        buffer.writeUtf(payload.type().id().toString());
        PayloadTypeRegistry.codec(sending, packetListener.protocol(), payload.type().id()).encode(buffer, payload);
    }

    /** Declared here, as in the game, so that mixins can hook the channel becoming active. */
    @Override
    public void channelActive(ChannelHandlerContext context) throws Exception {
        super.channelActive(context);
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        PacketListener listener = packetListener;
        if (listener != null) listener.onDisconnect(getDisconnectReason());
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        packetListener.handlePacket(packet);
    }

    /** A failure in the pipeline, such as a payload its codec refuses, ends the connection. */
    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        disconnect(Component.literal("Internal exception: " + cause.getMessage()));
    }

    public void setListener(PacketListener listener) {
        packetListener = listener;
        listener.onStart();
    }

    /**
     * A packet sent before the channel is set or after it closes is dropped here; the game's
     * Connection queues it to go out once connected.
     */
    public void send(Packet<?> packet) {
        if (isConnected()) channel.writeAndFlush(packet);
    }

    public void disconnect(Component reason) {
        if (disconnectReason == null) disconnectReason = reason;
        channel.close();
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public Channel channel() {
        return channel;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public SocketAddress getRemoteAddress() {
        return channel.remoteAddress();
    }

    public Component getDisconnectReason() {
        return disconnectReason != null ? disconnectReason : Component.literal("Disconnected");
    }
}
