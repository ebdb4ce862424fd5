/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError { EXPIRED }
