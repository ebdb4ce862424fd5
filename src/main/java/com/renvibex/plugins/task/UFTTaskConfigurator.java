/*
 * Backs the task's settings form in a Bamboo build or deployment plan: it turns submitted form
 * parameters into the stored string map, refills the form context from defaults on create or from
 * the stored map on edit and view, and checks submitted values before they are kept. Checkbox
 * options are mostly written as "true" or "false" strings and read back with Boolean.parseBoolean,
 * so the store and the form agree only while both sides use the same key names. Each context
 * method ends by adding the same list of result-version choices. Validation first checks the
 * plugin license unless the flag in Mode turns that off, then checks the test path, run folder and
 * jira* fields that the ticked checkboxes make mandatory. The stored uftresultversion value also
 * decides which agent capability the task requires.
 */
package com.renvibex.plugins.task;

import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.deployments.environments.DeploymentTaskRequirementSupport;
import com.atlassian.bamboo.deployments.environments.Environment;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.bamboo.v2.build.agent.capability.RequirementImpl;
import com.atlassian.struts.TextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.google.common.collect.Sets;
import com.renvibex.plugins.reports.Mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds only two injected collaborators; all form data passes through the maps handed to each
 * method, so the same instance serves create, edit, view and validation calls.
 */
public class UFTTaskConfigurator extends AbstractTaskConfigurator implements DeploymentTaskRequirementSupport{

    /**
     * Injected through setTextProvider and used only in validate, to look up error text by keys
     * such as "ufttask.testpath.error".
     */
    private TextProvider textProvider;

    /**
     * Injected through setThirdPartyPluginLicenseStorageManager; validate reads it only when the
     * Mode flag leaves the license check on, and if it is still null then, the resulting exception
     * lands in validate's outer catch and no field check runs.
     */
    private PluginLicenseManager licenseManager;

    public void setTextProvider(final TextProvider textProvider)
    {
        this.textProvider = textProvider;
    }

    /**
     * Copies each form field into the map the platform stores, starting from whatever the
     * superclass returns. Fields read with getBoolean go through String.valueOf and are stored as
     * "true" or "false"; the rest are stored as the raw strings from getString. Example: an
     * unticked qtpcloseafterrun is saved as "false", which populateContextForEdit turns back into
     * false.
     */
    @NotNull
    @Override
    public Map<String,String> generateTaskConfigMap(@NotNull final ActionParametersMap params,
                                                    @Nullable final TaskDefinition previousTaskDefinition) {
        final Map<String,String> config = super.generateTaskConfigMap(params, previousTaskDefinition);


        config.put("testpath",params.getString("testpath"));

        config.put("runuftscript",params.getString("runuftscript"));

        config.put("qtpvisiblewhilerun",String.valueOf(params.getBoolean("qtpvisiblewhilerun")));
        config.put("qtpcloseafterrun",String.valueOf(params.getBoolean("qtpcloseafterrun")));
        config.put("qtprunfoldersettings",String.valueOf(params.getBoolean("qtprunfoldersettings")));

        config.put("failbuildiftestsfailed",String.valueOf(params.getBoolean("failbuildiftestsfailed")));
        config.put("failbuildifnotestsfound",String.valueOf(params.getBoolean("failbuildifnotestsfound")));
        config.put("ignoreoutdatedfiles",String.valueOf(params.getBoolean("ignoreoutdatedfiles")));

        config.put("nosourcerepo",String.valueOf(params.getBoolean("nosourcerepo")));
        config.put("qtprunfolder",params.getString("qtprunfolder"));


        // The jira* keys are stored whether or not jirasettings is ticked, so values typed into
        // that section are kept while it is switched off.
        config.put("jirasettings",params.getString("jirasettings"));

        config.put("jirahost",params.getString("jirahost"));
        config.put("jirausername",params.getString("jirausername"));
        config.put("jirapassword",params.getString("jirapassword"));

        config.put("createjirabugfailed",params.getString("createjirabugfailed"));
        config.put("jiraproject",params.getString("jiraproject"));
        config.put("jiraassignto",params.getString("jiraassignto"));

        config.put("addruncommenttojira",params.getString("addruncommenttojira"));
        config.put("jiracommentvisibility",params.getString("jiracommentvisibility"));

        config.put("addbuildtestlinktojira",params.getString("addbuildtestlinktojira"));

        config.put("adddurationtojira",params.getString("adddurationtojira"));
        // In this group only durationinseconds is converted through getBoolean; the neighbouring
        // options are stored as the strings the form sent.
        config.put("durationinseconds",String.valueOf(params.getBoolean("durationinseconds")));
        config.put("addlabeltojiraissue",params.getString("addlabeltojiraissue"));
        config.put("jiracustomfield",params.getString("jiracustomfield"));
        config.put("jiralabelprefix",params.getString("jiralabelprefix"));


        config.put("jirabugtype",params.getString("jirabugtype"));
        config.put("qtprunfolder",params.getString("qtprunfolder"));

        config.put("uftresultversion",params.getString("uftresultversion"));

        return config;
    }

    /**
     * Fills the form for a new task with fixed defaults, so every field the edit and view pages
     * read has a value instead of being absent.
     */
    @Override
    public void populateContextForCreate(@NotNull final Map<String, Object> context) {
        super.populateContextForCreate(context);
        context.put("testpath", "");
        context.put("runuftscript", true);
        context.put("qtpvisiblewhilerun", false);
        context.put("qtpcloseafterrun", true);
        context.put("qtprunfoldersettings", false);
        context.put("failbuildifnotestsfound", true);
        context.put("ignoreoutdatedfiles", true);
        context.put("nosourcerepo", false);
        context.put("qtprunfolder","");

        context.put("jirasettings",false);
        context.put("jirahost","");
        context.put("jirausername","");
        context.put("jirapassword","");
        context.put("createjirabugfailed",false);
        context.put("jiraproject","");
        context.put("jiraassignto","");
        context.put("addruncommenttojira",false);
        // The non-empty defaults for jiracommentvisibility, jiracustomfield, jiralabelprefix and
        // jirabugtype let the matching required-field checks in validate pass if the user enables
        // those options without editing the text.
        context.put("jiracommentvisibility","Users");
        context.put("addbuildtestlinktojira",true);
        context.put("adddurationtojira",false);
        context.put("durationinseconds",true);
        context.put("addlabeltojiraissue",false);
        context.put("jiracustomfield","customfield_10000");
        context.put("jiralabelprefix","Test");
        context.put("jirabugtype","Bug");
        context.put("failbuildiftestsfailed",false);
        // The default result version matches the fourth entry that getActions offers.
        context.put("uftresultversion","UFT12.50");


        // Adds the version choice list; the edit and view methods end with the same call, so all
        // three forms get identical options.
        addLists(context);

    }

    /**
     * Refills the form from the stored map. Text values go through as stored, null when the key is
     * absent, while checkbox values are parsed with Boolean.parseBoolean, which yields false for
     * null or any text other than "true" in any letter case. Example: a stored map with no
     * "nosourcerepo" key shows that box unticked.
     */
    @Override
    public void populateContextForEdit(
            @NotNull final Map<String, Object> context,
            @NotNull final TaskDefinition taskDefinition)
    {
        super.populateContextForEdit(context, taskDefinition);

        // runuftscript is handed over as the stored string rather than parsed, so the template
        // sees exactly the text generateTaskConfigMap saved.
        context.put("runuftscript", taskDefinition.getConfiguration().get("runuftscript"));
        context.put("testpath", taskDefinition.getConfiguration().get("testpath"));
        context.put("qtprunfolder", taskDefinition.getConfiguration().get("qtprunfolder"));

        context.put("qtpvisiblewhilerun", Boolean.parseBoolean(taskDefinition.getConfiguration().get("qtpvisiblewhilerun")));
        context.put("qtpcloseafterrun", Boolean.parseBoolean(taskDefinition.getConfiguration().get("qtpcloseafterrun")));

        context.put("qtprunfoldersettings", Boolean.parseBoolean(taskDefinition.getConfiguration().get("qtprunfoldersettings")));
        context.put("failbuildiftestsfailed", Boolean.parseBoolean(taskDefinition.getConfiguration().get("failbuildiftestsfailed")));
        context.put("failbuildifnotestsfound", Boolean.parseBoolean(taskDefinition.getConfiguration().get("failbuildifnotestsfound")));
        context.put("ignoreoutdatedfiles", Boolean.parseBoolean(taskDefinition.getConfiguration().get("ignoreoutdatedfiles")));
        context.put("jiracustomfield", taskDefinition.getConfiguration().get("jiracustomfield"));

        context.put("jirabugtype", taskDefinition.getConfiguration().get("jirabugtype"));

        context.put("jirasettings", Boolean.parseBoolean(taskDefinition.getConfiguration().get("jirasettings")));
        context.put("jirahost", taskDefinition.getConfiguration().get("jirahost"));
        context.put("jirausername", taskDefinition.getConfiguration().get("jirausername"));
        context.put("jirapassword", taskDefinition.getConfiguration().get("jirapassword"));

        // createjirabugfailed is likewise passed as the raw stored string, unlike the other jira*
        // checkboxes that are parsed to booleans.
        context.put("createjirabugfailed", taskDefinition.getConfiguration().get("createjirabugfailed"));
        context.put("jiraproject", taskDefinition.getConfiguration().get("jiraproject"));
        context.put("jiraassignto", taskDefinition.getConfiguration().get("jiraassignto"));
        context.put("addruncommenttojira", Boolean.parseBoolean(taskDefinition.getConfiguration().get("addruncommenttojira")));
        context.put("jiracommentvisibility", taskDefinition.getConfiguration().get("jiracommentvisibility"));

        context.put("addbuildtestlinktojira", Boolean.parseBoolean(taskDefinition.getConfiguration().get("addbuildtestlinktojira")));
        context.put("adddurationtojira", Boolean.parseBoolean(taskDefinition.getConfiguration().get("adddurationtojira")));
        context.put("durationinseconds", Boolean.parseBoolean(taskDefinition.getConfiguration().get("durationinseconds")));
        context.put("addlabeltojiraissue", Boolean.parseBoolean(taskDefinition.getConfiguration().get("addlabeltojiraissue")));

        context.put("jiralabelprefix", taskDefinition.getConfiguration().get("jiralabelprefix"));


        context.put("uftresultversion", taskDefinition.getConfiguration().get("uftresultversion"));

        context.put("failbuildiftestsfailed", Boolean.parseBoolean(taskDefinition.getConfiguration().get("failbuildiftestsfailed")));

        context.put("nosourcerepo", Boolean.parseBoolean(taskDefinition.getConfiguration().get("nosourcerepo")));

        addLists(context);
    }

    /**
     * Same mapping as populateContextForEdit but for the read-only page; a key added to one of the
     * two needs the matching line in the other so both pages show it.
     */
    @Override
    public void populateContextForView(
            @NotNull final Map<String, Object> context,
            @NotNull final TaskDefinition taskDefinition)
    {
        super.populateContextForView(context, taskDefinition);

        context.put("runuftscript", taskDefinition.getConfiguration().get("runuftscript"));
        context.put("testpath", taskDefinition.getConfiguration().get("testpath"));
        context.put("qtprunfolder", taskDefinition.getConfiguration().get("qtprunfolder"));

        context.put("qtpvisiblewhilerun", Boolean.parseBoolean(taskDefinition.getConfiguration().get("qtpvisiblewhilerun")));
        context.put("qtpcloseafterrun", Boolean.parseBoolean(taskDefinition.getConfiguration().get("qtpcloseafterrun")));

        context.put("qtprunfoldersettings", Boolean.parseBoolean(taskDefinition.getConfiguration().get("qtprunfoldersettings")));
        context.put("failbuildifnotestsfound", Boolean.parseBoolean(taskDefinition.getConfiguration().get("failbuildifnotestsfound")));
        context.put("ignoreoutdatedfiles", Boolean.parseBoolean(taskDefinition.getConfiguration().get("ignoreoutdatedfiles")));

        context.put("jiracustomfield", taskDefinition.getConfiguration().get("jiracustomfield"));

        context.put("jirabugtype", taskDefinition.getConfiguration().get("jirabugtype"));


        context.put("jirasettings", Boolean.parseBoolean(taskDefinition.getConfiguration().get("jirasettings")));
        context.put("jirahost", taskDefinition.getConfiguration().get("jirahost"));
        context.put("jirausername", taskDefinition.getConfiguration().get("jirausername"));
        context.put("jirapassword", taskDefinition.getConfiguration().get("jirapassword"));

        context.put("createjirabugfailed", taskDefinition.getConfiguration().get("createjirabugfailed"));
        context.put("jiraproject", taskDefinition.getConfiguration().get("jiraproject"));
        context.put("jiraassignto", taskDefinition.getConfiguration().get("jiraassignto"));
        context.put("addruncommenttojira", Boolean.parseBoolean(taskDefinition.getConfiguration().get("addruncommenttojira")));
        context.put("jiracommentvisibility", taskDefinition.getConfiguration().get("jiracommentvisibility"));

        context.put("addbuildtestlinktojira", Boolean.parseBoolean(taskDefinition.getConfiguration().get("addbuildtestlinktojira")));
        context.put("adddurationtojira", Boolean.parseBoolean(taskDefinition.getConfiguration().get("adddurationtojira")));
        context.put("durationinseconds", Boolean.parseBoolean(taskDefinition.getConfiguration().get("durationinseconds")));
        context.put("addlabeltojiraissue", Boolean.parseBoolean(taskDefinition.getConfiguration().get("addlabeltojiraissue")));
        context.put("failbuildiftestsfailed", Boolean.parseBoolean(taskDefinition.getConfiguration().get("failbuildiftestsfailed")));

        context.put("jiralabelprefix", taskDefinition.getConfiguration().get("jiralabelprefix"));

        context.put("uftresultversion", taskDefinition.getConfiguration().get("uftresultversion"));
        context.put("nosourcerepo", Boolean.parseBoolean(taskDefinition.getConfiguration().get("nosourcerepo")));


        addLists(context);
    }


    /**
     * Checks run in a fixed order: license, then test-run fields, then jira* fields, each failure
     * adding an error keyed by the form field. The whole body sits in one try, so an exception
     * from any call stops the remaining checks, is printed, and leaves only the errors collected
     * so far.
     */
    @Override
    public void validate(@NotNull final ActionParametersMap params, @NotNull final ErrorCollection errorCollection)
    {
        super.validate(params, errorCollection);

        try
        {
            // Read before the license block, but license errors only add messages and never stop
            // the field checks that follow.
            Boolean runuftscript = params.getBoolean("runuftscript");
            // The license block runs only when the flag in Mode is false.
            if (!Mode.isInternal) {
                // getLicense returns an option-like value: an undefined result adds the "No valid
                // license" error, while a defined license is rejected only when it carries an
                // error.
                if (licenseManager.getLicense().isDefined()) {
                    PluginLicense pluginLicense = licenseManager.getLicense().get();
                    if (pluginLicense.getError().isDefined()) {
                        // An expired license gets its own message; every other LicenseError is
                        // reported as "License for plugin has an error:" followed by the enum
                        // name. All license errors are attached to the runuftscript field.
                        if (pluginLicense.getError().get() == LicenseError.EXPIRED) {
                            errorCollection.addError("runuftscript", "License for plugin has expired.Please purchase commercial licence from Atlassian Marketplace.");
                        } else {
                            errorCollection.addError("runuftscript", "License for plugin has an error:" + pluginLicense.getError().get().name());
                        }
                    }
                } else {
                    errorCollection.addError("runuftscript", "No valid license found. Please get evaluation or commercial licence from Atlassian Marketplace.");
                }
            }

            // The test path is required only when runuftscript is ticked, and the run folder only
            // when both runuftscript and qtprunfoldersettings are ticked.
            if(runuftscript) {
                String testpath = params.getString("testpath");
                if (StringUtils.isEmpty(testpath)) {
                    errorCollection.addError("testpath", textProvider.getText("ufttask.testpath.error"));
                }
                // The inner try drops any exception from the run-folder check without printing it,
                // so a failure there still lets the jira* checks below run.
                try{
                    Boolean qtprunfoldersettings =params.getBoolean("qtprunfoldersettings");
                    if(qtprunfoldersettings){
                        String qtprunfolder = params.getString("qtprunfolder");
                        if (StringUtils.isEmpty(qtprunfolder)) {
                            errorCollection.addError("qtprunfolder", textProvider.getText("ufttask.qtprunfolder.error"));
                        }
                    }
                }catch (Exception e){
                    //ignore
                }
            }

            // With jirasettings ticked, host, username and password are each required, and each
            // later check depends on its own checkbox. Example: jirasettings and
            // addlabeltojiraissue ticked, host, username and password filled, jiralabelprefix
            // empty gives exactly one error, on jiralabelprefix.
            Boolean jirasettings =params.getBoolean("jirasettings");
            if(jirasettings){
                String jirahost = params.getString("jirahost");
                if (StringUtils.isEmpty(jirahost)) {
                    errorCollection.addError("jirahost", textProvider.getText("ufttask.jirahost.error"));
                }

                String jirausername = params.getString("jirausername");

                if (StringUtils.isEmpty(jirausername)) {
                    errorCollection.addError("jirausername", textProvider.getText("ufttask.jirausername.error"));
                }
                String jirapassword = params.getString("jirapassword");
                if (StringUtils.isEmpty(jirapassword)) {
                    errorCollection.addError("jirapassword", textProvider.getText("ufttask.jirapassword.error"));
                }
                // Creating bugs on failure makes both jiraassignto and jirabugtype required.
                Boolean createjirabugfailed = params.getBoolean("createjirabugfailed");
                if(createjirabugfailed){
                    String jiraassignto = params.getString("jiraassignto");
                    if (StringUtils.isEmpty(jiraassignto)) {
                        errorCollection.addError("jiraassignto", textProvider.getText("ufttask.jiraassignto.error"));
                    }
                    String jirabugtype = params.getString("jirabugtype");
                    if (StringUtils.isEmpty(jirabugtype)) {
                        errorCollection.addError("jirabugtype", textProvider.getText("ufttask.jirabugtype.error"));
                    }


                }

                // A run comment needs a visibility value; with the create default "Users" this
                // passes unchanged.
                Boolean addruncommenttojira = params.getBoolean("addruncommenttojira");
                if(addruncommenttojira){
                    String jiracommentvisibility = params.getString("jiracommentvisibility");
                    if (StringUtils.isEmpty(jiracommentvisibility)) {
                        errorCollection.addError("jiracommentvisibility", textProvider.getText("ufttask.jiracommentvisibility.error"));
                    }
                }


                // Adding duration needs jiracustomfield; durationinseconds has no check of its
                // own.
                Boolean adddurationtojira = params.getBoolean("adddurationtojira");
                if(adddurationtojira){
                    String jiracustomfield = params.getString("jiracustomfield");
                    if (StringUtils.isEmpty(jiracustomfield)) {
                        errorCollection.addError("jiracustomfield", textProvider.getText("ufttask.jiracustomfield.error"));
                    }

                }
                // Labels need a non-empty jiralabelprefix; the test uses StringUtils.isEmpty, so a
                // prefix made only of spaces passes.
                Boolean addlabeltojiraissue = params.getBoolean("addlabeltojiraissue");
                if(addlabeltojiraissue){
                    String jiralabelprefix = params.getString("jiralabelprefix");
                    if (StringUtils.isEmpty(jiralabelprefix)) {
                        errorCollection.addError("jiralabelprefix", textProvider.getText("ufttask.jiralabelprefix.error"));
                    }
                }

            }

        } catch(Exception e){
            // The stack trace goes to standard error only; the exception itself is not added to
            // errorCollection.
            e.printStackTrace();
        }
    }


    /**
     * Puts the version choices under "actionList", the key shared by all three context methods.
     */
    private void addLists(Map<String, Object> context)
    {
        context.put("actionList", getActions());
    }

    /**
     * Builds a fresh list of seven entries on each call, highest version first, each entry given
     * the same string for both constructor arguments.
     */
    private List<SettingsFromOptions> getActions()
    {
        final List<SettingsFromOptions> actions = new ArrayList<SettingsFromOptions>();
        actions.add(new SettingsFromOptions("UFT12.53","UFT12.53"));
        actions.add(new SettingsFromOptions("UFT12.52","UFT12.52"));
        actions.add(new SettingsFromOptions("UFT12.51","UFT12.51"));
        actions.add(new SettingsFromOptions("UFT12.50","UFT12.50"));
        actions.add(new SettingsFromOptions("UFT12.20","UFT12.20"));
        actions.add(new SettingsFromOptions("UFT11.52","UFT11.52"));
        actions.add(new SettingsFromOptions("UFT11.50","UFT11.50"));

        return actions;
    }


    /**
     * Copies a stored string map entry by entry into a new HashMap typed for Object values, so
     * callers can add non-string entries without touching the given configuration. Values are not
     * converted, so checkbox values stay "true" or "false" strings, and an empty configuration
     * gives an empty map.
     */
    public static Map<String,Object> fromConfiguration(Map<String, String> configuration) {
        Map<String, Object> result = new HashMap<String, Object>();
        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            result.put(key, value);
        }
        return result;
    }


    /**
     * Returns true when the text is not accepted as an address: either the InternetAddress
     * constructor or validate throws AddressException, and the catch flips the result from false
     * to true.
     */
    public boolean isInValidEmailAddress(String email)
    {
        boolean result = false;
        try
        {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
        }
        catch (AddressException ex)
        {
            result = true;
        }
        return result;
    }

    /**
     * Both overloads build the same single requirement from the stored uftresultversion, this one
     * for deployment environments and the next for build jobs: the agent must have a capability
     * whose key wraps that value between "UFT" and "Installed", with the value "true". A missing
     * uftresultversion turns the key into "UFTnullInstalled" through string concatenation.
     */
    @NotNull
    @Override
    public Set<Requirement> calculateRequirements(@NotNull TaskDefinition taskDefinition, @NotNull Environment environment) {
        String label = taskDefinition.getConfiguration().get("uftresultversion");
        return Sets.newHashSet(new Requirement[]{new RequirementImpl("UFT"+label + "Installed",false,"true")});
    }
    /**
     * Build-job counterpart of the environment overload; its key format must stay identical so
     * build and deployment tasks need the same capability.
     */
    @NotNull
    @Override
    public Set<Requirement> calculateRequirements(@NotNull TaskDefinition taskDefinition, @NotNull Job buildable) {
        String label = taskDefinition.getConfiguration().get("uftresultversion");
        return Sets.newHashSet(new Requirement[]{new RequirementImpl("UFT"+label + "Installed",false,"true")});
    }

    /**
     * The only way licenseManager is set; validate needs it whenever the license check is on.
     */
    public void setThirdPartyPluginLicenseStorageManager(final PluginLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
}
