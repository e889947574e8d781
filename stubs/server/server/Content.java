/*
 * Test support, part of the stand-in for the app's own news server (see NewsServer.java): sections and
 * their items, feeds, search, likes, comments and activity, flags, share links, magazines (create, edit,
 * flip in, contributors, invites), community groups, boards and the content guide.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static server.Accounts.*;
import static server.NewsServer.*;

/**
 * Keeps an in-memory news service (sections, items, likes, comments, votes, share counts, flags,
 * short links and magazine invites) in insertion-ordered maps, and answers the app's calls from
 * them. seed must run before any call: it stores every section first and then adds each section's
 * items in reverse, so the first item listed ends up on top. handle picks the work by call name;
 * the calls in its first switch also answer callers who are not signed in, and every other call
 * returns null without a signed-in user, as does an unknown call. Magazines, groups and boards are
 * all Sec records, and a Sec's owner and contributors decide who may see a private one, flip into
 * it or edit it. feed pages each requested section's items and closes the page with an EOS object
 * that holds the next pageKey.
 */
final class Content {
    static final String NOTIFICATIONS = "auth/flipboard/curator%2Fnotifications";
    static final String COVER_STORIES = "auth/flipboard/coverstories";
    /** The app's web site: the section links this server makes are on it, and the app opens them through resolve/flipboard/url/. */
    static final String SITE = "https://www.mainsite.example/";
    static final String RESOLVE = "resolve/flipboard/url/";
    /** The app's short-link host: the short links this server makes are on it, and the app has them lengthened (social/lengthenURL). */
    static final String SHORT = "https://shortlink.example/s/";

    /** A section: its description (remoteid, title, feedType, ...), its items (newest first) and, for magazines and boards, their owners' data. */
    static final class Sec {
        JsonObject meta;
        final List<String> items = new ArrayList<>();
        long owner = -1;
        final Set<Long> contributors = new LinkedHashSet<>();
        String inviteToken;
        final List<String> boardSections = new ArrayList<>(), exclusions = new ArrayList<>();
        int version = 1;
    }

    private final NewsServer server;
    private final Map<String, Sec> sections = new LinkedHashMap<>();
    private final Map<String, JsonObject> items = new LinkedHashMap<>();
    private final Map<String, Set<Long>> likes = new LinkedHashMap<>();
    /** The users who have read an item, by item id. */
    private final Map<String, Set<Long>> reads = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> comments = new LinkedHashMap<>();
    private final Map<String, Map<Long, String>> votes = new LinkedHashMap<>();
    private final Map<String, Integer> shares = new LinkedHashMap<>();
    private final List<JsonObject> flags = new ArrayList<>();
    private final Map<String, String> shortLinks = new LinkedHashMap<>();
    /** Magazines whose invite link a user has opened, by user id. */
    private final Map<Long, Set<String>> invited = new LinkedHashMap<>();

    Content(NewsServer server) {
        this.server = server;
    }

    private Accounts acc() {
        return server.accounts;
    }

    /** Seeds the sections first and their items after, so an item may link to any seeded section. */
    void seed(JsonArray seedSections) {
        Map<Sec, JsonArray> seedItemsOf = new LinkedHashMap<>();
        for (JsonElement e : seedSections) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Sec s = new Sec();
            seedItemsOf.put(s, o.remove("items").getAsJsonArray());
            s.meta = o;
            User owner = o.has("owner") ? acc().byUsername(o.remove("owner").getAsString()) : null;
            if (owner != null) {
                s.owner = owner.id;
                s.contributors.add(owner.id);
                s.inviteToken = server.nextId("invite");
                if ("community".equals(str(o, "feedType"))) owner.communities.add(str(o, "remoteid"));
            }
            sections.put(str(o, "remoteid"), s);
        }
        for (Map.Entry<Sec, JsonArray> e : seedItemsOf.entrySet()) {
            Sec s = e.getKey();
            User owner = acc().users.get(s.owner);
            for (int i = e.getValue().size() - 1; i >= 0; i--) {
                JsonObject item = e.getValue().get(i).getAsJsonObject();
                User author = item.has("author") ? acc().byUsername(item.remove("author").getAsString()) : owner;
                addItem(s, item, author);
            }
        }
    }

    /** Stores a new item at the top of a section; fills id, section, author and date. */
    private JsonObject addItem(Sec s, JsonObject item, User author) {
        String id = server.nextId("item-");
        item.addProperty("id", id);
        item.addProperty("service", "flipboard");
        item.addProperty("sectionID", str(s.meta, "remoteid"));
        item.addProperty("dateCreated", now());
        if (item.has("image") && item.get("image").isJsonPrimitive()) item.add("image", image(item.get("image").getAsString()));
        if (str(item, "sourceURL") != null && !item.has("sourceDomain")) item.addProperty("sourceDomain", str(item, "sourceURL").replaceAll("^\\w+://|/.*$", ""));
        if (author != null) {
            for (Map.Entry<String, JsonElement> a : acc().author(author, "post").entrySet()) {
                if (!a.getKey().equals("type") && !a.getKey().equals("dateCreated")) item.add(a.getKey(), a.getValue());
            }
        }
        if (item.has("items")) {
            for (JsonElement sub : item.getAsJsonArray("items")) {
                JsonObject so = sub.getAsJsonObject();
                so.addProperty("id", server.nextId("item-"));
                if (so.has("image") && so.get("image").isJsonPrimitive()) so.add("image", image(so.get("image").getAsString()));
            }
        }
        if (item.has("section") && item.get("section").isJsonPrimitive()) {
            Sec linked = sections.get(item.get("section").getAsString());
            if (linked != null) {
                item.add("section", feedSection(linked));
                JsonArray links = new JsonArray();
                JsonObject detail = link(linked);
                detail.addProperty("type", "link"); // the item's detail link, as the section item views read it
                links.add(detail);
                item.add("sectionLinks", links);
            }
        }
        items.put(id, item);
        s.items.add(0, id);
        return item;
    }

    // ------------------------------------------------------------------ section shapes

    JsonObject tocSection(String remoteid) {
        Sec s = sections.get(remoteid);
        if (s == null) {
            User u = acc().byId(remoteid.startsWith("flipboard/user") ? remoteid : null);
            return u != null ? obj("remoteid", remoteid, "title", u.realName, "sectionTitle", u.realName, "feedType", "profile", "service", "flipboard", "imageUrl", u.image, "userid", String.valueOf(u.id))
                    : obj("remoteid", remoteid, "service", "flipboard");
        }
        JsonObject o = obj("remoteid", remoteid, "title", str(s.meta, "title"), "sectionTitle", str(s.meta, "title"),
                "feedType", str(s.meta, "feedType"), "service", "flipboard", "imageUrl", str(s.meta, "imageURL"),
                "description", str(s.meta, "description"), "_private", isPrivate(s));
        if (isBoard(s)) {
            o.addProperty("boardId", str(s.meta, "boardId"));
            String root = str(s.meta, "rootTopic");
            o.add("rootTopic", root == null ? null : obj("remoteid", root, "feedType", "topic")); // the app reads a topic object
            JsonArray subs = new JsonArray();
            for (String id : s.boardSections) subs.add(tocSection(id));
            o.add("subsections", subs);
            o.addProperty("version", s.version);
        }
        if (s.owner >= 0) o.addProperty("userid", String.valueOf(s.owner));
        return o;
    }

    JsonObject link(Sec s) {
        return obj("type", str(s.meta, "feedType"), "feedType", str(s.meta, "feedType"), "service", "flipboard",
                "remoteid", str(s.meta, "remoteid"), "title", str(s.meta, "title"), "description", str(s.meta, "description"),
                "image", image(str(s.meta, "imageURL")), "_private", isPrivate(s));
    }

    private JsonObject feedSection(Sec s) {
        JsonObject o = link(s);
        o.addProperty("socialId", str(s.meta, "remoteid"));
        o.add("tileImage", image(str(s.meta, "imageURL")));
        return o;
    }

    private JsonObject magazine(Sec s, User me) {
        JsonObject o = tocSection(str(s.meta, "remoteid"));
        o.addProperty("magazineTarget", str(s.meta, "remoteid")); // the id the app flips into and edits by
        o.addProperty("magazineVisibility", str(s.meta, "magazineVisibility"));
        o.addProperty("magazineContributorsCanInviteOthers", "true".equals(str(s.meta, "magazineContributorsCanInviteOthers")));
        o.addProperty("imageURL", str(s.meta, "imageURL"));
        if (me != null && s.contributors.contains(me.id)) o.addProperty("inviteToken", s.inviteToken);
        User owner = acc().users.get(s.owner);
        if (owner != null) o.add("author", acc().author(owner, "author"));
        return o;
    }

    private static boolean isBoard(Sec s) {
        return "board".equals(str(s.meta, "feedType"));
    }

    private static boolean isPrivate(Sec s) {
        return "private".equals(str(s.meta, "magazineVisibility"));
    }

    /** A section seeded for one edition (locale) only is offered in that edition's guide and topics. */
    private static boolean inEdition(Sec s, String locale) {
        return str(s.meta, "edition") == null || str(s.meta, "edition").equals(locale);
    }

    private boolean canSee(Sec s, User me) {
        return !isPrivate(s) || (me != null && s.contributors.contains(me.id));
    }

    private Sec magazineFor(String target, User me) {
        Sec s = target == null ? null : sections.get(target);
        return s != null && me != null && s.contributors.contains(me.id) ? s : null;
    }

    // ------------------------------------------------------------------ calls

    Object handle(String call, Req r) {
        User me = acc().me(r);
        switch (call) {
            case "users/updateFeed":
                return feed(r, me);
            case "social/sectionSearch":
                return search(r, me);
            case "flipboard/sectionContentGuide":
                return contentGuide(r.p("section"), r.p("locale_cg"));
            case "social/activity":
            case "social/commentary":
            case "social/comments": {
                List<JsonElement> list = new ArrayList<>();
                for (String oid : r.all("oid")) list.add(activity(oid, me, call.equals("social/comments")));
                return ok("items", array(list));
            }
            case "social/lengthenURL": {
                String url = r.p("url", "");
                String code = url.replaceAll("^.*/s/", "");
                String longUrl = shortLinks.get(code);
                if (longUrl == null) return error(NOT_FOUND, "Not a short link of this server");
                return ok("result", obj("url", longUrl)); // the app reads result.url
            }
            case "curator/magazineContributors": {
                Sec s = sections.get(r.p("sectionid", ""));
                List<JsonElement> list = new ArrayList<>();
                if (s != null) for (Long id : s.contributors) if (id != s.owner) list.add(acc().author(acc().users.get(id), "contributor")); // the owner is the section's author
                return ok("contributors", array(list));
            }
            case "community/members": {
                List<JsonElement> list = new ArrayList<>();
                Sec group = sections.get(r.p("target", ""));
                for (User u : acc().users.values()) {
                    if (!u.communities.contains(r.p("target")) || ("experts".equals(r.p("filter")) && (group == null || group.owner != u.id))) continue;
                    list.add(acc().author(u, "member"));
                }
                JsonObject o = ok("contributors", array(list));
                o.add("pageKey", null);
                return o;
            }
            case "curator/magazines":
            case "curator/contributorMagazines": {
                User of = acc().byId(r.p(call.endsWith("contributorMagazines") ? "contributorid" : "ownerid"));
                List<JsonElement> list = new ArrayList<>();
                for (Sec s : sections.values()) {
                    if (of == null || !"magazine".equals(str(s.meta, "feedType")) || !canSee(s, me)) continue;
                    if (call.endsWith("contributorMagazines") ? s.contributors.contains(of.id) && s.owner != of.id : s.owner == of.id) list.add(magazine(s, me));
                }
                JsonObject o = ok("magazines", array(list));
                o.add("results", o.get("magazines"));
                return o;
            }
        }
        if (me == null) return null;
        switch (call) {
            case "social/like":
            case "social/unlike": {
                JsonObject item = items.get(r.p("oid", ""));
                if (item == null) return error(NOT_FOUND, "No such item");
                Set<Long> set = likes.computeIfAbsent(str(item, "id"), k -> new LinkedHashSet<>());
                if (call.endsWith("unlike")) set.remove(me.id);
                else if (set.add(me.id)) acc().notifyUser(acc().byId(str(item, "userid")), me, "like", "liked your flip", item);
                JsonObject done = ok();
                done.addProperty("code", 200); // the like reply's status, which the app checks
                return done;
            }
            case "social/reply": {
                JsonObject item = items.get(r.p("oid", ""));
                if (item == null) return error(NOT_FOUND, "No such item");
                if (r.p("text", "").trim().isEmpty()) return error(INVALID, "Empty comment");
                JsonObject c = acc().author(me, "comment");
                c.addProperty("id", server.nextId("comment-"));
                c.addProperty("text", r.p("text"));
                c.addProperty("parent", r.p("parent"));
                c.addProperty("canDelete", true);
                comments.computeIfAbsent(str(item, "id"), k -> new ArrayList<>()).add(c);
                acc().notifyUser(acc().byId(str(item, "userid")), me, "comment", "commented on your flip", item);
                return ok("result", c);
            }
            case "social/replyRemove": {
                JsonObject item = items.get(r.p("oid", ""));
                List<JsonObject> list = item == null ? null : comments.get(str(item, "id"));
                JsonObject c = find(list, r.p("target"));
                if (c == null) return error(NOT_FOUND, "No such comment");
                if (!String.valueOf(me.id).equals(str(c, "userid")) && !String.valueOf(me.id).equals(str(item, "userid"))) {
                    return error(INVALID, "Only the author can remove this comment");
                }
                list.remove(c);
                return ok();
            }
            case "social/vote":
                votes.computeIfAbsent(r.p("oid", ""), k -> new LinkedHashMap<>()).put(me.id, r.p("vote", "none"));
                return ok();
            case "social/flagItem":
                flags.add(obj("by", me.id, "oid", r.p("oid"), "section", r.p("section"), "url", r.p("url"),
                        "type", r.p("type"), "commentid", r.p("commentid"), "fuid", r.p("fuid")));
                return ok();
            case "social/shortenURL":
            case "social/reserveURL":
                return ok("result", shorten(r.p("url", server.baseUrl() + "reserved/" + server.nextId("r"))));
            case "social/shortenSection": {
                String sid = r.p("sectionid", "");
                Sec s = sections.get(sid);
                boolean invite = "inviteToContribute".equals(r.p("createAction")) && s != null && s.inviteToken != null
                        && (s.owner == me.id || (s.contributors.contains(me.id) && "true".equals(str(s.meta, "magazineContributorsCanInviteOthers"))));
                String permalink = SITE + "section/" + enc(sid) + (invite ? "?inviteToken=" + s.inviteToken : "");
                JsonObject o = ok("result", shorten(permalink));
                o.addProperty("permalink", permalink);
                return o;
            }
            case "social/compose":
            case "social/shareWithComment":
                return flip(call, r, me);
            case "social/share":
            case "social/save": {
                String oid = r.p("oid", "");
                if (!items.containsKey(oid)) return error(NOT_FOUND, "No such item");
                List<String> saved = me.readLater.get(r.p("service", ""));
                if (call.endsWith("share")) shares.merge(oid, 1, Integer::sum);
                else if (saved == null) return error(Accounts.NO_ACCOUNT, "No account at " + r.p("service", "that service"));
                else saved.add(oid);
                return ok();
            }
            case "social/destroy": {
                Sec s = magazineFor(r.p("target"), me);
                if (s == null) return error(INVALID, "Not your magazine");
                s.items.remove(r.p("oid", ""));
                return ok();
            }
            case "social/read":
            case "social/unread":
                if (r.p("sectionid", "").startsWith(NOTIFICATIONS) && call.equals("social/read")) me.unread = 0;
                for (String oid : r.all("oid")) {
                    Set<Long> readers = reads.computeIfAbsent(oid, k -> new LinkedHashSet<>());
                    if (call.equals("social/read")) readers.add(me.id);
                    else readers.remove(me.id);
                }
                return ok();
            case "social/getMyShareLists": {
                List<JsonElement> list = new ArrayList<>();
                for (Sec s : sections.values()) {
                    if (!s.contributors.contains(me.id)) continue;
                    JsonObject o = obj("remoteid", str(s.meta, "remoteid"), "title", str(s.meta, "title"), "sectionTitle", str(s.meta, "title"),
                            "imageURL", str(s.meta, "imageURL"), "service", "flipboard", "_private", isPrivate(s));
                    list.add(o);
                }
                JsonObject o = ok("items", array(list));
                o.add("results", o.get("items")); // the compose screen's share targets read "results"
                o.add("pageKey", null);
                return o;
            }
            case "social/sectionList": {
                // The root page of a service's lists is keyed by the service's id: the app's own lists are the
                // user's magazines and groups; other services' lists are unknown here.
                List<JsonElement> list = new ArrayList<>();
                for (Sec s : "flipboard".equals(r.p("pageKey")) ? sections.values() : java.util.Collections.<Sec>emptyList()) {
                    if (!s.contributors.contains(me.id) && !me.communities.contains(str(s.meta, "remoteid"))) continue;
                    list.add(obj("type", "feed", "remoteid", str(s.meta, "remoteid"), "title", str(s.meta, "title"), "sectionTitle", str(s.meta, "title"),
                            "description", str(s.meta, "description"), "imageURL", str(s.meta, "imageURL"), "feedType", str(s.meta, "feedType"),
                            "service", "flipboard", "private", isPrivate(s)));
                }
                JsonObject o = ok("results", array(list));
                o.add("pageKey", null);
                return o;
            }
            case "curator/createMagazine":
                return createMagazine(r, me);
            case "curator/editMagazine":
                return editMagazine(r, me);
            case "curator/destroyMagazine": {
                Sec s = sections.get(r.p("target", ""));
                if (s == null || s.owner != me.id) return error(INVALID, "Not your magazine");
                sections.remove(r.p("target"));
                return ok();
            }
            case "curator/acceptContributorInvite": {
                Sec s = sections.get(r.p("target", ""));
                if (s == null || s.inviteToken == null || !s.inviteToken.equals(r.p("inviteToken"))) return error(INVALID, "This invite is not valid");
                s.contributors.add(me.id);
                invited.getOrDefault(me.id, new LinkedHashSet<>()).remove(str(s.meta, "remoteid"));
                return ok("magazine", magazine(s, me));
            }
            case "curator/removeContributor": {
                Sec s = sections.get(r.p("target", ""));
                User who = acc().byId(r.p("contributorid"));
                if (s == null || who == null || (s.owner != me.id && who != me) || who.id == s.owner) return error(INVALID, "Cannot remove this contributor");
                s.contributors.remove(who.id);
                return ok();
            }
            case "curator/moveMagazineAfterMagazine": {
                Sec moved = sections.remove(r.p("moveId", ""));
                if (moved == null) return error(NOT_FOUND, "No such magazine");
                Map<String, Sec> copy = new LinkedHashMap<>();
                if (r.p("anchorId") == null) copy.put(str(moved.meta, "remoteid"), moved);
                for (Map.Entry<String, Sec> e : sections.entrySet()) {
                    copy.put(e.getKey(), e.getValue());
                    if (e.getKey().equals(r.p("anchorId"))) copy.put(str(moved.meta, "remoteid"), moved);
                }
                sections.clear();
                sections.putAll(copy);
                return ok();
            }
            case "community/join":
            case "community/unjoin":
            case "community/member": {
                Sec group = sections.get(r.p("target", ""));
                if (!call.endsWith("member") && (group == null || !"community".equals(str(group.meta, "feedType")))) return error(NOT_FOUND, "No such group");
                if (call.endsWith("unjoin")) me.communities.remove(r.p("target"));
                else if (call.endsWith("join")) me.communities.add(r.p("target"));
                User of = call.endsWith("member") && r.p("ownerid") != null ? acc().byId(r.p("ownerid")) : me;
                List<JsonElement> list = new ArrayList<>();
                if (of != null) for (String id : of.communities) if (sections.containsKey(id)) list.add(magazine(sections.get(id), me));
                return ok("communities", array(list));
            }
            case "flipboard/createBoard":
            case "flipboard/updateBoard":
            case "flipboard/boards":
            case "flipboard/deleteBoards":
            case "flipboard/customizeBoard":
            case "flipboard/recommendBoards":
                return boards(call, r, me);
        }
        return null;
    }

    private static JsonObject find(List<JsonObject> list, String id) {
        if (list != null) for (JsonObject o : list) if (String.valueOf(id).equals(str(o, "id"))) return o;
        return null;
    }

    private String shorten(String url) {
        for (Map.Entry<String, String> e : shortLinks.entrySet()) if (e.getValue().equals(url)) return SHORT + e.getKey();
        String code = Integer.toString(shortLinks.size() + 1, 36);
        shortLinks.put(code, url);
        return SHORT + code;
    }

    // ------------------------------------------------------------------ feeds

    /** A feed: for each requested section, its items from pageKey on, then an EOS object that carries the next pageKey. */
    private Object feed(Req r, User me) {
        List<JsonObject> out = new ArrayList<>();
        int limit = r.i("limit", 20), from = r.i("pageKey", 0);
        for (String sid : r.p("sections", "").split(",")) {
            if (sid.isEmpty()) continue;
            String real = resolve(sid);
            List<JsonObject> all = sectionItems(real, me);
            if (!real.equals(sid)) for (JsonObject o : all) o.addProperty("sectionID", sid);
            int end = Math.min(all.size(), from + limit);
            Sec s = sections.get(real);
            // the magazine's link with its invite token (as shared, or a short link lengthened to it) invites the reader
            if (s != null && me != null && s.inviteToken != null && decode(sid).matches("(?s).*[?&]inviteToken=" + java.util.regex.Pattern.quote(s.inviteToken) + "(&.*)?"))
                invited.computeIfAbsent(me.id, k -> new LinkedHashSet<>()).add(real);
            for (int i = from; i < end; i++) out.add(all.get(i));
            JsonObject eos = obj("sectionID", sid, "EOS", true);
            eos.addProperty("neverLoadMore", end >= all.size());
            eos.addProperty("pageKey", end >= all.size() ? null : String.valueOf(end));
            if (all.isEmpty()) eos.addProperty("noItemsText", "Nothing here yet");
            if (s != null && me != null && !s.contributors.contains(me.id) && invited.getOrDefault(me.id, java.util.Collections.<String>emptySet()).contains(real)) {
                User owner = acc().users.get(s.owner);
                eos.add("invite", obj("magazineTarget", real, "inviteToken", s.inviteToken, "title", str(s.meta, "title"),
                        "authorDisplayName", owner == null ? null : Accounts.displayName(owner)));
            }
            // the section's description and metadata: kind, title, its author (a profile's user) and owner's id,
            // a magazine's target, a group's join target and membership
            User author = s != null ? acc().users.get(s.owner) : real.startsWith("flipboard/user") ? acc().byId(real) : null;
            if (s != null) {
                eos.addProperty("feedType", str(s.meta, "feedType"));
                eos.addProperty("title", str(s.meta, "title"));
            } else if (author != null) {
                eos.addProperty("feedType", "profile");
                eos.addProperty("title", author.realName);
            }
            if (author != null) {
                eos.addProperty("userid", String.valueOf(author.id));
                eos.addProperty("authorDisplayName", author.realName);
                eos.addProperty("authorUsername", author.username);
            }
            if (s != null && "magazine".equals(str(s.meta, "feedType"))) eos.addProperty("magazineTarget", real);
            if (s != null && "community".equals(str(s.meta, "feedType"))) {
                eos.addProperty("joinTarget", real);
                eos.addProperty("isMember", me != null && me.communities.contains(real));
                eos.addProperty("authorDescription", str(s.meta, "description"));
                if (from == 0) out.add(groupSidebar(sid));
            }
            out.add(eos);
        }
        return stream(out);
    }

    /**
     * The section a web link names (resolve/flipboard/url/URL, URL a link of the site): its /section/NAME path gives the
     * section's id, or a section title in lower case with dashes, optionally followed by "-" and more; else sid itself.
     */
    private String resolve(String sid) {
        if (!sid.startsWith(RESOLVE)) return sid;
        String path = decode(sid.substring(RESOLVE.length())).replaceAll("^\\w+://[^/]*|[?#].*$", "");
        if (!path.startsWith("/section/")) return sid;
        String name = decode(path.substring("/section/".length()));
        if (sections.containsKey(name)) return name;
        for (Sec s : sections.values()) {
            String slug = String.valueOf(str(s.meta, "title")).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
            if (name.equals(slug) || name.startsWith(slug + "-")) return str(s.meta, "remoteid");
        }
        return sid;
    }

    /** A group's sidebar: its member count, as the group header's metric bar shows it. */
    private JsonObject groupSidebar(String sid) {
        int members = 0;
        for (User u : acc().users.values()) if (u.communities.contains(sid)) members++;
        JsonObject metric = obj("type", "contributors", "displayName", "Members", "value", String.valueOf(members), "raw", members);
        JsonObject group = obj("groupId", "members", "usageType", "magazines", "items", new JsonArray(),
                "renderHints", array(java.util.Collections.singletonList(obj("type", "sidebar"))), "metrics", array(java.util.Collections.singletonList(metric)));
        return obj("type", "sidebar", "sidebarType", "sidebar", "sectionID", sid, "groups", array(java.util.Collections.singletonList(group)));
    }

    private List<JsonObject> sectionItems(String sid, User me) {
        List<JsonObject> list = new ArrayList<>();
        Sec s = sections.get(sid);
        if (sid.startsWith(NOTIFICATIONS)) {
            if (me != null) list.addAll(me.notifications);
            if (me != null) me.unread = 0; // fetched, the notifications are seen: the app clears its count as they arrive
        } else if (sid.equals(COVER_STORIES)) {
            if (me != null) list.addAll(coverStories(me));
        } else if (s != null && isBoard(s)) {
            for (String sub : s.boardSections) list.addAll(sectionItems(sub, me));
        } else if (s != null && canSee(s, me)) {
            for (String id : s.items) {
                JsonObject item = items.get(id);
                User author = acc().byId(str(item, "userid"));
                if (item != null && (me == null || author == null || !me.blocked.contains(author.id))) list.add(readState(feedItem(item, sid), me));
            }
        } else if (sid.startsWith("flipboard/user")) {
            User u = acc().byId(sid);
            if (u != null) {
                for (Sec m : sections.values()) {
                    if (m.owner == u.id && "magazine".equals(str(m.meta, "feedType")) && canSee(m, me)) {
                        JsonObject detail = link(m);
                        detail.addProperty("type", "link"); // the item's detail link, as the section item views read it
                        list.add(obj("id", "link-" + str(m.meta, "remoteid"), "type", "section", "sectionID", sid, "service", "flipboard",
                                "title", str(m.meta, "title"), "section", feedSection(m), "sectionLinks", array(java.util.Collections.singletonList(detail))));
                    }
                }
                for (Sec m : sections.values()) { // then the user's flips, where the viewer may see them
                    if (isBoard(m) || !canSee(m, me)) continue;
                    for (String id : m.items) if (items.get(id) != null && String.valueOf(u.id).equals(str(items.get(id), "userid"))) list.add(feedItem(items.get(id), sid));
                }
            }
        }
        return list;
    }

    /** A signed-in user's read state of an item: the app marks it read when it is opened. */
    private JsonObject readState(JsonObject item, User me) {
        item.addProperty("canRead", me != null);
        item.addProperty("isRead", me != null && reads.getOrDefault(str(item, "id"), java.util.Collections.<Long>emptySet()).contains(me.id));
        return item;
    }

    /** The cover stories: the items of the sections the user follows (the TOC of the state, and the favorites), taken from each in turn. */
    private List<JsonObject> coverStories(User me) {
        Set<String> followed = new LinkedHashSet<>(tocIds(me.stateData));
        for (JsonObject f : me.favorites) followed.add(str(f, "remoteid"));
        List<List<JsonObject>> feeds = new ArrayList<>();
        for (String id : followed) if (id != null && sections.containsKey(id)) feeds.add(sectionItems(id, me));
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0, taken = 1; taken > 0; i++) {
            taken = 0;
            for (List<JsonObject> feed : feeds) {
                if (i < feed.size()) {
                    list.add(feedItem(feed.get(i), COVER_STORIES));
                    taken++;
                }
            }
        }
        return list;
    }

    private JsonObject feedItem(JsonObject item, String sid) {
        JsonObject o = item.deepCopy();
        o.addProperty("sectionID", sid);
        return o;
    }

    /** The social activity of an item: like, comment and share counts with the likes and comments themselves. */
    private JsonObject activity(String oid, User me, boolean commentsOnly) {
        JsonObject o = new JsonObject();
        o.addProperty("id", oid);
        JsonArray list = new JsonArray();
        Set<Long> liked = likes.getOrDefault(oid, java.util.Collections.<Long>emptySet());
        if (!commentsOnly) for (Long id : liked) list.add(acc().author(acc().users.get(id), "like"));
        List<JsonObject> cs = comments.getOrDefault(oid, java.util.Collections.<JsonObject>emptyList());
        for (JsonObject c : cs) {
            JsonObject copy = c.deepCopy();
            copy.addProperty("canDelete", me != null && String.valueOf(me.id).equals(str(c, "userid")));
            int score = 0;
            for (String v : votes.getOrDefault(str(c, "id"), java.util.Collections.<Long, String>emptyMap()).values()) score += "up".equalsIgnoreCase(v) ? 1 : "down".equalsIgnoreCase(v) ? -1 : 0;
            copy.addProperty("voteCount", score);
            if (me != null) copy.addProperty("userVoteState", votes.getOrDefault(str(c, "id"), java.util.Collections.<Long, String>emptyMap()).get(me.id));
            list.add(copy);
        }
        o.add("commentary", list);
        o.addProperty("likeCount", liked.size());
        o.addProperty("commentCount", cs.size());
        o.addProperty("shareCount", shares.getOrDefault(oid, 0));
        o.add("commentsPageKey", null);
        Sec s = sections.get(oid);
        if (s != null) {
            int subscribers = 0;
            for (User u : acc().users.values()) if (findFavorite(u, oid) >= 0) subscribers++;
            o.addProperty("subscribersCount", subscribers);
        }
        return o;
    }

    // ------------------------------------------------------------------ search and the content guide

    private Object search(Req r, User me) {
        String q = r.p("q", "").trim().toLowerCase(Locale.ROOT);
        String seeMore = r.p("see_more");
        Map<String, List<JsonElement>> byCategory = new LinkedHashMap<>();
        if (!q.isEmpty()) {
            for (Sec s : sections.values()) {
                if (!canSee(s, me) || !String.valueOf(str(s.meta, "title")).toLowerCase(Locale.ROOT).contains(q)) continue;
                String feedType = str(s.meta, "feedType");
                String category = "feed".equals(feedType) ? "source" : feedType;
                byCategory.computeIfAbsent(category, k -> new ArrayList<>()).add(obj("remoteid", str(s.meta, "remoteid"), "title", str(s.meta, "title"),
                        "imageURL", str(s.meta, "imageURL"), "feedType", feedType, "service", "flipboard", "description", str(s.meta, "description"), "category", category));
            }
            for (User u : acc().users.values()) {
                if (!(u.realName + " " + u.username).toLowerCase(Locale.ROOT).contains(q) || (me != null && me.blocked.contains(u.id))) continue;
                byCategory.computeIfAbsent("profile", k -> new ArrayList<>()).add(obj("remoteid", profileId(u), "title", u.realName,
                        "imageURL", u.image, "feedType", "profile", "service", "flipboard", "description", "@" + u.username, "category", "profile"));
            }
        }
        List<JsonObject> out = new ArrayList<>();
        for (Map.Entry<String, List<JsonElement>> e : byCategory.entrySet()) {
            if (seeMore != null && !seeMore.equals(e.getKey())) continue;
            List<JsonElement> found = e.getValue();
            boolean more = seeMore == null && found.size() > 3;
            JsonObject c = obj("category", e.getKey(), "categoryTitle", e.getKey().substring(0, 1).toUpperCase(Locale.ROOT) + e.getKey().substring(1) + "s");
            c.add("searchResultItems", array(more ? found.subList(0, 3) : found));
            c.addProperty("moreResult", more ? e.getKey() : null);
            out.add(c);
        }
        if ("true".equals(r.p("nostream"))) return ok("stream", array(out)); // one object: the app's SearchResultStream
        return stream(out);
    }

    private JsonObject contentGuide(String sid, String locale) {
        Sec asked = sections.get(sid == null ? "" : sid);
        List<JsonElement> list = new ArrayList<>();
        for (Sec s : sections.values()) {
            if (s == asked || isPrivate(s) || !inEdition(s, locale) || asked == null || !str(s.meta, "feedType").equals(str(asked.meta, "feedType"))) continue;
            int followers = 0;
            for (User u : acc().users.values()) if (findFavorite(u, str(s.meta, "remoteid")) >= 0) followers++;
            list.add(obj("remoteid", str(s.meta, "remoteid"), "title", str(s.meta, "title"), "description", str(s.meta, "description"),
                    "image", image(str(s.meta, "imageURL")), "followers", followers));
        }
        return ok("items", array(list));
    }

    /** contentGuide.json of the edition (locale) the app asks for: the public sections grouped by kind, those of another edition left out. */
    JsonObject contentGuideFile(String locale) {
        Map<String, List<JsonElement>> groups = new LinkedHashMap<>();
        for (Sec s : sections.values()) {
            if (isPrivate(s) || isBoard(s) || !inEdition(s, locale)) continue;
            groups.computeIfAbsent(str(s.meta, "feedType"), k -> new ArrayList<>()).add(obj("remoteid", str(s.meta, "remoteid"), "title", str(s.meta, "title"),
                    "imageURL", str(s.meta, "imageURL"), "feedType", str(s.meta, "feedType"), "description", str(s.meta, "description"), "service", "flipboard"));
        }
        List<JsonElement> folders = new ArrayList<>();
        for (Map.Entry<String, List<JsonElement>> e : groups.entrySet()) {
            JsonObject f = obj("title", e.getKey(), "groupid", e.getKey());
            f.add("sections", array(e.getValue()));
            folders.add(f);
        }
        JsonObject o = new JsonObject();
        JsonArray editions = new JsonArray();
        for (JsonElement e : server.staticFiles.get("contentGuide.json").getAsJsonObject().getAsJsonArray("editions")) {
            JsonObject edition = e.getAsJsonObject().deepCopy();
            edition.addProperty("currentEdition", str(edition, "locale").equals(locale));
            editions.add(edition);
        }
        o.add("editions", editions);
        o.add("sections", array(folders));
        return o;
    }

    // ------------------------------------------------------------------ magazines and boards

    private JsonObject createMagazine(Req r, User me) {
        String title = r.p("title", "").trim();
        if (title.isEmpty()) return error(INVALID, "A magazine needs a title");
        Sec s = new Sec();
        String id = "flipboard/magazine%2F" + server.nextId("");
        s.meta = obj("remoteid", id, "title", title, "description", r.p("description", ""), "feedType", "magazine",
                "magazineVisibility", r.p("magazineVisibility", "public"), "magazineCategory", r.p("magazineCategory"),
                "magazineContributorsCanInviteOthers", "false", "imageURL", null);
        s.owner = me.id;
        s.contributors.add(me.id);
        s.inviteToken = server.nextId("invite");
        sections.put(id, s);
        JsonObject o = ok("magazine", magazine(s, me));
        o.addProperty("result", id);
        return o;
    }

    private JsonObject editMagazine(Req r, User me) {
        Sec s = sections.get(r.p("target", ""));
        if (s == null || !s.contributors.contains(me.id)) return error(INVALID, "Not your magazine");
        List<String> keys = r.all("key"), values = r.all("value");
        for (int i = 0; i < keys.size() && i < values.size(); i++) {
            String key = keys.get(i), value = values.get(i);
            if (key.equals("coverItemId")) {
                JsonObject cover = items.get(value);
                if (cover != null && cover.get("image") != null && cover.get("image").isJsonObject()) s.meta.addProperty("imageURL", str(cover.getAsJsonObject("image"), "largeURL"));
            } else {
                s.meta.addProperty(key, value);
            }
        }
        return ok("magazine", magazine(s, me));
    }

    /** Flip into magazines: a new post (with url) or status, or a copy of an existing item with a caption. */
    private JsonObject flip(String call, Req r, User me) {
        List<String> targets = new ArrayList<>(r.all("target"));
        if (targets.isEmpty() && r.p("sectionid") != null) targets.add(r.p("sectionid"));
        JsonObject original = items.get(r.p("oid", ""));
        if (call.endsWith("shareWithComment") && original == null) return error(NOT_FOUND, "No such item");
        String id = null;
        for (String target : targets) {
            Sec s = magazineFor(target, me);
            if (s == null) return error(INVALID, "You cannot flip into " + target);
            JsonObject item;
            if (original != null) {
                item = original.deepCopy();
                item.add("originalFlip", original.deepCopy());
                item.addProperty("caption", r.p("text"));
                shares.merge(str(original, "id"), 1, Integer::sum);
            } else {
                String url = r.p("url");
                item = obj("type", url == null ? "status" : "post", "text", r.p("message"), "title", url == null ? null : r.p("message"), "sourceURL", url);
            }
            item = addItem(s, item, me);
            id = str(item, "id");
            if (s.owner != me.id) acc().notifyUser(acc().users.get(s.owner), me, "addedPost", "flipped into " + str(s.meta, "title"), item);
        }
        return id == null ? error(INVALID, "No magazine to flip into") : ok("result", id);
    }

    private JsonObject boards(String call, Req r, User me) {
        List<Sec> result = new ArrayList<>();
        Sec board = null;
        for (Sec s : sections.values()) if (isBoard(s) && s.owner == me.id && String.valueOf(r.p("boardId")).equals(str(s.meta, "boardId"))) board = s;
        switch (call) {
            case "flipboard/createBoard": {
                Sec s = new Sec();
                String boardId = server.nextId("board");
                s.meta = obj("remoteid", "flipboard/board%2F" + boardId, "boardId", boardId, "title", r.p("title", "Board"),
                        "description", r.p("description", ""), "feedType", "board", "rootTopic", r.p("rootTopic"), "imageURL", null);
                s.owner = me.id;
                s.contributors.add(me.id);
                s.boardSections.addAll(r.all("addSection"));
                if (r.p("rootTopic") != null && !s.boardSections.contains(r.p("rootTopic"))) s.boardSections.add(0, r.p("rootTopic")); // a board made on a topic starts with it
                sections.put(str(s.meta, "remoteid"), s);
                result.add(s);
                break;
            }
            case "flipboard/updateBoard":
                if (board == null) return error(NOT_FOUND, "No such board");
                if (r.i("version", board.version) != board.version) return error(VERSION_CONFLICT, "The board changed elsewhere");
                for (String add : r.all("addSection")) if (!board.boardSections.contains(add)) board.boardSections.add(add);
                board.boardSections.removeAll(r.all("removeSection"));
                board.exclusions.addAll(r.all("addExclusion"));
                if (r.p("title") != null) board.meta.addProperty("title", r.p("title"));
                if (r.p("description") != null) board.meta.addProperty("description", r.p("description"));
                board.version++;
                result.add(board);
                break;
            case "flipboard/deleteBoards":
                if (board == null) return error(NOT_FOUND, "No such board");
                sections.remove(str(board.meta, "remoteid"));
                return ok();
            case "flipboard/boards":
                for (Sec s : sections.values()) {
                    if (isBoard(s) && s.owner == me.id && (r.p("boardIds") == null || r.p("boardIds").equals(str(s.meta, "boardId")))) result.add(s);
                }
                break;
            case "flipboard/customizeBoard":
            case "flipboard/recommendBoards": {
                // the known topics (for recommendations, less those already followed) as topic choices; the root topic stays, so it can be ticked again
                List<JsonElement> topics = new ArrayList<>();
                for (Sec s : sections.values()) {
                    String id = str(s.meta, "remoteid");
                    if (!"topic".equals(str(s.meta, "feedType")) || !inEdition(s, r.p("locale_cg")) || (call.endsWith("recommendBoards") && findFavorite(me, id) >= 0)) continue;
                    topics.add(obj("remoteid", id, "title", str(s.meta, "title"), "feedType", "topic", "imageURL", str(s.meta, "imageURL"), "preselect", false));
                }
                if (call.endsWith("recommendBoards")) return ok("recommendedResults", array(topics));
                JsonObject group = obj("title", "Topics");
                group.add("subsections", array(topics));
                JsonArray groups = new JsonArray();
                groups.add(group);
                return ok("groups", groups);
            }
        }
        List<JsonElement> list = new ArrayList<>();
        for (Sec s : result) list.add(tocSection(str(s.meta, "remoteid")));
        return ok("results", array(list));
    }
}
