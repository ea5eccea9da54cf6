package io.papermc.paper.threadedregions;

/** Stand-in: present only when the stand-in server runs as Folia. */
public final class RegionizedServer {
    private RegionizedServer() {}
}
