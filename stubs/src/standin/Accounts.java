package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static standin.Library.list;
import static standin.Library.map;

/**
 * Part of the stand-in server (see StandInServer): the account, annotation and banner server
 * (RestClient.BIS*). Users, passwords, profiles, linked remote logins and annotations are kept in
 * memory. Answers are JSON arrays: the result in element 0, or a failure as a second element
 * {"Error": [messages]} ({"error": [...]} for users/profile POST).
 */
final class Accounts {

    private static final class User {
        long id;
        String firstName;
        String lastName;
        String username;
        String email;
        String password;
        String emailUpdates;
        final Map<String, String> profile = new LinkedHashMap<>();
        final Map<String, Long> profileIds = new LinkedHashMap<>();
    }

    private static final class Remote {
        long id;
        long userId;
        String remoteId;
        String remoteType;
    }

    private static final class Annotation {
        long id;
        long userId;
        String type;
        String damId;
        String bookId;
        int chapter;
        int verse;
        String value;
        boolean deleted;
        long updated;
    }

    private static final String[] TYPES = { "bookmark", "highlight", "note" };

    private final Library library;
    private final List<User> users = new ArrayList<>();
    private final List<Remote> remotes = new ArrayList<>();
    private final List<Annotation> annotations = new ArrayList<>();
    private long nextUserId = 1001;
    private long nextId = 1;

    Accounts(Library library) {
        this.library = library;
    }

    /**
     * The answer to one request, or null for an unknown path.
     */
    synchronized List<Object> handle(String method, String path, Map<String, String> p, String base) {
        switch (method + " " + path) {
            case "GET ping": return list(map("status", "ok"));
            case "POST users/user": return signUp(p);
            case "PUT users/user": return updateUser(p);
            case "POST users/login": return login(p);
            case "PUT users/login": return remoteLogin(p);
            case "GET users/profile": return profile(p);
            case "POST users/profile": return setProfileField(p);
            case "GET users/remote": return remotes(p);
            case "POST users/remote": return addRemote(p);
            case "DELETE users/remote": return deleteRemote(p);
            case "GET annotations/list": return annotationList(p);
            case "GET banners/banner": return library.banners(p, base);
            default:
        }
        if (path.startsWith("annotations/") && isType(path.substring("annotations/".length()))) {
            String type = path.substring("annotations/".length());
            switch (method) {
                case "GET": return annotationPage(type, p);
                case "POST": return saveAnnotation(type, p);
                case "DELETE": return deleteAnnotation(type, p);
                default:
            }
        }
        return null;
    }

    /* Users */

    private List<Object> signUp(Map<String, String> p) {
        String email = trim(p.get("email"));
        String problem = checkEmail(email, null);
        if (problem == null && empty(p.get("password"))) {
            problem = "A password is required.";
        }
        if (problem == null && !empty(p.get("username")) && userByLogin(p.get("username")) != null) {
            problem = "That username is already taken.";
        }
        if (problem != null) {
            return error("Error", problem);
        }
        User user = newUser(p.get("first_name"), p.get("last_name"), p.get("username"), email);
        user.password = p.get("password");
        user.emailUpdates = p.get("email_updates");
        return userAnswer(user);
    }

    private List<Object> login(Map<String, String> p) {
        User user = userByLogin(trim(p.get("login")));
        if (user == null || user.password == null || !user.password.equals(p.get("password"))) {
            return error("Error", "Invalid e-mail address or password.");
        }
        return userAnswer(user);
    }

    /**
     * Sign-up (with first_name/last_name) or login through a Facebook or Google+ identity. A login
     * with an identity not linked before, whose e-mail belongs to an account, links it to that
     * account and answers "Invalid remote id" once; the app then asks again and is let in.
     */
    private List<Object> remoteLogin(Map<String, String> p) {
        String remoteId = p.get("remote_id");
        String remoteType = p.get("remote_type");
        String email = trim(p.get("email"));
        if (empty(remoteId) || empty(remoteType) || empty(p.get("remote_token"))) {
            return error("Error", "The remote login is incomplete.");
        }
        Remote remote = remote(remoteType, remoteId);
        if (p.containsKey("first_name")) {
            if (remote != null) {
                return error("Error", "This " + remoteType + " login is already registered. Please log in.");
            }
            String problem = checkEmail(email, null);
            if (problem != null) {
                return error("Error", problem);
            }
            User user = newUser(p.get("first_name"), p.get("last_name"), null, email);
            link(user, remoteId, remoteType);
            return userAnswer(user);
        }
        if (remote != null) {
            return userAnswer(user(String.valueOf(remote.userId)));
        }
        User user = userByLogin(email);
        if (user == null) {
            return error("Error", "No account uses the e-mail address " + email + ". Please sign up first.");
        }
        link(user, remoteId, remoteType);
        return error("Error", "Invalid remote id: this " + remoteType + " login was not linked to the account yet; it is linked now.");
    }

    private List<Object> updateUser(Map<String, String> p) {
        User user = user(p.get("id"));
        if (user == null) {
            return error("Error", "Unknown user.");
        }
        String email = trim(p.get("email"));
        if (!empty(email)) {
            String problem = checkEmail(email, user);
            if (problem != null) {
                return error("Error", problem);
            }
        }
        if (!empty(p.get("username"))) {
            User other = userByLogin(p.get("username"));
            if (other != null && other != user) {
                return error("Error", "That username is already taken.");
            }
        }
        if (!empty(p.get("first_name"))) {
            user.firstName = p.get("first_name");
        }
        if (!empty(p.get("last_name"))) {
            user.lastName = p.get("last_name");
        }
        if (!empty(p.get("username"))) {
            user.username = p.get("username");
        }
        if (!empty(email)) {
            user.email = email;
        }
        if (!empty(p.get("password"))) {
            user.password = p.get("password");
        }
        return list(map("status", "Success"));
    }

    private List<Object> profile(Map<String, String> p) {
        User user = user(p.get("user_id"));
        if (user == null) {
            return error("Error", "Unknown user.");
        }
        List<Object> fields = new ArrayList<>();
        for (Map.Entry<String, String> field : user.profile.entrySet()) {
            fields.add(map("field_name", field.getKey(), "field_value", field.getValue()));
        }
        return list(map("user_profile", fields));
    }

    private List<Object> setProfileField(Map<String, String> p) {
        User user = user(p.get("user_id"));
        if (user == null) {
            return error("error", "Unknown user.");
        }
        String name = p.get("field_name");
        if (empty(name)) {
            return error("error", "A field name is required.");
        }
        user.profile.put(name, p.get("field_value") != null ? p.get("field_value") : "");
        if (!user.profileIds.containsKey(name)) {
            user.profileIds.put(name, nextId++);
        }
        return list(map("id", String.valueOf(user.profileIds.get(name))));
    }

    /* Linked remote logins */

    private List<Object> remotes(Map<String, String> p) {
        User user = user(p.get("user_id"));
        if (user == null) {
            return error("Error", "Unknown user.");
        }
        List<Object> out = new ArrayList<>();
        for (Remote remote : remotes) {
            if (remote.userId == user.id && (p.get("remote_type") == null || p.get("remote_type").equals(remote.remoteType))) {
                out.add(map("id", String.valueOf(remote.id), "user_id", String.valueOf(remote.userId),
                        "remote_id", remote.remoteId, "remote_type", remote.remoteType));
            }
        }
        return list(map("user_remote", out));
    }

    private List<Object> addRemote(Map<String, String> p) {
        User user = user(p.get("user_id"));
        if (user == null || empty(p.get("remote_id")) || empty(p.get("remote_type"))) {
            return error("Error", user == null ? "Unknown user." : "The remote login is incomplete.");
        }
        Remote remote = remote(p.get("remote_type"), p.get("remote_id"));
        if (remote != null && remote.userId != user.id) {
            return error("Error", "This " + remote.remoteType + " login is linked to another account.");
        }
        if (remote == null) {
            remote = link(user, p.get("remote_id"), p.get("remote_type"));
        }
        return list(map("id", String.valueOf(remote.id)));
    }

    private List<Object> deleteRemote(Map<String, String> p) {
        for (Iterator<Remote> it = remotes.iterator(); it.hasNext();) {
            if (String.valueOf(it.next().id).equals(p.get("id"))) {
                it.remove();
                return list(map("Status", "Done"));
            }
        }
        return error("Error", "Unknown remote login.");
    }

    /* Annotations */

    /**
     * Counts (count_only=1), or the annotations of all types filtered by dam_id, book_id,
     * chapter_id, verse_id and updated (not before that GMT time); deleted ones only with
     * return_deleted. dbt_data=1 adds the verses, keyed dam -> book -> chapter -> verse.
     */
    private List<Object> annotationList(Map<String, String> p) {
        User user = user(p.get("user_id"));
        if (user == null) {
            return error("Error", "Unknown user.");
        }
        if ("1".equals(p.get("count_only"))) {
            Map<String, Object> counts = map();
            for (String type : TYPES) {
                int count = 0;
                for (Annotation annotation : annotations) {
                    if (annotation.userId == user.id && annotation.type.equals(type) && !annotation.deleted) {
                        count++;
                    }
                }
                counts.put(type, count);
            }
            return list(counts);
        }
        long since = -1;
        if (p.get("updated") != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                since = format.parse(p.get("updated")).getTime();
            } catch (ParseException e) {
                return error("Error", "The updated time must read yyyy-MM-dd HH:mm:ss.");
            }
        }
        boolean withDeleted = "true".equals(p.get("return_deleted")) || "1".equals(p.get("return_deleted"));
        Map<String, Object> result = map();
        Map<String, Object> dbtData = map();
        for (String type : TYPES) {
            List<Object> data = new ArrayList<>();
            for (Annotation a : annotations) {
                if (a.userId != user.id || !a.type.equals(type) || (a.deleted && !withDeleted)
                        || (p.get("dam_id") != null && !p.get("dam_id").equals(a.damId))
                        || (p.get("book_id") != null && !p.get("book_id").equals(a.bookId))
                        || (p.get("chapter_id") != null && !p.get("chapter_id").equals(String.valueOf(a.chapter)))
                        || (p.get("verse_id") != null && !p.get("verse_id").equals(String.valueOf(a.verse)))
                        || (since >= 0 && a.updated / 1000 * 1000 < since)) {
                    continue;
                }
                data.add(item(a));
                Map<String, Object> info = library.verseInfo(a.damId, a.bookId, a.chapter, a.verse);
                if (info != null) {
                    level(level(level(dbtData, a.damId), a.bookId), String.valueOf(a.chapter))
                            .put(String.valueOf(a.verse), list(info));
                }
            }
            result.put(type, map("data", data));
        }
        if ("1".equals(p.get("dbt_data"))) {
            result.put("dbt_data", dbtData);
        }
        return list(result);
    }

    /**
     * One page (offset, limit) of a user's annotations of one type, oldest first; dbt_data=1
     * gives each its verse.
     */
    private List<Object> annotationPage(String type, Map<String, String> p) {
        User user = user(p.get("user_id"));
        if (user == null) {
            return error("Error", "Unknown user.");
        }
        Integer offset = Library.number(p.get("offset"));
        Integer limit = Library.number(p.get("limit"));
        List<Object> page = new ArrayList<>();
        int index = 0;
        for (Annotation a : annotations) {
            if (a.userId != user.id || !a.type.equals(type) || a.deleted) {
                continue;
            }
            if (index++ < (offset != null ? offset : 0) || (limit != null && page.size() >= limit)) {
                continue;
            }
            Map<String, Object> item = item(a);
            Map<String, Object> info = library.verseInfo(a.damId, a.bookId, a.chapter, a.verse);
            if ("1".equals(p.get("dbt_data")) && info != null) {
                item.put("dbt_data", list(info));
            }
            page.add(item);
        }
        return list(map(type + "s", page));
    }

    /**
     * Adds the annotation of that type to the verse, or changes the one there; an empty note or
     * colour deletes the one there (the app's way of clearing that type on a verse), and does
     * nothing where there is none.
     */
    private List<Object> saveAnnotation(String type, Map<String, String> p) {
        User user = user(p.get("user_id"));
        Integer chapter = Library.number(p.get("chapter_id"));
        Integer verse = Library.number(p.get("verse_id"));
        String value = type.equals("note") ? p.get("note") : type.equals("highlight") ? p.get("color") : "";
        if (user == null) {
            return error("Error", "Unknown user.");
        }
        if (empty(p.get("dam_id")) || empty(p.get("book_id")) || chapter == null || verse == null) {
            return error("Error", "dam_id, book_id, chapter_id and verse_id are required.");
        }
        if (value == null) {
            return error("Error", "The " + (type.equals("note") ? "note" : "color") + " is required.");
        }
        Annotation annotation = null;
        for (Annotation a : annotations) {
            if (a.userId == user.id && a.type.equals(type) && !a.deleted && a.damId.equals(p.get("dam_id"))
                    && a.bookId.equals(p.get("book_id")) && a.chapter == chapter && a.verse == verse) {
                annotation = a;
            }
        }
        if (!type.equals("bookmark") && value.isEmpty()) {
            if (annotation == null) {
                return list();
            }
            annotation.deleted = true;
        } else if (annotation == null) {
            annotation = new Annotation();
            annotation.id = nextId++;
            annotation.userId = user.id;
            annotation.type = type;
            annotation.damId = p.get("dam_id");
            annotation.bookId = p.get("book_id");
            annotation.chapter = chapter;
            annotation.verse = verse;
            annotations.add(annotation);
        }
        annotation.value = value;
        annotation.updated = System.currentTimeMillis();
        return list(map("id", annotation.id));
    }

    private List<Object> deleteAnnotation(String type, Map<String, String> p) {
        for (Annotation a : annotations) {
            if (String.valueOf(a.id).equals(p.get("id")) && a.type.equals(type) && !a.deleted) {
                a.deleted = true;
                a.updated = System.currentTimeMillis();
                return list(map("Status", "Done"));
            }
        }
        return error("Error", "Unknown annotation.");
    }

    private static Map<String, Object> item(Annotation a) {
        Map<String, Object> item = map("id", String.valueOf(a.id), "user_id", String.valueOf(a.userId),
                "dam_id", a.damId, "book_id", a.bookId, "chapter_id", String.valueOf(a.chapter),
                "verse_id", String.valueOf(a.verse), "updated", Library.date(a.updated, "yyyy-MM-dd HH:mm:ss"),
                "status", a.deleted ? "deleted" : "active");
        if (a.type.equals("note")) {
            item.put("note", a.value);
        } else if (a.type.equals("highlight")) {
            item.put("color", a.value);
        }
        return item;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> level(Map<String, Object> parent, String key) {
        return (Map<String, Object>) parent.computeIfAbsent(key, k -> map());
    }

    /* Helpers */

    private User newUser(String firstName, String lastName, String username, String email) {
        User user = new User();
        user.id = nextUserId++;
        user.firstName = firstName;
        user.lastName = lastName;
        user.email = email;
        if (empty(username)) {
            // The local part of the e-mail, made unique with a number if needed
            String name = email.substring(0, email.indexOf('@'));
            username = name;
            for (int n = 2; userByLogin(username) != null; n++) {
                username = name + n;
            }
        }
        user.username = username;
        users.add(user);
        return user;
    }

    private Remote link(User user, String remoteId, String remoteType) {
        Remote remote = new Remote();
        remote.id = nextId++;
        remote.userId = user.id;
        remote.remoteId = remoteId;
        remote.remoteType = remoteType;
        remotes.add(remote);
        return remote;
    }

    private Remote remote(String remoteType, String remoteId) {
        for (Remote remote : remotes) {
            if (remote.remoteType.equals(remoteType) && remote.remoteId.equals(remoteId)) {
                return remote;
            }
        }
        return null;
    }

    private User user(String id) {
        for (User user : users) {
            if (String.valueOf(user.id).equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The user with that e-mail address (any case) or username. */
    private User userByLogin(String login) {
        for (User user : users) {
            if (login != null && (login.equalsIgnoreCase(user.email) || login.equals(user.username))) {
                return user;
            }
        }
        return null;
    }

    /** Why the e-mail address can't be used by that user (null: a new one), or null if it can. */
    private String checkEmail(String email, User user) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return "Please enter a valid e-mail address.";
        }
        for (User other : users) {
            if (other != user && email.equalsIgnoreCase(other.email)) {
                return "That e-mail address is already registered.";
            }
        }
        return null;
    }

    private static List<Object> userAnswer(User user) {
        return list(map("id", String.valueOf(user.id), "user_data", list(map("id", String.valueOf(user.id),
                "first_name", user.firstName, "last_name", user.lastName, "email", user.email, "username", user.username))));
    }

    private static List<Object> error(String key, String... messages) {
        return list(map(), map(key, list((Object[]) messages)));
    }

    private static boolean isType(String type) {
        for (String t : TYPES) {
            if (t.equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String trim(String s) {
        return s != null ? s.trim() : null;
    }
}
