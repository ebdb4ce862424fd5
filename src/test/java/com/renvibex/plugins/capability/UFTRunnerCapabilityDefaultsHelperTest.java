/*
 * Checks that UFTRunnerCapabilityDefaultsHelper adds a UFT capability only when a UFT executable
 * exists on the PATH. It runs first with the executable deleted, then again after an empty file is
 * created in its place.
 */
package com.renvibex.plugins.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;

import java.io.File;
import java.util.List;

import org.junit.Test;

/** The build puts target/uft-home/bin first on the test JVM's PATH. */
public class UFTRunnerCapabilityDefaultsHelperTest {
	@Test
	public void detectsUFTOnTheAgent() throws Exception {
		// The path is made absolute because the capability value is expected to equal it exactly:
		// the home folder, which is the parent of bin.
		File home = new File("target/uft-home").getAbsoluteFile();
		File executable = new File(home, "bin/UFT");
		executable.delete();
		assertTrue(new UFTRunnerCapabilityDefaultsHelper().addDefaultCapabilities(new CapabilitySet()).getCapabilities().isEmpty());

		executable.getParentFile().mkdirs();
		// createNewFile returns false when the file already exists, so this also proves the delete
		// above took effect.
		assertTrue(executable.createNewFile());
		List<Capability> capabilities = new UFTRunnerCapabilityDefaultsHelper().addDefaultCapabilities(new CapabilitySet()).getCapabilities();
		assertEquals(1, capabilities.size());
		assertEquals("system.builder.uft.uft", capabilities.get(0).getKey());
		assertEquals(home.getPath(), capabilities.get(0).getValue());
	}
}
