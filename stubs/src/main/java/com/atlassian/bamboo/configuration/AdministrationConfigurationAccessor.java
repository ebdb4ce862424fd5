/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.configuration;

/** The base URL comes from the system property bamboo.baseUrl, else the host's default. */
public class AdministrationConfigurationAccessor {
    public AdministrationConfiguration getAdministrationConfiguration() {
        return new AdministrationConfiguration(System.getProperty("bamboo.baseUrl", "http://localhost:8085"));
    }
}
