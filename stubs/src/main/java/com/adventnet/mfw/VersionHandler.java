// Stand-in for the framework's version handler contract, named by a backup's version.conf and asked
// whether that backup's version can be restored here.
package com.adventnet.mfw;

public interface VersionHandler {
    boolean isCompatible(String version);
}
