/*
 * Stand-in for the Bamboo host program: it loads the plug-in's modules from atlassian-plugin.xml,
 * as Bamboo does, hands them the stand-in services and calls them in Bamboo's order.
 *   configure FORM.properties        validate a submitted task form, as Bamboo does on save
 *   build TASK.properties WORKDIR    one build of a one-job plan whose UFT task has that configuration
 */
package standin;

import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.CustomBuildProcessorServer;
import com.atlassian.bamboo.build.Job;
import com.atlassian.bamboo.build.test.TestCollationService;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.chains.ChainStageResult;
import com.atlassian.bamboo.chains.plugins.PostStageAction;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.index.CustomIndexReader;
import com.atlassian.bamboo.index.CustomPostBuildIndexWriter;
import com.atlassian.bamboo.jira.jiraissues.LinkedJiraIssue;
import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.process.ProcessService;
import com.atlassian.bamboo.results.tests.TestResults;
import com.atlassian.bamboo.resultsummary.BuildResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummaryManager;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.agent.capability.Capability;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilityDefaultsHelper;
import com.atlassian.bamboo.v2.build.agent.capability.CapabilitySet;
import com.atlassian.bamboo.v2.build.agent.capability.Requirement;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.web.Condition;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.struts.TextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.lucene.document.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BambooRun {
    private final Element descriptor;
    /** The host's services, handed to the modules by type as Bamboo's container does. */
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    public BambooRun() throws Exception {
        InputStream xml = BambooRun.class.getResourceAsStream("/atlassian-plugin.xml");
        descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
        NodeList all = descriptor.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            String className = ((Element) all.item(i)).getAttribute("class");
            if (!className.isEmpty()) {
                Class.forName(className);
            }
        }
        Properties texts = new Properties();
        texts.load(BambooRun.class.getResourceAsStream("/" + element("resource").getAttribute("location") + ".properties"));
        for (Object service : new Object[] {new BuildLoggerManager(), new EventPublisher(), new TransactionTemplate(),
                new ResultsSummaryManager(), new ApplicationLinkService(), new AdministrationConfigurationAccessor(),
                new ProcessService(), new TestCollationService(), new TextProvider(texts), new PluginLicenseManager()}) {
            services.put(service.getClass(), service);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("configure")) {
            new BambooRun().configure(read(new File(args[1])));
        } else if (args.length == 3 && args[0].equals("build")) {
            new BambooRun().build(read(new File(args[1])), new File(args[2]).getAbsoluteFile());
        } else {
            System.err.println("usage: configure FORM.properties | build TASK.properties WORKDIR");
            System.exit(2);
        }
    }

    /** Validates the form; only a form without errors gives the configuration to store. */
    public Map<String, String> configure(Map<String, String> form) throws Exception {
        AbstractTaskConfigurator configurator = configurator();
        ActionParametersMap params = new ActionParametersMap(form);
        ErrorCollection errors = new ErrorCollection();
        configurator.validate(params, errors);
        for (Map.Entry<String, List<String>> error : errors.getFieldErrors().entrySet()) {
            System.out.println("field error | " + error.getKey() + ": " + error.getValue());
        }
        if (!errors.getFieldErrors().isEmpty()) {
            return null;
        }
        Map<String, String> configuration = new TreeMap<String, String>(configurator.generateTaskConfigMap(params, null));
        for (Map.Entry<String, String> entry : configuration.entrySet()) {
            System.out.println(entry.getKey() + "=" + entry.getValue());
        }
        return configuration;
    }

    /** One build of plan PROJ-PLAN, number 1, with job PROJ-PLAN-JOB1 holding the UFT task. */
    public BuildContext build(Map<String, String> configuration, File workingDirectory) throws Exception {
        Element taskType = element("taskType");
        TaskDefinition taskDefinition = new TaskDefinition(descriptor.getAttribute("key") + ":" + taskType.getAttribute("key"), configuration);
        // The plan key, plan name and build number are fixed here, while Bamboo takes them from
        // the plan being built and gives each build the next number.
        BuildContext chain = new BuildContext("PROJ-PLAN", "UFT Plan", 1, null, Collections.<TaskDefinition>emptyList());
        BuildContext job = new BuildContext("PROJ-PLAN-JOB1", "UFT Plan", 1, chain, Collections.singletonList(taskDefinition));

        CapabilitySet capabilities = ((CapabilityDefaultsHelper) create(child(taskType, "capabilityDefaultsHelper"))).addDefaultCapabilities(new CapabilitySet());
        for (Capability capability : capabilities.getCapabilities()) {
            System.out.println("agent capability | " + capability.getKey() + " = " + capability.getValue());
        }
        // The job is passed as null and the requirements are only printed, while Bamboo passes the
        // real job and matches these requirements against agent capabilities before it dispatches
        // the build.
        for (Requirement requirement : configurator().calculateRequirements(taskDefinition, (Job) null)) {
            System.out.println("task requirement | " + requirement);
        }

        TaskContext taskContext = new TaskContext(job, service(BuildLoggerManager.class).getLogger(job.getPlanResultKey()),
                new ConfigurationMap(configuration), workingDirectory);
        TaskResult taskResult = ((TaskType) create(taskType)).execute(taskContext);
        for (TestResults test : job.getBuildResult().getSuccessfulTestResults()) {
            System.out.println("collated test | SUCCESS " + test.getClassName() + " " + test.getMethodName() + " " + test.getPrettyDuration());
        }
        for (TestResults test : job.getBuildResult().getFailedTestResults()) {
            System.out.println("collated test | FAILED " + test.getClassName() + " " + test.getMethodName() + " " + test.getPrettyDuration());
        }
        System.out.println("task result | " + taskResult.getTaskState());

        ResultsSummaryManager summaries = service(ResultsSummaryManager.class);
        BuildResultsSummary jobSummary = new BuildResultsSummary(new Plan(job.getPlanKey(), "Default Job"), job.getBuildNumber());
        jobSummary.setState(taskResult.getTaskState() == TaskState.SUCCESS ? "Successful" : "Failed");
        jobSummary.getCustomBuildData().putAll(job.getBuildResult().getCustomBuildData());
        summaries.saveResultSummary(jobSummary);
        CustomBuildProcessorServer processor = (CustomBuildProcessorServer) create(element("buildProcessorServer"));
        processor.init(job);
        processor.call();
        jobSummary.getCustomBuildData().putAll(job.getBuildResult().getCustomBuildData());
        Set<String> linked = new TreeSet<String>();
        for (LinkedJiraIssue issue : jobSummary.getJiraIssues()) {
            linked.add(issue.getResultsSummary().getPlanResultKey() + ": " + issue.getIssueKey() + " " + issue.getIssueType());
        }
        for (String line : linked) {
            System.out.println("linked issue | " + line);
        }

        ChainResultsSummary chainSummary = new ChainResultsSummary(new Plan(chain.getPlanKey(), chain.getPlanName()), chain.getBuildNumber());
        chainSummary.getCustomBuildData().putAll(chain.getBuildResult().getCustomBuildData());
        // The post-stage action below gets null as its third argument, where Bamboo passes the
        // execution of the stage that just finished.
        summaries.saveResultSummary(chainSummary);
        ((PostStageAction) create(element("postStageAction"))).execute(chainSummary,
                new ChainStageResult(Collections.singletonList(jobSummary)), null);

        // The document stays in memory and is read back at once, while Bamboo writes it to its
        // Lucene index and reads it back on later searches.
        Document document = new Document();
        ((CustomPostBuildIndexWriter) create(element("postBuildIndexWriter"))).updateIndexDocument(document, jobSummary);
        BuildResultsSummary fromIndex = new BuildResultsSummary(jobSummary.getPlan(), job.getBuildNumber());
        ((CustomIndexReader) create(element("indexReader"))).extractFromDocument(document, fromIndex);
        String report = jobSummary.getCustomBuildData().get("UFT_HTML_REPORT");
        System.out.println(report == null ? "index | " + jobSummary.getPlanResultKey() + " has no UFT_HTML_REPORT to index"
                : "index | UFT_HTML_REPORT read back " + (fromIndex.getCustomBuildData().equals(
                Collections.singletonMap("UFT_HTML_REPORT", report)) ? "unchanged" : "CHANGED"));

        NodeList webItems = descriptor.getElementsByTagName("web-item");
        for (int i = 0; i < webItems.getLength(); i++) {
            Element webItem = (Element) webItems.item(i);
            ResultsSummary summary = webItem.getAttribute("section").startsWith("chain") ? chainSummary : jobSummary;
            Condition condition = (Condition) create(child(webItem, "condition"));
            // Each condition gets an empty parameter map here, while the plug-in framework passes
            // the param elements declared under that condition in the descriptor.
            condition.init(Collections.<String, String>emptyMap());
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("buildKey", summary.getPlan().getBuildKey());
            context.put("buildNumber", String.valueOf(job.getBuildNumber()));
            boolean shown = condition.shouldDisplay(context);
            System.out.println("web item | " + webItem.getAttribute("name") + " on " + summary.getPlanResultKey() + ": " + (shown ? "shown" : "hidden"));
            if (shown) {
                System.out.println("report page | UFT_HTML_REPORT: " + summary.getCustomBuildData().get("UFT_HTML_REPORT"));
                System.out.println("report page | TEST_JIRA_REPORT: " + summary.getCustomBuildData().get("TEST_JIRA_REPORT"));
            }
        }
        return job;
    }

    private AbstractTaskConfigurator configurator() throws Exception {
        return (AbstractTaskConfigurator) create(child(element("taskType"), "configuration"));
    }

    @SuppressWarnings("unchecked")
    private <T> T service(Class<T> type) {
        return (T) services.get(type);
    }

    /** The module's class, made with the host's services through its constructor and setters. */
    private Object create(Element module) throws Exception {
        // Services are looked up by exact class only, unlike Bamboo's container, which also
        // matches by assignable type. A constructor parameter typed as an interface or supertype
        // therefore gets null, and a setter taking such a type is not called.
        Class<?> type = Class.forName(module.getAttribute("class"));
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterTypes().length];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = services.get(constructor.getParameterTypes()[i]);
        }
        Object instance = constructor.newInstance(arguments);
        for (Method method : type.getMethods()) {
            if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && services.containsKey(method.getParameterTypes()[0])) {
                method.invoke(instance, services.get(method.getParameterTypes()[0]));
            }
        }
        return instance;
    }

    private Element element(String name) {
        return child(descriptor, name);
    }

    private static Element child(Element parent, String name) {
        return (Element) parent.getElementsByTagName(name).item(0);
    }

    static Map<String, String> read(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        Map<String, String> map = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            map.put(name, properties.getProperty(name));
        }
        return map;
    }
}
