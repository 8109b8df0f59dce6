// Stand-in for the ViaVersion API (com.viaversion.viaversion.api): only what MCCinema calls.
package com.viaversion.viaversion.api;

import java.util.UUID;

public interface ViaAPI<T> {
    int getPlayerVersion(UUID uuid);
}
