/* Stand-in for Sable's SubLevelLoadingTicket: a force-load ticket of a type, with its key, on a sub-level. */
package dev.ryanhcode.sable.api.sublevel.ticket;

import java.util.UUID;

public record SubLevelLoadingTicket(SubLevelLoadingTicketType<?> type, Object key, UUID subLevelId) {
}
