/*
 * Checks UFTTaskConfigurator against the plug-in's own text bundle and form template. It covers
 * validation of each enabled option's fields, a round trip from form to stored map to edit
 * context, the agent requirement derived from the UFT version, and a match between template fields
 * and stored keys. setUp loads the texts and sets the license manager before each test.
 */
package com.renvibex.plugins.task;

import static com.renvibex.plugins.Fixtures.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.struts.TextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;

import standin.BambooRun;

public class UFTTaskConfiguratorTest {
	/**
	 * Every validation in these tests reports this message under runuftscript, alongside any field
	 * errors.
	 */
	private static final String LICENCE = "No valid license found. Please get evaluation or commercial licence from Atlassian Marketplace.";
	private final UFTTaskConfigurator configurator = new UFTTaskConfigurator();
	private final Properties texts = new Properties();

	@Before
	public void setUp() throws Exception {
		texts.load(getClass().getResourceAsStream("/uft-task-plugin.properties"));
		configurator.setTextProvider(new TextProvider(texts));
		configurator.setThirdPartyPluginLicenseStorageManager(new PluginLicenseManager());
	}

	private Map<String, List<String>> validate(Map<String, String> form) {
		ErrorCollection errors = new ErrorCollection();
		configurator.validate(new ActionParametersMap(form), errors);
		return errors.getFieldErrors();
	}

	@Test
	public void configuresTheTask() throws Exception {
		assertNull(new BambooRun().configure(map("runuftscript", "true", "testpath", "")));
		assertEquals(Arrays.asList(LICENCE), validate(map("runuftscript", "true", "testpath", "")).get("runuftscript"));

		Map<String, String> form = map("runuftscript", "true", "testpath", "tests/Login,tests/Search", "qtpvisiblewhilerun", "true",
				"qtpcloseafterrun", "false", "qtprunfoldersettings", "true", "qtprunfolder", "results", "uftresultversion", "UFT12.53",
				"failbuildiftestsfailed", "true", "failbuildifnotestsfound", "false", "ignoreoutdatedfiles", "true", "nosourcerepo", "false",
				"jirasettings", "true", "jirahost", "http://jira", "jirausername", "ann", "jirapassword", "pw", "jiraproject", "ABC",
				"createjirabugfailed", "true", "jiraassignto", "bob", "jirabugtype", "Bug", "addruncommenttojira", "true",
				"jiracommentvisibility", "Users", "addbuildtestlinktojira", "true", "adddurationtojira", "true",
				"durationinseconds", "true", "jiracustomfield", "customfield_1", "addlabeltojiraissue", "true", "jiralabelprefix", "UFT");
		// The full form passes every field check, so the license message is the only error left.
		assertEquals(Arrays.asList("runuftscript"), Arrays.asList(validate(form).keySet().toArray()));
		TaskDefinition taskDefinition = new TaskDefinition("uft", configurator.generateTaskConfigMap(new ActionParametersMap(form), null));
		Map<String, Object> context = new HashMap<String, Object>();
		configurator.populateContextForEdit(context, taskDefinition);
		// Each form value returns from the edit context as the same string, booleans included,
		// through String.valueOf.
		for (Map.Entry<String, String> field : form.entrySet()) {
			assertEquals(field.getKey(), field.getValue(), String.valueOf(context.get(field.getKey())));
		}

		Set<Requirement> requirements = configurator.calculateRequirements(taskDefinition, (Job) null);
		// The key joins UFT, the chosen version UFT12.53 and Installed, and it must match true.
		assertEquals("UFTUFT12.53Installed", requirements.iterator().next().getKey());
		assertEquals("true", requirements.iterator().next().getMatchValue());
	}

	@Test
	public void requiresTheFieldsOfEachEnabledOption() {
		// Every option is switched on but none of its fields is given, so each required field
		// reports an error.
		Map<String, List<String>> errors = validate(map("runuftscript", "true", "qtprunfoldersettings", "true", "jirasettings", "true",
				"createjirabugfailed", "true", "addruncommenttojira", "true", "adddurationtojira", "true", "addlabeltojiraissue", "true"));
		assertEquals(new TreeSet<String>(Arrays.asList("runuftscript", "testpath", "qtprunfolder", "jirahost", "jirausername",
				"jirapassword", "jiraassignto", "jirabugtype", "jiracommentvisibility", "jiracustomfield", "jiralabelprefix")),
				new TreeSet<String>(errors.keySet()));
		for (String field : errors.keySet()) {
			if (!field.equals("runuftscript")) {
				// Each error is the text under ufttask.<field>.error, for example
				// ufttask.jirahost.error for jirahost.
				assertEquals(Arrays.asList(texts.getProperty("ufttask." + field + ".error")), errors.get(field));
			}
		}

		// With runuftscript false, neither testpath nor qtprunfolder is required. With
		// jirasettings false, the bug fields go unchecked even though createjirabugfailed is true.
		assertEquals(Arrays.asList("runuftscript"), Arrays.asList(validate(map("runuftscript", "false", "qtprunfoldersettings", "true",
				"jirasettings", "false", "createjirabugfailed", "true")).keySet().toArray()));
		// With Jira on but bug creation and labels off, only the host, user name and password are
		// required.
		assertEquals(Arrays.asList("runuftscript", "jirahost", "jirausername", "jirapassword"), Arrays.asList(validate(map(
				"jirasettings", "true", "createjirabugfailed", "false", "addlabeltojiraissue", "false")).keySet().toArray()));
	}

	@Test
	public void theFormHasAFieldForEveryStoredKey() throws Exception {
		String form = IOUtils.toString(getClass().getResourceAsStream("/templates/editUFTTask.ftl"), "UTF-8");
		Set<String> names = new TreeSet<String>();
		// Only names in single quotes are matched, so a field whose name the template writes in
		// double quotes would be missed.
		Matcher name = Pattern.compile(" name='([^']+)'").matcher(form);
		while (name.find()) {
			names.add(name.group(1));
		}
		// Even an empty form yields every key, so the stored keys and the template's field names
		// must stay the same set.
		assertEquals(new TreeSet<String>(configurator.generateTaskConfigMap(new ActionParametersMap(map()), null).keySet()), names);

		Map<String, Object> created = new HashMap<String, Object>();
		configurator.populateContextForCreate(created);
		// The create context gives every form field a default, and durationinseconds starts as
		// Boolean true.
		assertEquals(true, created.keySet().containsAll(names));
		assertEquals(true, created.get("durationinseconds"));
	}
}
