/*
 * Test support, part of the stand-in for the app's outside services (see NewsServer.java): the issue
 * tracker that debug builds file bug reports in (rest/api/2/ behind the `issues_baseurl` preference).
 * Its users are the news server's accounts; issues and their attachments are kept in memory.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.NewsServer.*;

final class Tracker {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    static final class Issue {
        String id, key;
        JsonObject fields;
        final List<JsonObject> attachments = new ArrayList<>();
    }

    private final NewsServer server;
    final Map<String, Issue> issues = new LinkedHashMap<>();

    Tracker(NewsServer server) {
        this.server = server;
    }

    /** rest/api/2/CALL...: seg holds the path segments after "rest/api/2". */
    Object handle(String[] seg, Req r) {
        if (seg.length == 2 && seg[0].equals("user") && seg[1].equals("search")) return findUsers(r.p("username", ""));
        if (seg.length == 1 && seg[0].equals("issue") && "POST".equals(r.method)) return create(r);
        if (seg.length == 3 && seg[0].equals("issue") && seg[2].equals("attachments") && "POST".equals(r.method)) return attach(issues.get(seg[1]), r);
        return failure(404, "No such call: " + r.path);
    }

    /** The accounts whose e-mail address or username contains the text. */
    private JsonArray findUsers(String text) {
        JsonArray found = new JsonArray();
        String q = text.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return found;
        for (Accounts.User u : server.accounts.users.values()) {
            if (u.email == null || !(u.email.toLowerCase(Locale.ROOT).contains(q) || u.username.toLowerCase(Locale.ROOT).contains(q))) continue;
            found.add(obj("emailAddress", u.email, "name", u.username, "key", u.username));
        }
        return found;
    }

    private Object create(Req r) {
        JsonObject fields;
        try {
            fields = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("fields");
        } catch (RuntimeException e) {
            fields = null;
        }
        if (fields == null) return failure(400, "The issue has no fields");
        String project = fields.has("project") ? str(fields.getAsJsonObject("project"), "key") : null;
        if (project == null || project.isEmpty()) return failure(400, "project: A project is required");
        String summary = str(fields, "summary");
        if (summary == null || summary.trim().isEmpty()) return failure(400, "summary: You must specify a summary of the issue.");
        Issue issue = new Issue();
        issue.id = server.nextId("");
        // Numbers come from the count of all issues held rather than from each project, so the
        // first issue of a second project gets 2; the public tracker counts each project's issues
        // on its own, starting at 1.
        issue.key = project + "-" + (issues.size() + 1);
        issue.fields = fields;
        issues.put(issue.key, issue);
        return obj("id", issue.id, "key", issue.key, "self", server.baseUrl() + "rest/api/2/issue/" + issue.id);
    }

    /** A multipart upload: every part with a file name becomes an attachment of the issue. */
    private Object attach(Issue issue, Req r) {
        if (issue == null) return failure(404, "Issue does not exist or you do not have permission to see it.");
        // Only the boundary in Content-Type is read here, unlike the public tracker's attachment
        // call, which refuses an upload that lacks its no-check token header.
        String type = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) return failure(400, "Not a multipart request");
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so part sizes are byte counts
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        JsonArray added = new JsonArray();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) continue;
            Matcher name = FILE_NAME.matcher(part.substring(0, headersEnd));
            if (!name.find()) continue;
            int size = part.length() - headersEnd - 4 - (part.endsWith("\r\n") ? 2 : 0);
            JsonObject a = obj("self", server.baseUrl() + "rest/api/2/attachment/" + server.nextId(""), "filename", name.group(1),
                    "size", String.valueOf(size), "created", String.valueOf(now()));
            issue.attachments.add(a);
            added.add(a);
        }
        return added;
    }

    private static NewsServer.Raw failure(int code, String message) {
        NewsServer.Raw out = new NewsServer.Raw();
        out.code = code;
        JsonArray messages = new JsonArray();
        messages.add(message);
        JsonObject o = new JsonObject();
        o.add("errorMessages", messages);
        out.body = GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
        return out;
    }
}
