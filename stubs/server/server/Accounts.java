/*
 * Test support, part of the stand-in for the app's own news server (see NewsServer.java): accounts
 * (sign up, log in, log out, checks, profile, avatar uploads), the user's state and carousel favorites
 * (the followed sections), following users, blocks, push registrations and notifications.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.NewsServer.*;

final class Accounts {
    // EXISTS is the app's CheckEmailResponse.ERRORCODE_ACCOUNT_ALREADY_EXISTS; 1103 is left out: the app reads it as a cancelled sign-in
    static final int NOT_LOGGED_IN = 1100, INVALID = 1101, NO_ACCOUNT = 1102, EXISTS = 1104,
            VERSION_CONFLICT = 1105, UNAVAILABLE = 1106, NOT_FOUND = 1107, WRONG_PASSWORD = 1108;

    static final class User {
        long id;
        String username, email, password, realName, description = "", image;
        boolean loggedIn, privateProfile, confirmedEmail;
        JsonObject stateData = new JsonObject();
        int stateRevision = 1, favoritesVersion = 1;
        final List<JsonObject> favorites = new ArrayList<>();
        final Set<Long> following = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Set<String> communities = new LinkedHashSet<>(), pushTokens = new LinkedHashSet<>();
        final List<JsonObject> notifications = new ArrayList<>(), negativePreferences = new ArrayList<>();
        /** The connected read-later services, each with the ids of the items saved to it. */
        final Map<String, List<String>> readLater = new LinkedHashMap<>();
        int unread;
    }

    private final NewsServer server;
    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private long nextUserId = 100;

    Accounts(NewsServer server) {
        this.server = server;
    }

    void seed(JsonArray seedUsers) {
        for (JsonElement e : seedUsers) {
            JsonObject o = e.getAsJsonObject();
            User u = create(str(o, "email"), str(o, "password"), str(o, "realName"), str(o, "username"));
            u.description = str(o, "description");
            u.image = str(o, "image");
        }
    }

    /** The seeded users' favorites, once the sections they name are seeded; they follow them too (the TOC of their state, cover stories first). */
    void seedFavorites(JsonArray seedUsers) {
        for (JsonElement e : seedUsers) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("favorites")) continue;
            User u = byEmail(str(o, "email"));
            for (JsonElement id : o.getAsJsonArray("favorites")) u.favorites.add(server.content.tocSection(id.getAsString()));
            JsonArray toc = new JsonArray();
            toc.add(server.content.tocSection(Content.COVER_STORIES));
            for (JsonObject f : u.favorites) toc.add(f.deepCopy());
            u.stateData.add("tocSections", toc);
        }
    }

    /** The remote ids of the sections the user follows: the TOC kept in the user's state. */
    static List<String> tocIds(JsonObject stateData) {
        List<String> ids = new ArrayList<>();
        JsonElement toc = stateData.get("tocSections");
        if (toc != null && toc.isJsonArray()) for (JsonElement t : toc.getAsJsonArray()) ids.add(str(t.getAsJsonObject(), "remoteid"));
        return ids;
    }

    /** The people whose profiles the TOC gains are followed (they hear of it), those it loses unfollowed. */
    private void followProfiles(User me, JsonObject before, JsonObject after) {
        Set<User> had = profiles(before), has = profiles(after);
        for (User u : has) if (!had.contains(u) && u != me && me.following.add(u.id)) notifyUser(u, me, "followYou", "followed you", null);
        for (User u : had) if (!has.contains(u)) me.following.remove(u.id);
    }

    /** The users whose profiles are in the TOC of a user's state. */
    private Set<User> profiles(JsonObject stateData) {
        Set<User> users = new LinkedHashSet<>();
        for (String id : tocIds(stateData)) if (id != null && id.contains("flipboard/user") && byId(id) != null) users.add(byId(id));
        return users;
    }

    private User create(String email, String password, String realName, String username) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        u.realName = realName;
        String base = username != null ? username : email.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9_]", "");
        u.username = base;
        for (int n = 2; byUsername(u.username) != null; n++) u.username = base + n;
        users.put(u.id, u);
        return u;
    }

    User byUsername(String name) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(name)) return u;
        return null;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    User byId(String id) {
        if (id == null) return null;
        try {
            return users.get(Long.parseLong(id.replaceAll("^.*%2F|^.*/", "")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The signed-in user the request's {uid} names, or null. */
    User me(Req r) {
        User u = byId(r.uid);
        return u != null && u.loggedIn ? u : null;
    }

    static JsonObject relogin() {
        JsonObject o = error(NOT_LOGGED_IN, "Please log in again");
        o.addProperty("action", "relogin");
        o.addProperty("service", "flipboard");
        return o;
    }

    /** The name of a read-later service of the config (only those can be connected here), else null. */
    private String readLaterName(String id) {
        for (JsonElement e : server.staticFiles.get("services.json").getAsJsonObject().getAsJsonArray("readLaterServices")) {
            if (id.equals(str(e.getAsJsonObject(), "id"))) return str(e.getAsJsonObject(), "displayName");
        }
        return null;
    }

    // ------------------------------------------------------------------ JSON shapes

    static JsonObject image(String url) {
        return url == null ? null : obj("smallURL", url, "mediumURL", url, "largeURL", url, "xlargeURL", url,
                "original_width", 400, "original_height", 400);
    }

    static String profileId(User u) {
        return "flipboard/user%2F" + u.id;
    }

    /** The user's full name, or the username of a user who gave none. */
    static String displayName(User u) {
        return u.realName != null ? u.realName : u.username;
    }

    /** The user as a section link (profiles, user lists, contributors' sections). */
    JsonObject link(User u) {
        return obj("type", "user", "feedType", "profile", "service", "flipboard", "remoteid", profileId(u),
                "userID", String.valueOf(u.id), "username", u.username, "title", u.realName,
                "description", u.description, "image", image(u.image), "_private", u.privateProfile);
    }

    /** The user as the author of a comment, like or flip (the Commentary shape). */
    JsonObject author(User u, String type) {
        JsonArray links = new JsonArray();
        links.add(link(u));
        return obj("type", type, "service", "flipboard", "userid", String.valueOf(u.id), "authorUsername", u.username,
                "authorDisplayName", u.realName, "authorImage", image(u.image), "sectionLinks", links,
                "dateCreated", now());
    }

    JsonObject service(User u) {
        return obj("service", "flipboard", "userid", String.valueOf(u.id), "screenname", u.username, "name", u.realName,
                "email", u.email, "confirmedEmail", u.confirmedEmail, "description", u.description,
                "profileImageUrl", u.image, "privateProfile", u.privateProfile, "remoteid", profileId(u), "profileSection", link(u));
    }

    /** The answer to every login-like call (UserInfo). */
    JsonObject userInfo(User u) {
        JsonObject o = ok();
        JsonArray services = new JsonArray();
        services.add(service(u));
        o.addProperty("userid", u.id);
        o.add("myServices", services);
        JsonArray readLater = new JsonArray();
        for (String id : u.readLater.keySet()) {
            readLater.add(obj("service", id, "userid", String.valueOf(u.id), "screenname", u.username, "name", u.realName));
        }
        o.add("myReadLaterServices", readLater);
        o.add("experiments", new JsonObject());
        o.addProperty("hasToc", !u.favorites.isEmpty());
        o.addProperty("privateProfile", u.privateProfile);
        o.add("loginDetails", new JsonObject());
        o.add("userInfo", o.deepCopy());
        return o;
    }

    JsonObject userList(Iterable<User> list) {
        List<JsonElement> items = new ArrayList<>();
        for (User u : list) items.add(link(u));
        JsonObject o = ok("items", array(items));
        o.add("pageKey", null);
        return o;
    }

    JsonObject state(User u) {
        JsonObject o = ok();
        o.addProperty("userid", u.id);
        o.addProperty("revision", u.stateRevision);
        o.add("state", obj("revision", u.stateRevision, "data", u.stateData));
        return o;
    }

    JsonObject favorites(User u) {
        JsonObject o = ok("results", array(u.favorites));
        o.addProperty("version", u.favoritesVersion);
        return o;
    }

    /** Stores a notification for `to` (type: like, comment, followYou or addedPost; item: the item it is about). */
    void notifyUser(User to, User from, String type, String text, JsonObject item) {
        if (to == null || to == from) return;
        JsonObject n = author(from, "status");
        n.addProperty("id", server.nextId("notification-"));
        n.addProperty("notificationType", type);
        n.addProperty("text", displayName(from) + " " + text);
        n.addProperty("sectionID", Content.NOTIFICATIONS);
        if (item != null) {
            JsonArray about = new JsonArray();
            about.add(item.deepCopy());
            n.add("referredByItems", about);
            n.addProperty("contentTitle", str(item, "title"));
            n.add("contentImage", item.get("image"));
        }
        to.notifications.add(0, n);
        to.unread++;
    }

    Object imageFile(String id) {
        byte[] data = images.get(id);
        if (data == null) return error(NOT_FOUND, "no such image");
        NewsServer.Raw out = new NewsServer.Raw();
        out.type = "image/jpeg";
        out.body = data;
        return out;
    }

    private String storeImage(Req r) {
        String id = server.nextId("image");
        images.put(id, r.body);
        return server.baseUrl() + "img/" + id;
    }

    // ------------------------------------------------------------------ calls

    Object handle(String call, Req r) {
        switch (call) {
            case "flipboard/connect":
                return connect(r.p("email"), r.p("password"), r.p("realName"), r.p("image"), true);
            case "flipboard/login":
                return connect(r.p("username"), r.p("password"), null, null, false);
            case "flipboard/connectWithSSOWithToken":
            case "flipboard/loginWithToken":
            case "users/xauthLogin":
            case "users/getApiToken":
            case "users/convertToken":
                return error(UNAVAILABLE, "Signing in with " + r.p("service", r.p("loginService", "that service")) + " is not available");
            case "flipboard/checkEmail": {
                String email = r.p("email", "");
                User u = byEmail(email);
                JsonObject o = u != null ? error(EXISTS, "An account with this email already exists") : ok();
                o.addProperty("valid", u == null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"));
                return o;
            }
            case "flipboard/checkUsername": {
                String name = r.p("username", "");
                JsonObject o = ok();
                o.addProperty("username", name);
                o.addProperty("available", byUsername(name) == null && name.matches("[A-Za-z0-9_]{1,30}"));
                return o;
            }
            case "social/unregisterNotification": {
                // the user is named by userid: the app sends this once it has switched away from that user
                User u = byId(r.p("userid"));
                if (u != null) u.pushTokens.remove(r.p("registrationId", ""));
                return ok();
            }
            case "users/services":
            case "users/nytimesCallback": {
                NewsServer.Raw page = new NewsServer.Raw();
                page.type = "text/html; charset=utf-8";
                String service = r.p("loginService", "");
                User u = me(r);
                String name = readLaterName(service);
                page.body = (u != null && name != null
                        ? "<html><body>Connect " + name + " to " + u.username + "? <a href=\"" + server.baseUrl() + "v1/users/connectService/"
                            + u.id + "?loginService=" + enc(service) + "\">Connect</a></body></html>"
                        : "<html><body>Signing in with other services is not available.</body></html>").getBytes();
                return page;
            }
        }
        User me = me(r);
        if (me == null) {
            // signed out: calls on the user's own data ask to log in again; public reads go on to Content
            return call.startsWith("flipboard/") || call.startsWith("social/") || call.startsWith("userstate/")
                    || call.startsWith("community/") || call.startsWith("curator/") ? needsUser(call) : null;
        }
        switch (call) {
            case "flipboard/logout":
                me.loggedIn = false;
                return ok();
            case "users/connectService": {
                // the sign-in page's Connect link: the browser is sent back to the app with the user's accounts
                String service = r.p("loginService", "");
                if (readLaterName(service) == null) return error(UNAVAILABLE, "Signing in with " + service + " is not available");
                me.readLater.putIfAbsent(service, new ArrayList<>());
                NewsServer.Raw back = new NewsServer.Raw();
                back.code = 302;
                back.headers.put("Location", "flipboard://yoyo?json=" + enc(GSON.toJson(userInfo(me))));
                return back;
            }
            case "flipboard/removeService":
                me.readLater.remove(r.p("service", ""));
                return ok();
            case "flipboard/userInfo":
                return userInfo(me);
            case "flipboard/authorizeToken":
                if (r.p("token", "").trim().isEmpty()) return error(INVALID, "No sign-in code");
                return ok("result", r.p("token"));
            case "flipboard/updateAccountProfile": {
                String username = r.p("username");
                if (username != null && !username.equalsIgnoreCase(me.username)) {
                    if (byUsername(username) != null) return error(EXISTS, "That username is taken");
                    me.username = username;
                } // generateUsername: every account already has one (made from the email at sign-up)
                if (r.p("realName") != null) me.realName = r.p("realName");
                if (r.p("description") != null) me.description = r.p("description");
                if (r.p("image") != null) me.image = r.p("image");
                if (r.p("privateProfile") != null) me.privateProfile = Boolean.parseBoolean(r.p("privateProfile"));
                return userInfo(me);
            }
            case "flipboard/updateEmail": {
                String email = r.p("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error(INVALID, "Please enter a valid email address");
                User other = byEmail(email);
                if (other != null && other != me) return error(EXISTS, "An account with this email already exists");
                me.email = email;
                me.confirmedEmail = false;
                return userInfo(me);
            }
            case "flipboard/uploadImage": {
                me.image = storeImage(r);
                return ok("result", me.image);
            }
            case "social/imageURL":
                return ok("result", storeImage(r));
            case "social/getState":
                return state(me);
            case "social/putState": {
                String data = r.p("data");
                if (data != null) {
                    JsonObject next = JsonParser.parseString(data).getAsJsonObject();
                    followProfiles(me, me.stateData, next);
                    me.stateData = next;
                }
                me.stateRevision++;
                return state(me);
            }
            case "userstate/getCarouselFavorites":
                return favorites(me);
            case "userstate/addCarouselFavorites":
            case "userstate/removeCarouselFavorites":
            case "userstate/moveCarouselFavorite":
                return changeFavorites(call, me, r);
            case "flipboard/negativePreferences":
                me.negativePreferences.add(obj("type", r.p("type"), "entity", r.p("entity"), "context", r.p("context"), "undo", r.p("undo")));
                return ok();
            case "social/follow":
            case "social/unfollow":
                for (String id : r.all("serviceUserid")) {
                    User other = byId(id);
                    if (other == null || other == me) continue;
                    if (call.endsWith("unfollow")) me.following.remove(other.id);
                    else if (me.following.add(other.id)) notifyUser(other, me, "followYou", "followed you", null);
                }
                return ok();
            case "social/followers": {
                User of = r.p("serviceUserid") != null ? byId(r.p("serviceUserid")) : me;
                List<User> list = new ArrayList<>();
                for (User u : users.values()) if (of != null && u.following.contains(of.id)) list.add(u);
                return userList(list);
            }
            case "social/follows": {
                User of = r.p("serviceUserid") != null ? byId(r.p("serviceUserid")) : me;
                List<User> list = new ArrayList<>();
                if (of != null) for (Long id : of.following) list.add(users.get(id));
                return userList(list);
            }
            case "social/suggestedFollows":
            case "social/suggestedFollowsFromEmail": {
                List<User> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (u == me || me.following.contains(u.id) || me.blocked.contains(u.id)) continue;
                    if (call.endsWith("Email") && !emailListed(r.all("email"), u)) continue;
                    list.add(u);
                }
                return userList(list);
            }
            case "social/block":
            case "social/unblock":
                for (String id : r.all("serviceUserid")) {
                    User other = byId(id);
                    if (other == null) continue;
                    if (call.equals("social/block")) me.blocked.add(other.id);
                    else me.blocked.remove(other.id);
                }
                return ok();
            case "social/blocks": {
                List<User> list = new ArrayList<>();
                for (Long id : me.blocked) list.add(users.get(id));
                return userList(list);
            }
            case "social/registerNotification":
                me.pushTokens.add(r.p("registrationId", ""));
                return ok();
            case "social/unreadCount": {
                JsonObject o = ok();
                o.addProperty("unreadCount", me.unread);
                o.addProperty("result", me.unread);
                return o;
            }
        }
        return null;
    }

    /** Whether the user's email is among the looked-up ones, which the app sends hashed (SHA-1 hex of the lower-cased address and "friend"). */
    private static boolean emailListed(List<String> hashed, User u) {
        if (u.email == null) return false;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest((u.email.toLowerCase() + "friend").getBytes(java.nio.charset.StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hashed.contains(hex.toString());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object needsUser(String call) {
        switch (call) {
            case "social/sectionSearch":
            case "social/lengthenURL":
            case "social/activity":
            case "social/commentary":
            case "social/comments":
            case "flipboard/sectionContentGuide":
            case "curator/magazineContributors":
            case "curator/magazines":
            case "curator/contributorMagazines":
            case "community/members":
            case "social/followers":
                return null; // readable without an account
        }
        return relogin();
    }

    /** Sign in (no realName) or sign up (realName given) with an email or username and a password. */
    /** Signs in; with mayCreate (connect) an unknown email gets a new account, and a known one needs its password. */
    private JsonObject connect(String login, String password, String realName, String image, boolean mayCreate) {
        if (login == null || login.isEmpty() || password == null || password.isEmpty()) {
            return error(INVALID, "Email and password are required");
        }
        User u = login.contains("@") ? byEmail(login) : byUsername(login);
        if (u == null && mayCreate) {
            if (!login.contains("@")) return error(INVALID, "Please enter a valid email address");
            u = create(login, password, realName, null);
            u.image = image;
        } else if (u == null) {
            return error(NO_ACCOUNT, "No account with that email or username");
        } else if (!u.password.equals(password)) {
            if (mayCreate) return error(EXISTS, "An account with this email already exists");
            JsonObject o = error(WRONG_PASSWORD, "Wrong password");
            o.add("loginDetails", obj("error", WRONG_PASSWORD)); // a number: the app reads UserInfo.LoginDetails.error as an int
            return o;
        }
        u.loggedIn = true;
        return userInfo(u);
    }

    private JsonObject changeFavorites(String call, User me, Req r) {
        if (r.i("version", me.favoritesVersion) != me.favoritesVersion) {
            JsonObject o = error(VERSION_CONFLICT, "Favorites changed elsewhere");
            o.add("favorites", favorites(me));
            o.addProperty("maxReached", false);
            return o;
        }
        if (call.endsWith("addCarouselFavorites")) {
            List<String> ids = new ArrayList<>(r.all("sections"));
            if (r.p("sectionId") != null) ids.add(r.p("sectionId"));
            long adding = ids.stream().distinct().filter(id -> findFavorite(me, id) < 0).count();
            if (me.favorites.size() + adding > server.staticFiles.get("config.json").getAsJsonObject().get("MaxFavoritesCount").getAsInt()) {
                JsonObject o = error(INVALID, "Home is full");
                o.add("favorites", favorites(me));
                o.addProperty("maxReached", true);
                return o;
            }
            for (String id : ids) {
                if (findFavorite(me, id) >= 0) continue;
                JsonObject toc = server.content.tocSection(id);
                if (r.p("sectionId") != null) {
                    if (r.p("title") != null) toc.addProperty("title", r.p("title"));
                    if (r.p("imageURL") != null) toc.addProperty("imageUrl", r.p("imageURL"));
                }
                me.favorites.add(toc);
            }
        } else if (call.endsWith("removeCarouselFavorites")) {
            for (String id : r.all("sections")) {
                int at = findFavorite(me, id);
                if (at >= 0) me.favorites.remove(at);
            }
        } else {
            int from = r.i("fromIndex", -1), to = r.i("toIndex", -1);
            if (from < 0 || to < 0 || from >= me.favorites.size() || to >= me.favorites.size()) return error(INVALID, "No such position");
            me.favorites.add(to, me.favorites.remove(from));
        }
        me.favoritesVersion++;
        JsonObject o = ok("favorites", favorites(me));
        o.addProperty("maxReached", false);
        return o;
    }

    static int findFavorite(User u, String remoteid) {
        for (int i = 0; i < u.favorites.size(); i++) if (remoteid.equals(str(u.favorites.get(i), "remoteid"))) return i;
        return -1;
    }
}
