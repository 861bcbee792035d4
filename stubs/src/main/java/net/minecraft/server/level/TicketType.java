/* Stand-in for Minecraft's TicketType: a named chunk ticket type and its lifetime in ticks. */
package net.minecraft.server.level;

import java.util.Comparator;

public record TicketType<T>(String name, Comparator<T> comparator, long lifetime) {
    public static <T> TicketType<T> create(String name, Comparator<T> comparator, int lifetime) {
        return new TicketType<>(name, comparator, lifetime);
    }
}
