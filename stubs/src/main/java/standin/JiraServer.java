/*
 * Stand-in for a Jira server: a small working replacement that keeps issues in memory and answers
 * the REST calls the plug-in makes, as Jira's REST API does. It listens on 127.0.0.1 only.
 *   JiraServer PORT USER PASSWORD PROJECTKEY...
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.io.IOUtils;

public class JiraServer implements HttpHandler {
    private static final Pattern ISSUE_PATH = Pattern.compile("/rest/api/(?:2|latest)/issue/([^/]+)(/comment|/remotelink)?");
    private static final Pattern PROJECT = Pattern.compile("(?i)project\\s*=\\s*\"?([^\"]*)\"?");
    private static final Pattern ISSUE_KEY = Pattern.compile("(?i)issuekey\\s*=\\s*\"?([^\"]*)\"?");
    private static final Pattern ISSUE_TYPE = Pattern.compile("(?i)issuetype\\s*=\\s*(?:\"([^\"]*)\"|([^\"\\s]+))");
    private static final Pattern LINKED = Pattern.compile("(?i)issue\\s+in\\s+linkedIssues\\s*\\(\\s*\"?([^\",\\s]+)\"?\\s*(?:,\\s*\"([^\"]*)\"\\s*)?\\)");
    private static final Pattern UNRESOLVED = Pattern.compile("(?i)resolution\\s*=\\s*\"?unresolved\"?");
    /** Link type names with their outward and inward descriptions, which linkedIssues also takes. */
    private static final Map<String, List<String>> LINK_TYPES = new HashMap<String, List<String>>();

    static {
        LINK_TYPES.put("relates", Arrays.asList("relates to", "relates to"));
        LINK_TYPES.put("blocks", Arrays.asList("blocks", "is blocked by"));
        LINK_TYPES.put("duplicate", Arrays.asList("duplicates", "is duplicated by"));
    }

    private final String authorization;
    private final Map<String, Integer> projects = new LinkedHashMap<String, Integer>();
    private final Map<String, JSONObject> issues = new LinkedHashMap<String, JSONObject>();
    private int ids;

    public JiraServer(String user, String password, String... projectKeys) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        for (String projectKey : projectKeys) {
            projects.put(projectKey, 0);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("usage: JiraServer PORT USER PASSWORD PROJECTKEY...");
            System.exit(2);
        }
        HttpServer server = new JiraServer(args[1], args[2], Arrays.copyOfRange(args, 3, args.length)).start(Integer.parseInt(args[0]));
        System.out.println("Jira stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Listens on 127.0.0.1 at the port, or a free one for 0. */
    public HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server;
    }

    /** An issue's state as the request log shows it, or null for an unknown key. */
    public synchronized String state(String key) {
        return issues.containsKey(key) ? issues.get(key).toJSONString() : null;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Object[] answer;
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                answer = new Object[] {401, null, null};
            } else {
                answer = answer(method, path, exchange.getRequestURI().getRawQuery(), IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            }
            byte[] body = answer[1] == null ? new byte[0] : JSONValue.toJSONString(answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println(method + " " + path + " " + answer[0] + (answer[2] == null ? "" : " " + state((String) answer[2])));
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** The status, the body and the touched issue's key. */
    private Object[] answer(String method, String path, String query, String body) throws Exception {
        JSONObject request = body.isEmpty() ? new JSONObject() : (JSONObject) JSONValue.parseWithException(body);
        if (method.equals("POST") && path.matches("/rest/api/(2|latest)/issue/?")) {
            return create((JSONObject) request.get("fields"));
        }
        // Only GET on the latest path reaches search in this stub, whereas Jira also serves search
        // under /rest/api/2 and accepts POST with a JSON body.
        if (method.equals("GET") && path.equals("/rest/api/latest/search")) {
            return search(parameter(query, "jql"));
        }
        if (method.equals("POST") && path.equals("/rest/api/latest/issueLink")) {
            return link(request);
        }
        Matcher issuePath = ISSUE_PATH.matcher(path);
        if (!issuePath.matches()) {
            return new Object[] {404, errorMessages("No resource " + method + " " + path), null};
        }
        String key = issuePath.group(1);
        JSONObject issue = issues.get(key);
        if (issue == null) {
            return new Object[] {404, errorMessages("Issue Does Not Exist"), null};
        }
        if (method.equals("PUT") && issuePath.group(2) == null) {
            return edit(issue, request);
        }
        if (method.equals("POST") && "/comment".equals(issuePath.group(2))) {
            // A comment keeps only id, body and visibility, whereas Jira's reply also gives the
            // author, the creation time and a self link.
            JSONObject comment = new JSONObject();
            comment.put("id", String.valueOf(++ids));
            comment.put("body", request.get("body"));
            if (request.get("visibility") != null) {
                comment.put("visibility", request.get("visibility"));
            }
            list(issue, "comments").add(comment);
            return new Object[] {201, comment, key};
        }
        if (method.equals("POST") && "/remotelink".equals(issuePath.group(2))) {
            JSONObject object = (JSONObject) request.get("object");
            JSONObject remoteLink = new JSONObject();
            remoteLink.put("id", ++ids);
            remoteLink.put("title", object == null ? null : object.get("title"));
            remoteLink.put("url", object == null ? null : object.get("url"));
            list(issue, "remotelinks").add(remoteLink);
            JSONObject created = new JSONObject();
            created.put("id", remoteLink.get("id"));
            return new Object[] {201, created, key};
        }
        return new Object[] {405, errorMessages("Method " + method + " is not allowed on " + path), key};
    }

    private Object[] create(JSONObject fields) {
        JSONObject errors = new JSONObject();
        String project = fields == null ? null : (String) value(fields.get("project"), "key");
        String summary = fields == null ? null : (String) fields.get("summary");
        if (project == null || !projects.containsKey(project)) {
            errors.put("project", "project is required");
        }
        if (summary == null || summary.trim().isEmpty()) {
            errors.put("summary", "You must specify a summary of the issue.");
        }
        // Issue type is never required in this stub, whereas Jira answers 400 when issuetype is
        // missing from the fields.
        if (!errors.isEmpty()) {
            JSONObject error = new JSONObject();
            error.put("errorMessages", new JSONArray());
            error.put("errors", errors);
            return new Object[] {400, error, null};
        }
        projects.put(project, projects.get(project) + 1);
        String key = project + "-" + projects.get(project);
        JSONObject issue = new JSONObject();
        issue.put("key", key);
        issue.put("id", String.valueOf(++ids));
        issue.put("summary", summary);
        issue.put("issuetype", value(fields.get("issuetype"), "name"));
        issue.put("description", fields.get("description"));
        issue.put("assignee", value(fields.get("assignee"), "name"));
        TreeSet<String> labels = new TreeSet<String>();
        if (fields.get("labels") instanceof JSONArray) {
            for (Object label : (JSONArray) fields.get("labels")) {
                labels.add((String) label);
            }
        }
        issue.put("labels", labels);
        issue.put("links", new JSONArray());
        issue.put("comments", new JSONArray());
        issue.put("remotelinks", new JSONArray());
        issue.put("fields", new JSONObject());
        issues.put(key, issue);
        JSONObject created = new JSONObject();
        created.put("id", issue.get("id"));
        created.put("key", key);
        return new Object[] {201, created, key};
    }

    private Object[] search(String jql) {
        List<JSONObject> found = new ArrayList<JSONObject>(issues.values());
        // This stub only understands clauses joined by AND in the few forms matched below and
        // rejects the rest, whereas Jira parses full JQL, including OR, NOT and ORDER BY.
        for (String clause : jql.trim().split("(?i)\\s+and\\s+")) {
            Matcher project = PROJECT.matcher(clause);
            Matcher issueKey = ISSUE_KEY.matcher(clause);
            Matcher issueType = ISSUE_TYPE.matcher(clause);
            Matcher linked = LINKED.matcher(clause);
            List<JSONObject> kept = new ArrayList<JSONObject>();
            if (project.matches()) {
                if (!projects.containsKey(project.group(1))) {
                    return new Object[] {400, errorMessages("The value '" + project.group(1) + "' does not exist for the field 'project'."), null};
                }
                for (JSONObject issue : found) {
                    if (((String) issue.get("key")).startsWith(project.group(1) + "-")) {
                        kept.add(issue);
                    }
                }
            } else if (issueKey.matches()) {
                if (!issues.containsKey(issueKey.group(1))) {
                    return new Object[] {400, errorMessages("An issue with key '" + issueKey.group(1) + "' does not exist for field 'issuekey'."), null};
                }
                for (JSONObject issue : found) {
                    if (issue.get("key").equals(issueKey.group(1))) {
                        kept.add(issue);
                    }
                }
            } else if (issueType.matches()) {
                for (JSONObject issue : found) {
                    if ((issueType.group(1) != null ? issueType.group(1) : issueType.group(2)).equalsIgnoreCase((String) issue.get("issuetype"))) {
                        kept.add(issue);
                    }
                }
            } else if (linked.matches()) {
                if (!issues.containsKey(linked.group(1))) {
                    return new Object[] {400, errorMessages("Issue '" + linked.group(1) + "' could not be found in function 'linkedIssues'."), null};
                }
                for (Object link : list(issues.get(linked.group(1)), "links")) {
                    JSONObject other = issues.get(((JSONObject) link).get("issue"));
                    if (found.contains(other) && !kept.contains(other) && (linked.group(2) == null
                            || LINK_TYPES.get(((String) ((JSONObject) link).get("type")).toLowerCase()).contains(linked.group(2).toLowerCase())
                            || linked.group(2).equalsIgnoreCase((String) ((JSONObject) link).get("type")))) {
                        kept.add(other);
                    }
                }
            } else if (UNRESOLVED.matcher(clause).matches()) {
                // The unresolved clause keeps every issue because issues in this stub carry no
                // resolution, whereas Jira drops resolved issues.
                kept = found;
            } else {
                return new Object[] {400, errorMessages("Error in the JQL Query: cannot read '" + clause + "'."), null};
            }
            found = kept;
        }
        JSONArray results = new JSONArray();
        for (JSONObject issue : found) {
            JSONObject fields = new JSONObject();
            fields.put("summary", issue.get("summary"));
            JSONObject result = new JSONObject();
            result.put("key", issue.get("key"));
            result.put("fields", fields);
            results.add(result);
        }
        // The answer holds only issues and total, with no paging, so total is just the number
        // returned, whereas Jira also gives startAt and maxResults and splits large results into
        // pages.
        JSONObject answer = new JSONObject();
        answer.put("issues", results);
        answer.put("total", results.size());
        return new Object[] {200, answer, null};
    }

    @SuppressWarnings("unchecked")
    private Object[] edit(JSONObject issue, JSONObject request) {
        JSONObject update = (JSONObject) request.get("update");
        if (update != null && update.get("labels") != null) {
            for (Object operation : (JSONArray) update.get("labels")) {
                JSONObject labelOperation = (JSONObject) operation;
                if (labelOperation.get("add") != null) {
                    ((TreeSet<String>) issue.get("labels")).add((String) labelOperation.get("add"));
                }
                if (labelOperation.get("remove") != null) {
                    ((TreeSet<String>) issue.get("labels")).remove(labelOperation.get("remove"));
                }
            }
        }
        JSONObject fields = (JSONObject) request.get("fields");
        if (fields != null) {
            // Fields other than assignee go unchecked into a side map, so a new summary here does
            // not change what search returns, whereas Jira checks each field against the edit
            // screen and updates the issue itself.
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                if (field.getKey().equals("assignee")) {
                    issue.put("assignee", value(field.getValue(), "name"));
                } else {
                    ((JSONObject) issue.get("fields")).put(field.getKey(), field.getValue());
                }
            }
        }
        return new Object[] {204, null, issue.get("key")};
    }

    private Object[] link(JSONObject request) {
        String type = (String) value(request.get("type"), "name");
        String inward = (String) value(request.get("inwardIssue"), "key");
        String outward = (String) value(request.get("outwardIssue"), "key");
        if (type == null || !LINK_TYPES.containsKey(type.toLowerCase())) {
            return new Object[] {404, errorMessages("No issue link type with name '" + type + "' found."), null};
        }
        if (!issues.containsKey(inward) || !issues.containsKey(outward)) {
            return new Object[] {404, errorMessages("Issue Does Not Exist"), null};
        }
        addLink(inward, type, outward);
        addLink(outward, type, inward);
        Object comment = value(request.get("comment"), "body");
        if (comment != null) {
            JSONObject linkComment = new JSONObject();
            linkComment.put("id", String.valueOf(++ids));
            linkComment.put("body", comment);
            list(issues.get(inward), "comments").add(linkComment);
        }
        return new Object[] {201, null, outward};
    }

    private void addLink(String from, String type, String to) {
        JSONObject link = new JSONObject();
        link.put("type", type);
        link.put("issue", to);
        list(issues.get(from), "links").add(link);
    }

    private static JSONArray list(JSONObject issue, String name) {
        return (JSONArray) issue.get(name);
    }

    private static Object value(Object object, String name) {
        return object instanceof JSONObject ? ((JSONObject) object).get(name) : null;
    }

    private static JSONObject errorMessages(String message) {
        JSONArray messages = new JSONArray();
        messages.add(message);
        JSONObject error = new JSONObject();
        error.put("errorMessages", messages);
        error.put("errors", new JSONObject());
        return error;
    }

    private static String parameter(String query, String name) throws Exception {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return "";
    }
}
