// Stand-in for the Paper API (io.papermc.paper): not the real server; only what MCCinema calls.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.ComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Turns components into Brigadier messages (plain text in the stand-in) and back. */
public interface MessageComponentSerializer extends ComponentSerializer<Component, Component, Message> {
    static MessageComponentSerializer message() {
        return Plain.INSTANCE;
    }

    final class Plain implements MessageComponentSerializer {
        static final Plain INSTANCE = new Plain();

        @Override
        public Component deserialize(Message input) {
            return Component.text(input.getString());
        }

        @Override
        public Message serialize(Component component) {
            return new LiteralMessage(PlainTextComponentSerializer.plainText().serialize(component));
        }
    }
}
