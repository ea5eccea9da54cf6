package org.bukkit;
/* Stand-in for the Paper API: only what FrozenOrders calls, doing the real work. Not the real server. */

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
}
