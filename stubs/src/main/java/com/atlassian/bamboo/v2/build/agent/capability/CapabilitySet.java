/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

import java.util.ArrayList;
import java.util.List;

public class CapabilitySet {
    private final List<Capability> capabilities = new ArrayList<Capability>();

    public void addCapability(Capability capability) {
        capabilities.add(capability);
    }

    public List<Capability> getCapabilities() {
        return capabilities;
    }
}
