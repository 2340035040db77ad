/*
 * Reads library.json and verses.txt once in the constructor into in-memory lists, and every answer
 * after that is built by scanning those lists, matching volumes by prefixes of their dam ids. The
 * only state that changes after construction is the session counter, which is raised under the
 * synchronized assetDetails.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Part of the stand-in server (see StandInServer): the sample library of stubs/data (catalogue in
 * library.json, verses in verses.txt, binary files under files/) and the answers of the content
 * API (RestClient.DBTGet), the rich-text API (com.mitemex.dbt), the video details server and the
 * banners, all computed from that data.
 */
final class Library {

    /** One verse line of verses.txt. */
    private static final class Verse {
        String dam8;
        String book;
        int chapter;
        int verse;
        String raw;
    }

    private final File dataDir;
    private final List<Map<String, Object>> languages;
    private final List<Map<String, Object>> countries;
    private final List<Map<String, Object>> versions;
    private final List<Map<String, Object>> films;
    private final List<Map<String, Object>> videos;
    private final List<Map<String, Object>> banners;
    private final List<Verse> verses = new ArrayList<>();
    private int sessions = 0;

    @SuppressWarnings("unchecked")
    Library(File dataDir) throws IOException {
        this.dataDir = dataDir;
        String json = new String(Files.readAllBytes(new File(dataDir, "library.json").toPath()), StandardCharsets.UTF_8);
        Map<String, Object> data = (Map<String, Object>) Json.parse(json);
        languages = (List<Map<String, Object>>) data.get("languages");
        countries = (List<Map<String, Object>>) data.get("countries");
        versions = (List<Map<String, Object>>) data.get("versions");
        films = (List<Map<String, Object>>) data.get("films");
        videos = (List<Map<String, Object>>) data.get("videos");
        banners = (List<Map<String, Object>>) data.get("banners");
        for (String line : Files.readAllLines(new File(dataDir, "verses.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // <dam8> <book> <chapter>:<verse> <text>
            String[] parts = line.split(" ", 4);
            String[] reference = parts[2].split(":");
            Verse verse = new Verse();
            verse.dam8 = parts[0];
            verse.book = parts[1];
            verse.chapter = Integer.parseInt(reference[0]);
            verse.verse = Integer.parseInt(reference[1]);
            verse.raw = parts[3];
            verses.add(verse);
        }
    }

    /* Content API: RestClient.DBTGet(path) */

    List<Object> dbt(String path, Map<String, String> p, String base) {
        switch (path) {
            case "library/volumelanguagefamily": return volumeLanguageFamilies(p);
            case "library/volume": return volumes(p, base);
            case "library/book": return bookList(p);
            case "library/chapter": return chapters(p);
            case "library/metadata": return metadata(p, base);
            case "library/asset": return assets(p, base);
            case "country/countrylang": return countryLanguages(p, base);
            case "text/verse": return verseList(p);
            case "text/search": return search(p, false);
            case "text/searchgroup": return search(p, true);
            case "audio/path": return audioPath(p);
            case "audio/location": return audioLocation(p, base);
            case "video/videolocation": return list(map("protocol", "http", "server", host(base)));
            case "video/videopath": return videoSegments(p, base, false);
            case "video/jesusfilm": return videoSegments(p, base, true);
            default: return null;
        }
    }

    private List<Object> volumeLanguageFamilies(Map<String, String> p) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> language : languages) {
            Set<Object> media = new LinkedHashSet<>();
            for (Map<String, Object> version : versions) {
                if (version.get("language_family_code").equals(language.get("language_family_code")) && richAllowed(version, p)) {
                    media.addAll(damIds(version).values());
                }
            }
            if (!media.isEmpty()) {
                Map<String, Object> item = new LinkedHashMap<>(language);
                item.put("media", new ArrayList<>(media));
                out.add(item);
            }
        }
        return out;
    }

    private List<Object> volumes(Map<String, String> p, String base) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> version : versions) {
            if (!richAllowed(version, p)) {
                continue;
            }
            for (Map.Entry<String, Object> dam : damIds(version).entrySet()) {
                String damId = dam.getKey();
                if ((p.get("media") != null && !p.get("media").equals(dam.getValue()))
                        || (p.get("language_code") != null && !damId.startsWith(p.get("language_code")))
                        || (p.get("version_code") != null && !damId.substring(3, 6).equals(p.get("version_code")))
                        || (p.get("dam_id") != null && !damId.startsWith(p.get("dam_id")))) {
                    continue;
                }
                Map<String, Object> item = map("dam_id", damId);
                for (String key : new String[] { "language_name", "language_english", "language_iso", "language_iso_name",
                        "language_family_code" }) {
                    item.put(key, version.get(key));
                }
                item.put("media", dam.getValue());
                for (String key : new String[] { "media_type", "version_code", "version_name", "volume_name", "rich",
                        "right_to_left" }) {
                    item.put(key, version.get(key));
                }
                Map<String, Object> font = font(version);
                if (font != null) {
                    item.put("font", map("id", font.get("id"), "name", font.get("name"), "base_url", base + "/files/fonts/",
                            "files", map("ttf", font.get("file")), "platforms", map("android", Boolean.TRUE)));
                }
                out.add(item);
            }
        }
        return out;
    }

    private List<Object> bookList(Map<String, String> p) {
        String damId = p.get("dam_id");
        Map<String, Object> version = catalogued(damId);
        List<Object> out = new ArrayList<>();
        if (version != null && damId.length() >= 8) {
            for (Map<String, Object> book : books(version)) {
                Set<Integer> chapters = chapterNumbers(damId.substring(0, 8), (String) book.get("book_id"));
                if (!chapters.isEmpty()) {
                    out.add(map("dam_id", fullDamId(version, damId), "book_id", appBookId(version, book), "book_name", book.get("book_name"),
                            "book_order", book.get("book_order"), "number_of_chapters", String.valueOf(chapters.size()),
                            "chapters", join(chapters)));
                }
            }
        }
        return out;
    }

    private List<Object> chapters(Map<String, String> p) {
        String damId = p.get("dam_id");
        String bookId = p.get("book_id");
        Map<String, Object> version = catalogued(damId);
        List<Object> out = new ArrayList<>();
        if (version != null && damId.length() >= 8) {
            for (Map<String, Object> book : books(version)) {
                if (bookId != null && !isBook(book, bookId)) {
                    continue;
                }
                for (int chapter : chapterNumbers(damId.substring(0, 8), (String) book.get("book_id"))) {
                    out.add(map("dam_id", fullDamId(version, damId), "book_id", appBookId(version, book), "chapter_id", String.valueOf(chapter),
                            "chapter_name", version.get("chapter_word") + " " + chapter));
                }
            }
        }
        return out;
    }

    private List<Object> metadata(Map<String, String> p, String base) {
        String damId = p.get("dam_id");
        Map<String, Object> version = catalogued(damId);
        if (version == null) {
            return list();
        }
        boolean audio = "audio".equals(damIds(version).get(damId)) && version.get("audio_mark") != null;
        Map<String, Object> item = map("mark", version.get(audio ? "audio_mark" : "mark"), "organization", version.get("organization"));
        Map<String, Object> font = font(version);
        if (font != null) {
            item.put("font_copyright", font.get("copyright"));
            item.put("font_url", base + "/files/fonts/" + font.get("file"));
        }
        return list(item);
    }

    private List<Object> assets(Map<String, String> p, String base) {
        String damId = p.get("dam_id");
        if (catalogued(damId) == null) {
            return list();
        }
        // Cover art then lies at <root_path>/<volume_id>/Art/<size>/<volume_id>.jpg (see file()).
        return list(map("server", host(base), "root_path", "/files/art", "volume_id", damId, "priority", "1"));
    }

    private List<Object> countryLanguages(Map<String, String> p, String base) {
        String size = p.get("img_size") != null ? p.get("img_size") : "80X60";
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> country : countries) {
            for (Object code : (List<?>) country.get("languages")) {
                Map<String, Object> language = language((String) code);
                String versionName = "";
                for (Map<String, Object> version : versions) {
                    if (code.equals(version.get("language_family_code")) && damIds(version).containsValue("text")) {
                        versionName = (String) version.get("version_name");
                        break;
                    }
                }
                out.add(map("lang_name", language.get("language_family_english"), "lang_code", code,
                        "version_name", versionName, "region", country.get("region"),
                        "country_primary", country.get("country_primary"),
                        "country_image", base + "/files/flags/" + size + "/" + country.get("flag"),
                        "iso_language_code", language.get("language_family_iso"),
                        "regional_lang_name", language.get("language_family_name"), "family_id", code,
                        "primary_country_name", country.get("primary_country_name")));
            }
        }
        return out;
    }

    private List<Object> verseList(Map<String, String> p) {
        String damId = p.get("dam_id");
        Map<String, Object> version = catalogued(damId);
        List<Object> out = new ArrayList<>();
        Map<String, Object> book = version != null ? book(version, p.get("book_id")) : null;
        if (book == null || damId.length() < 8) {
            return out;
        }
        Integer chapter = number(p.get("chapter_id"));
        Integer start = number(p.get("verse_start"));
        Integer end = number(p.get("verse_end"));
        for (Verse verse : verses) {
            if (verse.dam8.equals(damId.substring(0, 8)) && verse.book.equals(book.get("book_id"))
                    && (chapter == null || verse.chapter == chapter)
                    && (start == null || verse.verse >= start) && (end == null || verse.verse <= end)) {
                out.add(map("book_name", book.get("book_name"), "book_id", appBookId(version, book),
                        "book_order", book.get("book_order"), "chapter_id", String.valueOf(verse.chapter),
                        "verse_id", String.valueOf(verse.verse), "verse_text", plain(verse.raw)));
            }
        }
        return out;
    }

    /**
     * Every word of the query must begin a word of the verse (case, accents and tags ignored). The
     * search covers both testaments of the volume (all text dam ids sharing its volume code).
     */
    private List<Object> search(Map<String, String> p, boolean group) {
        String damId = p.get("dam_id");
        Map<String, Object> version = catalogued(damId);
        List<Verse> hits = new ArrayList<>();
        List<String> terms = words(p.get("query") != null ? p.get("query") : "");
        if (version != null && damId.length() == 10 && !terms.isEmpty()) {
            Set<String> dam8s = new TreeSet<>();
            for (Map.Entry<String, Object> dam : damIds(version).entrySet()) {
                if ("text".equals(dam.getValue()) && dam.getKey().charAt(7) == damId.charAt(7)) {
                    dam8s.add(dam.getKey().substring(0, 8));
                }
            }
            for (Verse verse : verses) {
                Map<String, Object> book = book(version, verse.book);
                if (!dam8s.contains(verse.dam8) || book == null
                        || (p.get("book_id") != null && !isBook(book, p.get("book_id")))) {
                    continue;
                }
                List<String> verseWords = words(plain(verse.raw).replaceAll("<[^>]*>", " "));
                boolean all = true;
                for (String term : terms) {
                    boolean found = false;
                    for (String word : verseWords) {
                        found = found || word.startsWith(term);
                    }
                    all = all && found;
                }
                if (all) {
                    hits.add(verse);
                }
            }
            hits.sort(Comparator.comparingInt((Verse v) -> Integer.parseInt((String) book(version, v.book).get("book_order")))
                    .thenComparingInt(v -> v.chapter).thenComparingInt(v -> v.verse));
        }
        List<Object> results = new ArrayList<>();
        if (group) {
            Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Verse verse : hits) {
                Map<String, Object> book = book(version, verse.book);
                Map<String, Object> entry = groups.get(verse.dam8 + verse.book);
                if (entry == null) {
                    entry = map("dam_id", verse.dam8 + damId.substring(8), "book_id", appBookId(version, book),
                            "book_name", book.get("book_name"), "book_order", book.get("book_order"), "results", "0");
                    groups.put(verse.dam8 + verse.book, entry);
                }
                entry.put("results", String.valueOf(Integer.parseInt((String) entry.get("results")) + 1));
            }
            results.addAll(groups.values());
        } else {
            Integer limit = number(p.get("limit"));
            Integer offset = number(p.get("offset"));
            int from = Math.min(offset != null ? offset : 0, hits.size());
            int to = limit != null ? Math.min(from + limit, hits.size()) : hits.size();
            for (Verse verse : hits.subList(from, to)) {
                Map<String, Object> book = book(version, verse.book);
                results.add(map("dam_id", verse.dam8 + damId.substring(8), "book_name", book.get("book_name"),
                        "book_id", appBookId(version, book), "book_order", book.get("book_order"),
                        "chapter_id", String.valueOf(verse.chapter), "verse_id", String.valueOf(verse.verse),
                        "verse_text", plain(verse.raw)));
            }
        }
        return list(list(map("total_results", String.valueOf(hits.size()))), results);
    }

    private List<Object> audioPath(Map<String, String> p) {
        String damId = p.get("dam_id");
        Map<String, Object> version = catalogued(damId);
        Map<String, Object> book = version != null ? book(version, p.get("book_id")) : null;
        Integer chapter = number(p.get("chapter_id"));
        if (book != null && chapter != null && "audio".equals(damIds(version).get(damId))) {
            String path = audioFile(damId, (String) book.get("book_id"), chapter);
            if (path != null) {
                return list(map("book_id", p.get("book_id"), "chapter_id", String.valueOf(chapter), "path", path));
            }
        }
        return list();
    }

    private List<Object> audioLocation(Map<String, String> p, String base) {
        if (p.get("protocol") != null && !p.get("protocol").equals("http")) {
            return list();
        }
        return list(map("protocol", "http", "server", host(base), "root_path", "/files/audio", "priority", "1"));
    }

    /**
     * The segments of a video volume, or only those covering the given book and chapter. Film
     * volumes (video/jesusfilm) give full addresses as "filename", others a "path" below the
     * video location.
     */
    private List<Object> videoSegments(Map<String, String> p, String base, boolean film) {
        List<Object> out = new ArrayList<>();
        Integer chapter = number(p.get("chapter_id"));
        for (Map<String, Object> video : videos) {
            String file = (String) video.get("video");
            int chapterStart = Integer.parseInt((String) video.get("chapter_start"));
            int chapterEnd = Integer.parseInt((String) video.get("chapter_end"));
            if (!video.get("dam_id").equals(p.get("dam_id"))
                    || (p.get("encoding") != null && !file.endsWith("." + p.get("encoding")))
                    || (p.get("book_id") != null && !video.get("book_id").equals(p.get("book_id")))
                    || (chapter != null && (chapter < chapterStart || chapter > chapterEnd))) {
                continue;
            }
            Map<String, Object> item = map("segment_order", video.get("segment_order"), "title", video.get("title"),
                    "book_id", video.get("book_id"));
            if (film) {
                item.put("filename", base + "/files/video/" + file);
            } else {
                item.put("path", "files/video/" + file);
            }
            for (String key : new String[] { "dratevan_ref_id", "dratevan_language_id", "chapter_start", "verse_start",
                    "chapter_end", "verse_end", "length" }) {
                item.put(key, video.get(key));
            }
            item.put("dratevan_boxart_urls", boxArt(base, video));
            // references: book -> chapter -> verse numbers, taken from the verses of that book (named
            // in its volume by the OSIS id or, in rich-text volumes, by its code)
            Map<String, Object> chapters = new LinkedHashMap<>();
            String book = (String) video.get("book_id");
            int verseStart = Integer.parseInt((String) video.get("verse_start"));
            int verseEnd = Integer.parseInt((String) video.get("verse_end"));
            for (Verse verse : verses) {
                if (verse.dam8.startsWith(((String) video.get("dam_id")).substring(0, 3))
                        && verse.chapter >= chapterStart && verse.chapter <= chapterEnd
                        && (verse.chapter != chapterStart || verse.verse >= verseStart)
                        && (verse.chapter != chapterEnd || verse.verse <= verseEnd) && inBook(verse, book)) {
                    @SuppressWarnings("unchecked")
                    List<Object> numbers = (List<Object>) chapters.computeIfAbsent(String.valueOf(verse.chapter), k -> list());
                    if (!numbers.contains(String.valueOf(verse.verse))) {
                        numbers.add(String.valueOf(verse.verse));
                    }
                }
            }
            item.put("references", map(book, chapters));
            out.add(item);
        }
        return out;
    }

    /* Rich-text API (com.mitemex.dbt) */

    List<Object> dbt3(String path, Map<String, String> p) {
        String damId = p.get("dam_id");
        Map<String, Object> version = damId != null && damId.length() >= 6 ? version(damId) : null;
        if (version == null) {
            return path.equals("/library/verse") || path.equals("/chapters") || path.equals("/paras") ? list() : null;
        }
        // The text editions the given (6, 8 or 10 character) dam id stands for
        Set<String> dam8s = new TreeSet<>();
        for (Map.Entry<String, Object> dam : damIds(version).entrySet()) {
            if ("text".equals(dam.getValue()) && dam.getKey().startsWith(damId.length() > 8 ? damId.substring(0, 8) : damId)) {
                dam8s.add(dam.getKey().substring(0, 8));
            }
        }
        List<Object> out = new ArrayList<>();
        switch (path) {
            case "/library/verse":
                if ("books".equals(p.get("resource"))) {
                    for (String dam8 : dam8s) {
                        for (Map<String, Object> book : books(version)) {
                            Set<Integer> chapters = chapterNumbers(dam8, (String) book.get("book_id"));
                            if (!chapters.isEmpty()) {
                                out.add(map("id", book.get("book_id"), "book_code", book.get("book_id"), "dam_id", dam8,
                                        "name", book.get("book_name"), "chapter_list", join(chapters),
                                        "sort_order", Integer.valueOf((String) book.get("book_order"))));
                            }
                        }
                    }
                }
                return out;
            case "/chapters": {
                Map<String, Object> book = book(version, p.get("book_code"));
                for (String dam8 : dam8s) {
                    for (int chapter : book != null ? chapterNumbers(dam8, (String) book.get("book_id")) : new TreeSet<Integer>()) {
                        Map<String, Object> item = map("number", String.valueOf(chapter));
                        // Audio of the same recording, if there is a file for it
                        for (Map.Entry<String, Object> dam : damIds(version).entrySet()) {
                            String audio = "audio".equals(dam.getValue()) && dam.getKey().startsWith(dam8)
                                    ? audioFile(dam.getKey(), (String) book.get("book_id"), chapter) : null;
                            if (audio != null) {
                                item.put("audio_path", audio.substring(audio.indexOf('/') + 1));
                            }
                        }
                        out.add(item);
                    }
                }
                return out;
            }
            case "/paras": {
                Map<String, Object> book = book(version, p.get("book_code"));
                Integer chapter = number(p.get("chapter_number"));
                if (book == null || chapter == null) {
                    return out;
                }
                List<Verse> chapterVerses = new ArrayList<>();
                for (Verse verse : verses) {
                    if (dam8s.contains(verse.dam8) && verse.book.equals(book.get("book_id")) && verse.chapter == chapter) {
                        chapterVerses.add(verse);
                    }
                }
                // One para per verse; "¶ " starts a paragraph, "[[...]]" becomes a note marker
                for (int i = 0; i < chapterVerses.size(); i++) {
                    Verse verse = chapterVerses.get(i);
                    String raw = verse.raw;
                    boolean begins = i == 0 || raw.startsWith("¶ ");
                    boolean ends = i == chapterVerses.size() - 1 || chapterVerses.get(i + 1).raw.startsWith("¶ ");
                    if (raw.startsWith("¶ ")) {
                        raw = raw.substring(2);
                    }
                    List<Object> markers = new ArrayList<>();
                    StringBuilder text = new StringBuilder();
                    int at = 0;
                    for (int open = raw.indexOf("[["); open >= 0; open = raw.indexOf("[[", at)) {
                        int close = raw.indexOf("]]", open);
                        text.append(raw, at, open);
                        markers.add(map("id", verse.dam8 + "_" + verse.book + "_" + chapter + "_" + verse.verse + "_" + markers.size(),
                                "position", String.valueOf(text.length()), "value", raw.substring(open + 2, close)));
                        at = close + 2;
                    }
                    text.append(raw.substring(at));
                    Map<String, Object> para = map("id", String.valueOf(i + 1), "verse_number", String.valueOf(verse.verse),
                            "chapter_number", String.valueOf(chapter), "style", "p", "para_type", "v", "begins", begins,
                            "value", text.toString(), "ends", ends, "book_code", book.get("book_id"));
                    if (!markers.isEmpty()) {
                        para.put("notemarkers", markers);
                    }
                    out.add(para);
                }
                return out;
            }
            default:
                return null;
        }
    }

    /* Video details (DrateVan getAssetDetails) */

    synchronized List<Object> assetDetails(Map<String, String> p, String base) {
        String refId = p.get("refId");
        Map<String, Object> asset = null;
        for (Map<String, Object> video : videos) {
            if (refId != null && refId.equals(video.get("dratevan_ref_id"))) {
                asset = video;
            }
        }
        for (Map<String, Object> film : films) {
            if (("1_" + film.get("dratevan_language_id") + "-jf-0-0").equals(refId)) {
                asset = film;
            }
        }
        if (asset == null) {
            return list();
        }
        // The address carries one parameter, the session of this request
        String uri = base + "/files/video/" + asset.get("video") + "?apiSessionId=" + (++sessions);
        return list(map("assetDetails", list(map("refId", refId,
                "name", asset.get(asset.containsKey("name") ? "name" : "title"), "length", asset.get("length"),
                "playerCode", list(map("rendition", map("videoBitrate", "400", "uri", uri))),
                "boxArtUrls", boxArt(base, asset)))));
    }

    /* Banners (BIS banners/banner) */

    List<Object> banners(Map<String, String> p, String base) {
        String today = date(System.currentTimeMillis(), "yyyy-MM-dd");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> banner : banners) {
            boolean active = ((String) banner.get("start_date")).compareTo(today) <= 0
                    && ((String) banner.get("end_date")).compareTo(today) >= 0;
            if ((p.get("platform") != null && !((List<?>) banner.get("platforms")).contains(p.get("platform")))
                    || (p.get("status") != null && p.get("status").equals("active") != active)) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>(banner);
            item.remove("platforms");
            out.add(item);
        }
        return list(map("base_url", base + "/files/banners/", "banners", out));
    }

    /* Files */

    /**
     * The data file for /files/<path>, or null. Cover art is asked for as
     * art/<volume_id>/Art/<size>/<volume_id>.jpg and flags as flags/<size>/<flag>; one image
     * serves every size.
     */
    File file(String path) {
        if (path.contains("..")) {
            return null;
        }
        String[] parts = path.split("/");
        if (parts[0].equals("art") && parts.length == 5 && parts[1].length() >= 6) {
            Map<String, Object> version = version(parts[1]);
            path = version != null ? "art/" + version.get("cover") : path;
        } else if (parts[0].equals("flags") && parts.length == 3) {
            path = "flags/" + parts[2];
        }
        File file = new File(new File(dataDir, "files"), path);
        return file.isFile() ? file : null;
    }

    /* Verse details for the annotation server */

    /**
     * verse_text, book_name and book_order of a verse, or null when the library lacks it.
     */
    Map<String, Object> verseInfo(String damId, String bookId, int chapter, int verseNumber) {
        Map<String, Object> version = damId != null && damId.length() >= 8 ? version(damId) : null;
        Map<String, Object> book = version != null ? book(version, bookId) : null;
        if (book != null) {
            for (Verse verse : verses) {
                if (verse.dam8.equals(damId.substring(0, 8)) && verse.book.equals(book.get("book_id"))
                        && verse.chapter == chapter && verse.verse == verseNumber) {
                    return map("verse_text", plain(verse.raw), "book_name", book.get("book_name"),
                            "book_order", book.get("book_order"));
                }
            }
        }
        return null;
    }

    /* Helpers */

    /** The version holding the dam id's language and version code (its first six characters). */
    private Map<String, Object> version(String damId) {
        for (Map<String, Object> version : versions) {
            for (String key : damIds(version).keySet()) {
                if (key.startsWith(damId.substring(0, 6))) {
                    return version;
                }
            }
        }
        return null;
    }

    /** The version of a dam id listed in the catalogue (full id, or its first 8 characters). */
    private Map<String, Object> catalogued(String damId) {
        if (damId != null && damId.length() >= 8) {
            Map<String, Object> version = version(damId);
            if (version != null) {
                for (String key : damIds(version).keySet()) {
                    if (damId.length() == 8 ? key.startsWith(damId) : key.equals(damId)) {
                        return version;
                    }
                }
            }
        }
        return null;
    }

    /** The full dam id for an 8-character one: its text edition (else any); a full one as it is. */
    private static String fullDamId(Map<String, Object> version, String damId) {
        String full = null;
        for (Map.Entry<String, Object> dam : damIds(version).entrySet()) {
            if (damId.length() < 10 && dam.getKey().startsWith(damId) && (full == null || "text".equals(dam.getValue()))) {
                full = dam.getKey();
            }
        }
        return full != null ? full : damId;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> damIds(Map<String, Object> version) {
        return (Map<String, Object>) version.get("dam_ids");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> books(Map<String, Object> version) {
        return (List<Map<String, Object>>) version.get("books");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> font(Map<String, Object> version) {
        return (Map<String, Object>) version.get("font");
    }

    private Map<String, Object> language(String code) {
        for (Map<String, Object> language : languages) {
            if (language.get("language_family_code").equals(code)) {
                return language;
            }
        }
        return map();
    }

    /** Whether the verse lies in that book, named by its OSIS id or (rich-text volumes) its code. */
    private boolean inBook(Verse verse, String book) {
        Map<String, Object> verseBook = book(version(verse.dam8), verse.book);
        return verseBook != null && isBook(verseBook, book);
    }

    /** A book of the version by its book id (the app's OSIS id, "John") or, for rich-text volumes, also its server code ("JHN"). */
    private static Map<String, Object> book(Map<String, Object> version, String id) {
        for (Map<String, Object> book : books(version)) {
            if (isBook(book, id)) {
                return book;
            }
        }
        return null;
    }

    private static boolean isBook(Map<String, Object> book, String id) {
        return id != null && (id.equals(book.get("book_id")) || id.equals(book.get("osis")));
    }

    /** The content API names the books of rich-text volumes by their OSIS id, as the app keeps them. */
    private static String appBookId(Map<String, Object> version, Map<String, Object> book) {
        return "1".equals(version.get("rich")) && book.get("osis") != null ? (String) book.get("osis") : (String) book.get("book_id");
    }

    private static boolean richAllowed(Map<String, Object> version, Map<String, String> p) {
        return !"1".equals(version.get("rich")) || "1".equals(p.get("rich"));
    }

    private Set<Integer> chapterNumbers(String dam8, String bookCode) {
        Set<Integer> chapters = new TreeSet<>();
        for (Verse verse : verses) {
            if (verse.dam8.equals(dam8) && verse.book.equals(bookCode)) {
                chapters.add(verse.chapter);
            }
        }
        return chapters;
    }

    /** "<dam_id>/<BOOK>_<chapter, 3 digits>.mp3" when that file is in files/audio. */
    private String audioFile(String damId, String bookCode, int chapter) {
        String path = damId + "/" + bookCode + "_" + String.format(Locale.US, "%03d", chapter) + ".mp3";
        return new File(new File(dataDir, "files/audio"), path).isFile() ? path : null;
    }

    private static List<Object> boxArt(String base, Map<String, Object> asset) {
        String uri = base + "/files/video/" + asset.get("boxart");
        return list(map("url", map("type", "Mobile cinematic low", "uri", uri)),
                map("url", map("type", "Mobile cinematic high", "uri", uri)));
    }

    /** The verse text without paragraph and footnote marks. */
    private static String plain(String raw) {
        String text = raw.startsWith("¶ ") ? raw.substring(2) : raw;
        return text.replaceAll("\\[\\[.*?\\]\\]", "");
    }

    private static List<String> words(String text) {
        String folded = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        List<String> words = new ArrayList<>();
        for (String word : folded.split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static String join(Set<Integer> numbers) {
        StringBuilder out = new StringBuilder();
        for (int n : numbers) {
            out.append(out.length() > 0 ? "," : "").append(n);
        }
        return out.toString();
    }

    static Integer number(String value) {
        try {
            return value != null ? Integer.valueOf(value.trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** host:port of a base address "http://host:port". */
    private static String host(String base) {
        return base.substring(base.indexOf("//") + 2);
    }

    static String date(long time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... items) {
        List<Object> list = new ArrayList<>();
        Collections.addAll(list, items);
        return list;
    }
}
