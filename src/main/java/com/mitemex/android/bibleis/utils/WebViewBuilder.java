package com.mitemex.android.bibleis.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.dataclasses.TextSettings;
import com.mitemex.android.bibleis.datatables.TableFonts;
import com.mitemex.dbt.model.NoteMarker;
import com.mitemex.dbt.model.Para;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Used to format the bible text to be displayed in the web view
 */
public class WebViewBuilder {
    /**
     * Opening tag of the inner span that holds the verse number; both builders close it with
     * "</span> " right after the number and marker image.
     */
    private static String m_verse_span_open_tag;
    /**
     * Contains the image for the annotation markers (bookmark / note)
     */
    private static String m_annotation_marker_note;
    /**
     * Asset path of the icon for a verse with a bookmark but no note; set only when an Activity
     * was available.
     */
    private static String m_annotation_marker_bookmark;
    /**
     * Asset path of the icon for a verse with both a bookmark and a non-empty note.
     */
    private static String m_annotation_marker_note_bookmark;
    /**
     * CSS class given to the marker image when the verse has no bookmark or note, so the empty
     * image can be styled away.
     */
    private static String m_css_class_no_img;
    /**
     * CSS class given to the marker image when one of the three icons is shown.
     */
    private static String m_css_class_img;

    /**
     * Maps a verse number to how many HTML elements that verse was split into. Each build replaces
     * it with a new map, and it stays null until the first build runs.
     */
    private static HashMap<Integer, Integer> multiverseCount;

    /**
     * Sets the static string values
     *
     */
    private static void buildStaticStrings(Activity act) {
        // The check re-runs whenever any field is still null. When no Activity is passed, the
        // three icon paths stay null, so the strings are rebuilt on every later call until an
        // Activity is given.
        if(m_verse_span_open_tag == null || m_annotation_marker_bookmark == null ||
                m_annotation_marker_note == null || m_annotation_marker_note_bookmark == null ||
                m_css_class_img == null || m_css_class_no_img == null) {
            m_verse_span_open_tag = "<span class=\"verse-number\">";
            m_css_class_no_img = "verse-no-img";
            m_css_class_img = "verse-img";

            // Load annotation icons.
            if (act != null) {
                String directory;

                // Icon size is chosen from screen density: xhdpi screens and denser use the larger
                // graphics folder, and every other density falls back to mdpi.
                DisplayMetrics metrics = act.getResources().getDisplayMetrics();
                if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
                    directory = "webview_graphics/xhdpi/";
                }
                else {
                    directory = "webview_graphics/mdpi/";
                }

                // The paths are relative and end up in img src attributes, so they resolve against
                // the page's base location.
                m_annotation_marker_note = directory + "icon_note.png";
                m_annotation_marker_bookmark = directory + "icon_bookmark.png";
                m_annotation_marker_note_bookmark = directory + "icon_bookmark_note.png";
            }
        }
    }

    /**
     * Returns the number of verses that are positioned on the screen
     * @param iVerseNumber The verse number to get the count for
     * @return The stored count for the verse, or 1 if none is stored
     */
    public static int getVerseCount(int iVerseNumber) {
        // Needs a prior call to getRichWebText or getWebText, because only those create the map. A
        // verse that is absent, for example one never rendered, counts as a single element.
        return multiverseCount.containsKey(iVerseNumber) ? multiverseCount.get(iVerseNumber) : 1;
    }

    /**
     * Synchronized on the class because the build rewrites the static multiverseCount and reads
     * the static strings. Returns an empty string when listParas is null or empty. It also returns
     * no header when app is null.
     */
    public static synchronized String getRichWebText(
            Activity app,
            Chapter chapter, List<Para> listParas,
            String font_path, String fontfile,
            boolean bRTL,
            boolean bShowAnnotations,
            TextSettings text_settings) {
        StringBuilder sbText = new StringBuilder();
        buildStaticStrings(app);
        // A new map per build, so counts from an earlier chapter never leak into this one.
        multiverseCount = new HashMap<>();

        if (listParas != null && listParas.size() > 0) {
            String html_head = loadRichHtmlHeader(app, font_path, fontfile, text_settings, bRTL);
            if (html_head.length() > 0) {
                sbText.append(html_head);
            }

            boolean bNightMode = false;
            // Only mode 1 counts as night. It picks the dark highlight palette, which matches the
            // dark colours chosen in the header.
            if (text_settings != null && text_settings.day_night_mode == 1) {
                bNightMode = true;
            }
            HighlightColors highlightColors = new HighlightColors(app, bNightMode);

            // last_verse tracks the verse number of the previous verse paragraph, and
            // last_verse_cnt how many continuation paragraphs it has had. Both span the whole
            // loop, so a verse is recognised as continuing across paragraph boundaries.
            int last_verse = 0;
            int last_verse_cnt = 0;

            for (Para para : listParas) {
                // A paragraph that begins gets its own <p>, with the style used as the CSS class;
                // style "v" becomes class "verse".
                if (para.isBegins()) {
                    String para_class = para.getStyle();
                    if (para_class.equals("v")) {
                        para_class = "verse";
                    }
                    sbText.append("<p class=\"" + para_class + "\">");
                }
                // Logs every paragraph's book, chapter, id and text at error level.
                Log.e("TAG", para.getBookCode() + " " + para.getChapterNumber() + " " + para.getId() + " " + para.getText());
                if (para.getParaType() == null) {
                    Log.e("", "");
                }
                // Because && binds tighter than ||, a paragraph is treated as verse text when
                // either its paragraph type or its style is "v".
                if (para.getParaType() != null && para.getParaType().equals("v") || para.getStyle() != null && para.getStyle().equals("v")) {
                    String verse_text = para.getText();
                    List<NoteMarker> listNoteMarkers = para.getNoteMarkers();
                    if (listNoteMarkers == null) {
                        listNoteMarkers = new ArrayList<NoteMarker>();
                    }
                    Collections.sort(listNoteMarkers);
                    int last_mark_pos = -1;
                    int fixup = 0;
                    // Markers are sorted first so they go in by descending position (NoteMarker's
                    // order), so the text before each one is still unchanged and fixup stays 0.
                    // When two markers share a position, the second one goes one character earlier. For
                    // example, with text "abcdef" and two markers at 2, the first gives
                    // "ab[F1]cdef" and the second, moved to 1, gives "a[F2]b[F1]cdef".
                    for (NoteMarker notemarker : listNoteMarkers) {
                        // Positions arrive as strings and are parsed here; a non-numeric position
                        // throws out of the whole build, since nothing here catches it.
                        int mark_pos = Integer.parseInt(notemarker.getPosition());
                        if (mark_pos == last_mark_pos) {
                            mark_pos = Integer.parseInt(notemarker.getPosition()) - 1;
                        }
                        String notetext = notemarker.getValue();
                        // Markers with a null value or the literal text "null" add nothing and
                        // leave last_mark_pos unchanged.
                        if (notetext != null && !notetext.equals("null")) {
                            // Double quotes are escaped so the note text cannot end an attribute
                            // if it is placed inside one in the page.
                            notetext = notetext.replace("\"", "&quot;");

                            // Each footnote is a clickable icon that toggles a hidden span with id
                            // "n_" plus the marker id. Inside that span, a Close link toggles it
                            // back off, using the same id.
                            String footnote = "<span onClick=\"javascript:COM_HIDEF_BIS_ToggleVisible('n_" + notemarker.getId() + "',1);return false;\"><img class=\"footnote_image\" src=\"footnotes.png\"></span>" +
                                    "<span class=\"footnote\" style=\"display:none;\" id=\"n_" + notemarker.getId() + "\">" +
                                    notetext + "<span onClick=\"javascript:COM_HIDEF_BIS_ToggleVisible('n_" + notemarker.getId() + "',0);return false;\" class=\"footnote_close\">Close</span>" +
                                    "</span>";
                            int pos = mark_pos + fixup;
                            // Positions past the end are clamped, so a marker at 50 on a
                            // 30-character text goes after the last character.
                            if (pos > verse_text.length()) {
                                pos = verse_text.length();
                            }
                            if (pos >= 0) {
                                verse_text = verse_text.substring(0, pos) + footnote + verse_text.substring(pos, verse_text.length());
                            } else {
                                // A negative position, for example a second marker at 0 moved to
                                // -1, puts the footnote at the very start.
                                verse_text = footnote + verse_text.substring(0, verse_text.length());
                            }
                            last_mark_pos = mark_pos;
                        }
                    }

                    // Defaults mean no icon and the no-image class, used when annotations are
                    // hidden or the verse has none.
                    String annotation_marker_src = "";
                    String annotation_css_class = m_css_class_no_img;
                    Annotation m_annotation = null;
                    if (bShowAnnotations) {
                        if (chapter != null) {
                            try {
                                // A verse number that is not an integer is logged and leaves the
                                // verse without annotation.
                                m_annotation = DBUser.getAnnotation(app, chapter, Integer.parseInt(para.getVerseNumber()));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (m_annotation != null) {
                            // A bookmark takes the combined icon if a non-empty note also exists.
                            // A note alone takes the note icon. A highlight alone sets no icon.
                            if (m_annotation.bookmark) {
                                if (m_annotation.note != null && m_annotation.note.length() > 0) {
                                    annotation_marker_src = m_annotation_marker_note_bookmark;
                                    annotation_css_class = m_css_class_img;
                                } else {
                                    annotation_marker_src = m_annotation_marker_bookmark;
                                    annotation_css_class = m_css_class_img;
                                }
                            } else if (m_annotation.note != null && m_annotation.note.length() > 0) {
                                annotation_marker_src = m_annotation_marker_note;
                                annotation_css_class = m_css_class_img;
                            }
                        }
                    }
                    // The image id "verse_N_img" lets page script find the marker of verse N. The
                    // image is only added to the first paragraph of a verse.
                    String annotation_marker_img = "<img id=\"verse_" + para.getVerseNumber() + "_img\" "
                            + "class=\"" + annotation_css_class + "\" "
                            + " src=\"" + annotation_marker_src + "\"> ";

                    // The first paragraph of a verse gets id "verse_N", the verse number and the
                    // marker image. Later paragraphs of the same verse get "verse_N_1",
                    // "verse_N_2" and so on, with an empty number span. For example, verse 5 split
                    // over three paragraphs gives verse_5, verse_5_1 and verse_5_2, and 3 is
                    // stored for it. last_verse starts at 0, so a leading verse numbered 0 takes
                    // the continuation branch.
                    if (last_verse != Integer.parseInt(para.getVerseNumber())) {
                        // Resetting the counter here means a verse number that returns after
                        // another verse starts counting again from 0.
                        last_verse = Integer.parseInt(para.getVerseNumber());
                        last_verse_cnt = 0;

                        String verse_str = "";

                        // A highlight name is turned into a colour for the current day or night
                        // palette and applied as an inline background. The span's click reports
                        // the verse number to verseclick and hides any open footnotes.
                        if (m_annotation != null && m_annotation.highlight != null && m_annotation.highlight.length() > 0) {
                            String highlight = highlightColors.getRGBCodeFromName(m_annotation.highlight);
                            verse_str = String.format("<span onclick=\"verseclick(%s); COM_HIDEF_BIS_HideFootnotes()\" id=\"verse_%s\" style=\"background: %s; display: inline;\">", para.getVerseNumber(), para.getVerseNumber(), highlight);
                        } else {
                            verse_str = String.format("<span onclick=\"verseclick(%s); COM_HIDEF_BIS_HideFootnotes()\" id=\"verse_%s\">", para.getVerseNumber(), para.getVerseNumber());
                        }
                        // Output shape: outer verse span, inner number span holding the number and
                        // marker image, then the text with footnotes, then the closing outer span.
                        sbText.append(verse_str)
                                .append(m_verse_span_open_tag)
                                .append(para.getVerseNumber())
                                .append(annotation_marker_img)
                                .append("</span> ")
                                .append(verse_text)
                                .append("</span> ");
                    }
                    else {
                        // Continuation number 1 for the second paragraph of a verse, 2 for the
                        // third, and so on; it becomes the id suffix below.
                        last_verse_cnt++;
                        String verse_str = "";

                        if (m_annotation != null &&
                                m_annotation.highlight != null &&
                                m_annotation.highlight.length() > 0) {
                            String highlight = highlightColors.getRGBCodeFromName(m_annotation.highlight);
                            // A continuation keeps the same highlight as the first part, since the
                            // annotation is looked up again for the same verse number.
                            verse_str = String.format("<span onclick=\"verseclick(%s); COM_HIDEF_BIS_HideFootnotes()\" id=\"verse_%s_%d\" style=\"background: %s; display: inline;\">", para.getVerseNumber(), para.getVerseNumber(), last_verse_cnt, highlight);
                        } else {
                            verse_str = String.format("<span onclick=\"verseclick(%s); COM_HIDEF_BIS_HideFootnotes()\" id=\"verse_%s_%d\">", para.getVerseNumber(), para.getVerseNumber(), last_verse_cnt);
                        }
                        // The number span is opened and closed empty here, so a verse number
                        // appears only once on screen.
                        sbText.append(verse_str)
                                .append(m_verse_span_open_tag)
                                .append("</span> ")
                                .append(verse_text)
                                .append("</span> ");

                    }
                    // This stores the number of elements of the verse: 1 for a verse seen once,
                    // n + 1 for a verse with n extra paragraphs.
                    multiverseCount.put(Integer.parseInt(para.getVerseNumber()), last_verse_cnt + 1);
                } else {
                    // Non-verse paragraphs, such as headings, are written as raw text with their
                    // footnotes and no clickable verse span.
                    if (para.getText() != null) {
                        String verse_text = para.getText();
                        List<NoteMarker> listNoteMarkers = para.getNoteMarkers();
                        if (listNoteMarkers == null) {
                            listNoteMarkers = new ArrayList<>();
                        }
                        Collections.sort(listNoteMarkers);
                        int last_mark_pos = -1;
                        int fixup = 0;
                        for (NoteMarker notemarker : listNoteMarkers) {
                            // Same marker insertion as in the verse branch; see the comments
                            // there.
                            int mark_pos = Integer.parseInt(notemarker.getPosition());
                            if (mark_pos == last_mark_pos) {
                                mark_pos = Integer.parseInt(notemarker.getPosition()) - 1;
                            }
                            String notetext = notemarker.getValue();
                            if (notetext != null && !notetext.equals("null")) {
                                if (notetext == null)
                                    notetext = "null";
                                notetext = notetext.replace("\"", "&quot;");

                                String footnote = "<span onClick=\"javascript:COM_HIDEF_BIS_ToggleVisible('n_" + notemarker.getId() + "',1);return false;\"><img class=\"footnote_image\" src=\"footnotes.png\"></span>" +
                                        "<span class=\"footnote\" style=\"display:none;\" id=\"n_" + notemarker.getId() + "\">" +
                                        notetext + "<span onClick=\"javascript:COM_HIDEF_BIS_ToggleVisible('n_" + notemarker.getId() + "',0);return false;\" class=\"footnote_close\">Close</span>" +
                                        "</span>";
                                int pos = mark_pos + fixup;
                                if (pos > verse_text.length()) {
                                    pos = verse_text.length();
                                }
                                if (pos >= 0) {
                                    verse_text = verse_text.substring(0, pos) + footnote + verse_text.substring(pos, verse_text.length());
                                } else {
                                    verse_text = footnote + verse_text.substring(0, verse_text.length());
                                }
                                last_mark_pos = mark_pos;
                            }
                        }
                        sbText.append(verse_text);
                    }

                    // Only paragraphs that took the non-verse branch reach this closing tag.
                    if (para.isEnds()) {
                        sbText.append("</p>");
                    }
                }

            }

            sbText.append("<div class=\"copyright\">")
                    .append(" <p>Copyright <br/> <a onclick=\"displayFrontMatter()\" href=\"copyright\">Learn More</a>")
                    .append(" </p>")
                    .append(" </div>");

            // The page ends with </body>; anything after the body comes from the header template,
            // if at all.
            sbText.append("</body>");
        }

        return sbText.toString();
    }

    /**
     * Formats the text of the chapter for displaying
     * @param app Activity used to get the resources
     * @param jsonText The verses of the chapter
     * @param font_path The font directory
     * @param fontfile The font file
     * @param text_settings The text settings
     * @return The chapter as HTML
     */
    public static String getWebText(
            Activity app,
            Chapter chapter,
            JSONArray jsonText,
            String font_path,
            String fontfile,
            boolean bRTL,
            boolean bShowAnnotations,
            TextSettings text_settings) {
        // Same flow as getRichWebText but unsynchronized, with no footnotes and no paragraph
        // markup. Each JSON entry becomes one verse span.
        StringBuilder sbText = new StringBuilder();

        buildStaticStrings(app);

        multiverseCount = new HashMap<>();

        if(jsonText!=null && jsonText.size()>0) {

            String html_head = loadHtmlHeader(app, font_path, fontfile, text_settings, bRTL);
            if (html_head.length() > 0) {
                sbText.append(html_head);
            }

            boolean bNightMode = false;
            if (text_settings != null && text_settings.day_night_mode == 1) {
                bNightMode = true;
            }
            HighlightColors highlightColors = new HighlightColors(app, bNightMode);

            for(int i=0; i<jsonText.size(); i++) {
                try {
                    // A bad cast, a missing field or a non-numeric verse_id throws here. The catch
                    // at the end of the loop logs it and skips that entry, and the loop goes on
                    // with the next verse.
                    JSONObject jsonVerseObj = (JSONObject) jsonText.get(i);
                    String verse_number = jsonVerseObj.getString("verse_id").trim();

                    // Check if it is a multi-paragraph
                    if(Integer.parseInt(verse_number)!=0 && multiverseCount.containsKey(Integer.parseInt(verse_number))) {
                        multiverseCount.put(Integer.parseInt(verse_number), multiverseCount.get(Integer.parseInt(verse_number))+1);
                    } else {
                        multiverseCount.put(Integer.parseInt(verse_number), 1);
                    }

                    String annotation_marker_src = "";
                    String annotation_css_class = m_css_class_no_img;
                    Annotation m_annotation = null;
                    if (bShowAnnotations) {
                        if (chapter != null) {
                            try {
                                // Same annotation lookup and icon choice as in getRichWebText.
                                m_annotation = DBUser.getAnnotation(app, chapter, Integer.parseInt(verse_number));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        if (m_annotation != null) {
                            if (m_annotation.bookmark) {
                                if (m_annotation.note != null && m_annotation.note.length() > 0) {
                                    annotation_marker_src = m_annotation_marker_note_bookmark;
                                    annotation_css_class = m_css_class_img;
                                } else {
                                    annotation_marker_src = m_annotation_marker_bookmark;
                                    annotation_css_class = m_css_class_img;
                                }
                            } else if (m_annotation.note != null && m_annotation.note.length() > 0) {
                                annotation_marker_src = m_annotation_marker_note;
                                annotation_css_class = m_css_class_img;
                            }
                        }
                    }
                    // Unlike the rich builder, no space follows the image; the number span's
                    // closing tag adds one.
                    String annotation_marker_img = "<img id=\"verse_" + verse_number + "_img\" "
                            + "class=\"" + annotation_css_class + "\" "
                            + " src=\"" + annotation_marker_src + "\">";

                    // The text is trimmed and inserted as it is, so any markup it holds reaches
                    // the page.
                    String verseText = jsonVerseObj.getString("verse_text").trim();

                    StringBuilder sbVerseHtml = new StringBuilder();

                    // The click calls only verseclick, without hiding footnotes. Every entry,
                    // repeated ones included, gets the full number span and marker with id
                    // "verse_N".
                    String verse_span = "<span onclick=\"verseclick(" + verse_number + ");\" id=\"verse_" + verse_number + "\">";
                    if (m_annotation != null && m_annotation.highlight != null && m_annotation.highlight.length() > 0) {
                        String highlight = highlightColors.getRGBCodeFromName(m_annotation.highlight);
                        verse_span = "<span id=\"verse_" + verse_number + "\" onclick=\"verseclick(" + verse_number + ");\" style=\"background: " + highlight + "; display: inline;\">";
                    }
                    sbVerseHtml.append(verse_span)
                            .append(m_verse_span_open_tag)
                            .append(verse_number)
                            .append(annotation_marker_img)
                            .append("</span> ")
                            .append(verseText)
                            .append("</span> ");

                    sbText.append(sbVerseHtml);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sbText.append("<div class=\"copyright\">")
                    .append(" <p>Copyright <br/> <a onclick=\"copyrightClick()\" href=\"copyright\">Learn More</a>")
                    .append(" </p>")
                    .append(" </div>");

            sbText.append("</body>");

        }

        return sbText.toString();
    }

    /**
     * Builds the HTML header for the rich text view
     * @param app Activity used to get the resources
     * @param font_path The font directory
     * @param fontfile The font file
     * @param text_settings The text settings
     * @return The formatted HTML header
     */
    private static String loadRichHtmlHeader(Activity app, String font_path, String fontfile,
            TextSettings text_settings, boolean bRTL) {
        // Returns an empty string when app is null, and the caller then adds no header.
        String html_head = "";
        if(app!=null) {

            String html_template;
            // A custom font is used only when both path and file are given. The font template then
            // gets the font directory resolved by TableFonts.getFontsPath and the file name.
            if(font_path!=null && fontfile!=null) {
                html_template = GlobalResources.loadTextAsset(app, "html/rich_text_font.html");
                html_template = html_template.replace("${FONT_DIRECTORY}", TableFonts.getFontsPath(app, font_path));
                html_template = html_template.replace("${FONT_FILE}", fontfile);
            } else {
                html_template = GlobalResources.loadTextAsset(app, "html/rich_text_bible.html");
            }
            if(bRTL) {
                html_head = html_template.replace("${DIRECTION}", "rtl");
            } else {
                html_head = html_template.replace("${DIRECTION}", "ltr");
            }

            // The verse image height uses the same value as the font size so the marker icon
            // scales with the text. If no values come back, the size placeholders stay in the page
            // as written.
            TextSettingsConstants.FontSizeValues font_values = TextSettingsConstants.getFontSizeValues(app);
            if(font_values!=null) {
                html_head = html_head.replace("${FONT_SIZE}", font_values.font_size);
                html_head = html_head.replace("${VERSE_IMG_HEIGHT}", font_values.font_size);
                html_head = html_head.replace("${LINE_HEIGHT}", font_values.line_height);
            }

            int bg_color = R.color.Light_SettingsBackgroundColor;
            int text_color = R.color.Light_SettingsTextColor;
            String font_family = "Sans-Serif";

            // Get the colours and font family from the text settings
            if(text_settings!=null) {
                // Only mode 1 switches to dark colours; any other value keeps the light ones.
                switch (text_settings.day_night_mode) {
                    case 1: // night mode
                        bg_color = R.color.Dark_SettingsBackgroundColor;
                        text_color = R.color.Dark_SettingsTextColor;
                        break;
                    default:
                        break;
                }
                // Font 0 is sans-serif and 1 is serif; any other value keeps the Sans-Serif
                // default.
                switch (text_settings.font) {
                    case 0:
                        font_family = "Sans-Serif";
                        break;
                    case 1:
                        font_family = "Serif";
                        break;
                    default:
                        break;
                }
            }

            Resources res = app.getResources();
            // Colour resource strings carry an opaque alpha byte, which is removed for CSS:
            // "#ff112233" becomes "#112233". A string without "#ff" is left unchanged.
            String hex_bgcolor = res.getString(bg_color).replace("#ff", "#");
            String hex_textcolor = res.getString(text_color).replace("#ff", "#");

            // Font family and colours are filled last, after size and direction, in the header
            // with everything else already replaced.
            html_head = html_head.replace("${FONT_FAMILY}", font_family);
            html_head = html_head.replace("${BACKGROUND_COLOR}", hex_bgcolor);
            html_head = html_head.replace("${TEXT_COLOR}", hex_textcolor);

        }
        return html_head;
    }

    /**
     * Builds the HTML header for the plain text view
     * @param app Activity used to get the resources
     * @param font_path The font directory
     * @param fontfile The font file
     * @param text_settings The text settings
     * @return The formatted HTML header
     */
    private static String loadHtmlHeader(Activity app, String font_path, String fontfile,
            TextSettings text_settings, boolean bRTL) {
        // Mirrors loadRichHtmlHeader step for step, differing only in the two templates it loads,
        // one for a custom font and one without.
        String html_head = "";
        if(app!=null) {

            String html_template;
            // Both path and file must be non-null for the custom-font template, whose font
            // directory comes from TableFonts.getFontsPath.
            if(font_path!=null && fontfile!=null) {
                html_template = GlobalResources.loadTextAsset(app, "html/bible_custom_font.html");
                html_template = html_template.replace("${FONT_DIRECTORY}", TableFonts.getFontsPath(app, font_path));
                html_template = html_template.replace("${FONT_FILE}", fontfile);
            } else {
                html_template = GlobalResources.loadTextAsset(app, "html/bible.html");
            }
            if(bRTL) {
                html_head = html_template.replace("${DIRECTION}", "rtl");
            } else {
                html_head = html_template.replace("${DIRECTION}", "ltr");
            }

            // Font size also drives the verse image height, and missing size values leave the
            // placeholders unreplaced.
            TextSettingsConstants.FontSizeValues font_values = TextSettingsConstants.getFontSizeValues(app);
            if(font_values!=null) {
                html_head = html_head.replace("${FONT_SIZE}", font_values.font_size);
                html_head = html_head.replace("${VERSE_IMG_HEIGHT}", font_values.font_size);
                html_head = html_head.replace("${LINE_HEIGHT}", font_values.line_height);
            }

            int bg_color = R.color.Light_SettingsBackgroundColor;
            int text_color = R.color.Light_SettingsTextColor;
            String font_family = "Sans-Serif";

            // Get the colours and font family from the text settings
            if(text_settings!=null) {
                // Mode 1 selects the dark background and text colours; other modes keep the light
                // ones.
                switch (text_settings.day_night_mode) {
                    case 1: // night mode
                        bg_color = R.color.Dark_SettingsBackgroundColor;
                        text_color = R.color.Dark_SettingsTextColor;
                        break;
                    default:
                        break;
                }
                switch(text_settings.font) {
                    case 0:
                        font_family = "Sans-Serif";
                        break;
                    case 1:
                        font_family = "Serif";
                        break;
                    default:
                        break;
                }
            }

            Resources res = app.getResources();
            // Drops the "#ff" alpha prefix, so "#ff112233" becomes the CSS colour "#112233".
            String hex_bgcolor = res.getString(bg_color).replace("#ff", "#");
            String hex_textcolor = res.getString(text_color).replace("#ff", "#");

            html_head = html_head.replace("${FONT_FAMILY}", font_family);
            html_head = html_head.replace("${BACKGROUND_COLOR}", hex_bgcolor);
            html_head = html_head.replace("${TEXT_COLOR}", hex_textcolor);

        }
        return html_head;
    }

}
