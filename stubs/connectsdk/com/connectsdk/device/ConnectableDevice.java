// Stand-in for the Connect SDK (not served by any registry here): only the members that this project calls.
package com.connectsdk.device;

/**
 * A connected TV: its name, the names of its connected services ("DLNA", ...) and the TV that
 * serves its capabilities.
 */
public class ConnectableDevice {
    private final String friendlyName;
    private final String connectedServiceNames;
    private final StandInTV tv;

    public ConnectableDevice(String friendlyName, String connectedServiceNames, StandInTV tv) {
        this.friendlyName = friendlyName;
        this.connectedServiceNames = connectedServiceNames;
        this.tv = tv;
    }

    public boolean isConnected() {
        return true;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getConnectedServiceNames() {
        return connectedServiceNames;
    }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(tv) ? capability.cast(tv) : null;
    }
}
