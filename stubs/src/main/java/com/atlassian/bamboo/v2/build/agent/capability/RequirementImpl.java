/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.v2.build.agent.capability;

public class RequirementImpl implements Requirement {
    private final String key;
    private final boolean regexMatch;
    private final String matchValue;

    public RequirementImpl(String key, boolean regexMatch, String matchValue) {
        this.key = key;
        this.regexMatch = regexMatch;
        this.matchValue = matchValue;
    }

    public String getKey() {
        return key;
    }

    public String getMatchValue() {
        return matchValue;
    }

    @Override
    public String toString() {
        return key + (regexMatch ? " matches " : " = ") + matchValue;
    }
}
