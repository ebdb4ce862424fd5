/*
 * Registers a UFT builder capability for a Bamboo agent when a UFT executable can be located. It
 * looks up the executable name for the current OS, checks that the result is an existing regular
 * file, derives a home directory from it, and adds that directory's absolute path as the
 * capability value.
 */
package com.renvibex.plugins.capability;

import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityDefaultsHelper;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityImpl;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.v2.build.agent.capability.ExecutablePathUtils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class UFTRunnerCapabilityDefaultsHelper implements CapabilityDefaultsHelper {

	private static final Logger log = Logger.getLogger(UFTRunnerCapabilityDefaultsHelper.class);

	/**
	 * Chosen once when the class loads: UFT.exe on Windows, UFT everywhere else.
	 */
	private static final String EXECUTABLE_NAME = SystemUtils.IS_OS_WINDOWS ? "UFT.exe" : "UFT";

	@NotNull
	@Override
	public CapabilitySet addDefaultCapabilities(@NotNull CapabilitySet capabilitySet) {
		final String executablePath = ExecutablePathUtils.findExecutablePath(EXECUTABLE_NAME);
		if (StringUtils.isNotEmpty(executablePath)) {
			File executable = new File(executablePath);
			if (executable.exists() && executable.isFile()) {
				File baseDir = ExecutablePathUtils.getHomeFromExecutableInHomeBin(executable);
				// Only a missing or non-directory home is logged; an empty lookup or a path that
				// is not a regular file returns the set unchanged and logs nothing.
				if (baseDir != null && baseDir.isDirectory()) {
				    final Capability capability = new CapabilityImpl("system.builder.uft.uft", baseDir.getAbsolutePath());
					capabilitySet.addCapability(capability);
				} else
					log.error("Found UFT executable at '" + executablePath
							+ "' but could not get the home directory from the path");
			}
		}
		return capabilitySet;
	}

}
