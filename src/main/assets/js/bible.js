/**
 * Script of the chapter pages (html/bible.html, html/bible_custom_font.html,
 * html/rich_text_bible.html, html/rich_text_font.html).
 *
 * The app calls these functions through webView.loadUrl("javascript:...") and the page calls the
 * app back through the "jscallback" object (ReadingFragment.JSObject). The sample page in the text
 * settings screen has no "jscallback", so every call back checks for it first.
 *
 * Element ids written by WebViewBuilder: a verse is "verse_N", its later paragraphs
 * "verse_N_1", "verse_N_2"...; its bookmark/note icon is "verse_N_img"; a footnote is "n_<id>".
 */

/**
 * Returns the elements of one verse: verse_N and then verse_N_1, verse_N_2... as long as they
 * exist. Empty when the verse is not on the page.
 */
function getVerseElements(verse) {
    var elements = [];
    var element = document.getElementById("verse_" + verse);
    if (element != null) {
        elements.push(element);
        var i = 1;
        while ((element = document.getElementById("verse_" + verse + "_" + i)) != null) {
            elements.push(element);
            i++;
        }
    }
    return elements;
}

/**
 * A tap on a verse. Sends the verse's place in the window (in the page's own units, with the
 * window height to scale them) to JSshowVersePopup, which opens the verse popup.
 */
function verseclick(verse) {
    var elements = getVerseElements(verse);
    if (elements.length == 0 || !window.jscallback) {
        return;
    }
    // The first line of the verse gives its left and top, the last line its bottom.
    var first_element = elements[0];
    var last_element = elements[elements.length - 1];
    var first_rects = first_element.getClientRects();
    var last_rects = last_element.getClientRects();
    var first = (first_rects.length > 0) ? first_rects[0] : first_element.getBoundingClientRect();
    var last = (last_rects.length > 0) ? last_rects[last_rects.length - 1]
                                       : last_element.getBoundingClientRect();

    var window_height = window.innerHeight;
    var left = Math.round(first.left);
    var top = Math.round(first.top);
    var bottom = Math.round(last.bottom);
    // The part of the verse that is inside the window ends here.
    var visible_bottom = Math.min(bottom, window_height);

    window.jscallback.JSshowVersePopup(left, top, bottom, visible_bottom, bottom - top,
            window_height, verse);
}

/**
 * Paints the background of one verse element (id "verse_N" or "verse_N_k"). "transparent" or ""
 * clears it.
 */
function setVerseBackground(element_id, color) {
    var element = document.getElementById(element_id);
    if (element != null) {
        element.style.background = color;
    }
}

/**
 * Shows the bookmark/note icon beside a verse, or hides it when image is "".
 */
function setVerseImage(verse, image) {
    var img = document.getElementById("verse_" + verse + "_img");
    if (img != null) {
        img.setAttribute("src", image);
        img.className = (image != null && image.length > 0) ? "verse-img" : "verse-no-img";
    }
}

/**
 * Asks the app to repaint every verse on the page from its stored annotation (highlight and
 * icon): JSupdateAnnotation is called once per verse with the verse number as a string.
 */
function updateAnnotations() {
    if (!window.jscallback) {
        return;
    }
    var spans = document.getElementsByTagName("span");
    var verses = [];
    for (var i = 0; i < spans.length; i++) {
        var match = /^verse_(\d+)$/.exec(spans[i].id);
        if (match != null) {
            verses.push(match[1]);
        }
    }
    for (var j = 0; j < verses.length; j++) {
        window.jscallback.JSupdateAnnotation(verses[j]);
    }
}

/**
 * Sends the text of one verse (as HTML, without the verse number, icon and footnotes) to
 * JSloadVerseSharing, which shares it.
 */
function shareVerse(verse) {
    var elements = getVerseElements(verse);
    if (elements.length == 0 || !window.jscallback) {
        return;
    }
    var html = "";
    for (var i = 0; i < elements.length; i++) {
        var copy = elements[i].cloneNode(true);
        removeElements(copy.querySelectorAll(".verse-number, .footnote"));
        var footnote_images = copy.querySelectorAll(".footnote_image");
        for (var j = 0; j < footnote_images.length; j++) {
            // The footnote image sits in the span that opens the footnote.
            var opener = footnote_images[j].parentNode;
            if (opener != null && opener.parentNode != null) {
                opener.parentNode.removeChild(opener);
            }
        }
        html += copy.innerHTML + " ";
    }
    window.jscallback.JSloadVerseSharing(verse, html);
}

function removeElements(list) {
    for (var i = 0; i < list.length; i++) {
        if (list[i].parentNode != null) {
            list[i].parentNode.removeChild(list[i]);
        }
    }
}

/**
 * The "Learn More" link of a plain text page: the version details.
 */
function copyrightClick() {
    if (window.jscallback) {
        window.jscallback.JScopyrightClick();
    }
}

/**
 * The "Learn More" link of a rich text page: the front matter.
 */
function displayFrontMatter() {
    if (window.jscallback) {
        window.jscallback.JSdisplayFrontMatter();
    }
}

/**
 * Changes the font: "sans-serif", "serif" (any case) or "customfont", the downloaded font of the
 * custom font pages.
 */
function setFontFamily(font_family) {
    document.body.style.fontFamily = font_family;
}

/**
 * Changes the text size and line height (CSS values such as "18px"); the verse icons follow the
 * text size.
 */
function setFontSize(font_size, line_height) {
    document.body.style.fontSize = font_size;
    document.body.style.lineHeight = line_height;
    var images = document.getElementsByTagName("img");
    for (var i = 0; i < images.length; i++) {
        if (/^verse_.*_img$/.test(images[i].id)) {
            images[i].style.height = font_size;
        }
    }
}

/**
 * 1 switches the page to night colours, 0 to day colours (css/bible.css, body.night/body.day).
 */
function setNightMode(night_mode) {
    document.body.className = (night_mode == 1) ? "night" : "day";
}

/**
 * Scrolls the verse to the top of the window. sequence 0 is the verse's first paragraph, k its
 * paragraph verse_N_k.
 */
function scrollToVerse(verse, sequence) {
    var element_id = (sequence > 0) ? "verse_" + verse + "_" + sequence : "verse_" + verse;
    var element = document.getElementById(element_id);
    if (element != null) {
        element.scrollIntoView(true);
    }
}

/**
 * Opens (show 1) or closes (show 0) the footnote with the given id. The tap goes no further, so
 * the verse under it neither closes the footnote again nor opens the verse popup.
 */
function COM_HIDEF_BIS_ToggleVisible(element_id, show) {
    if (window.event) {
        window.event.stopPropagation();
    }
    var element = document.getElementById(element_id);
    if (element != null) {
        element.style.display = (show == 1) ? "inline" : "none";
    }
}

/**
 * Closes every open footnote (a tap on a verse).
 */
function COM_HIDEF_BIS_HideFootnotes() {
    var footnotes = document.querySelectorAll(".footnote");
    for (var i = 0; i < footnotes.length; i++) {
        footnotes[i].style.display = "none";
    }
}
