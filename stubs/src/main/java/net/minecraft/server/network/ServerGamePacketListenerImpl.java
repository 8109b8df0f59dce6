// Stand-in for Minecraft server internals (net.minecraft, Mojang names): not the real server; only what the map sender calls.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** The player's connection; in the stand-in it hands packets straight to the stand-in client. */
public class ServerGamePacketListenerImpl {
    private final Consumer<Packet<?>> client;

    public ServerGamePacketListenerImpl(Consumer<Packet<?>> client) {
        this.client = client;
    }

    public void send(Packet<?> packet) {
        client.accept(packet);
    }
}
