package com.alreren.kogamaplugin.forceupdate;

/**
 * The force-update server's answer: the newest version code and the lowest one allowed to play.
 */
public class VersionData {
    public final int version;
    public final int minAppVersion;

    public VersionData(int version, int minAppVersion) {
        this.version = version;
        this.minAppVersion = minAppVersion;
    }
}
