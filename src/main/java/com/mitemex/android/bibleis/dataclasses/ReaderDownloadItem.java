/*
 * Describes one row of a download list: a whole text volume, a single audio chapter, or a book's
 * listed audio chapters. Each constructor records the kind, builds the label text and calls
 * checkIfHasFile. That check looks for audio files in the download folder, or for verses in the
 * database. It sets hasFile, the icon in drawable and, for audio, the set of chapter numbers still
 * missing. refresh repeats the check after downloads change.
 */
package com.mitemex.android.bibleis.dataclasses;

import android.content.Context;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.utils.AudioDownloads;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class ReaderDownloadItem {
    private Type                m_type;
    private String              damID;
    private String              bookID;
    /**
     * -1 means no chapter; an AUDIO_CHAPTER item with a negative value counts as not downloaded.
     */
    private int                 chapterID = -1;
    private int                 drawable;
    private String              text;
    private boolean             hasFile;
    /**
     * Sorted ascending as a TreeSet. It stays null when nothing is missing, and always for TEXT
     * items, so callers of getMissingChapters must handle null.
     */
    private Set<Integer>        missingChapters = null;
    /**
     * Chapter ids as text, split from the comma-separated list given to the book constructor.
     */
    private String[]            m_audio_chapters = null;
    /**
     * Only stored and returned; nothing here reads it.
     */
    private String[]            m_download_info = null;

    /**
     * Text item whose label is the volume's display name followed by " Text".
     */
    public ReaderDownloadItem(Context context, String damID) {
        this.m_type = Type.TEXT;
        this.damID = damID;
        Volume volume = DBContent.getVolumeByDamId(context, damID);
        text = volume.getDisplayName() + " Text";
        checkIfHasFile(context);
    }

    public ReaderDownloadItem(Context context, String damID, String bookID, String bookName, int chapterID) {
        this.damID = damID;
        this.bookID = bookID;
        this.chapterID = chapterID;
        this.m_type = Type.AUDIO_CHAPTER;
        checkIfHasFile(context);

        this.text = bookName + " " + chapterID + " " + context.getString(R.string.downloadDialogAudio);
    }

    /**
     * Example: chapter_ids "1,2,3" gives the entries "1", "2" and "3". A null list leaves none, so
     * the item counts as not downloaded.
     */
    public ReaderDownloadItem(Context context, String chapter_ids, String damID, String bookID, String bookName) {
        this.damID = damID;
        this.bookID = bookID;
        if (chapter_ids != null) {
            this.m_audio_chapters = chapter_ids.split(",");
        }

        this.m_type = Type.AUDIO_BOOK;
        this.text = context.getString(R.string.download) + " " + bookName + " " + context.getString(R.string.downloadDialogAudio);
        checkIfHasFile(context);
    }

    public void setDownloadInfo(String... strings)
    {
        m_download_info = strings;
    }

    public String[] getDownloadInfo()
    {
        return m_download_info;
    }

    /**
     * Recomputes hasFile and the icon from disk or the database. missingChapters is rebuilt on
     * each call, so it lists only chapters that are missing now.
     */
    public void checkIfHasFile(Context context) {
        if (m_type == null) {
            return;
        }
        missingChapters = null;
        if (m_type == Type.AUDIO_CHAPTER) {
            if (chapterID >= 0) {
                // The expected file name comes from AudioDownloads for this volume, book and
                // chapter, and is looked for inside the audio download folder.
                String chapterFileName = AudioDownloads.getFilenameForChapter(context, new Chapter(damID, bookID, chapterID));
                String downloadPath = AudioDownloads.getAudioDownloadPath(context);
                File temp = new File(downloadPath, chapterFileName);
                if (temp.exists()) {
                    hasFile = true;
                    this.drawable = R.drawable.downloaded;
                } else {
                    hasFile = false;
                    this.drawable = R.drawable.not_downloaded;
                }
            }
            else {
                hasFile = false;
                this.drawable = R.drawable.not_downloaded;
            }
            // The set then holds just this chapter, for example {5}, or {-1} when no chapter was
            // given.
            if (!hasFile) {
                if (missingChapters == null) {
                    missingChapters = new TreeSet<>();
                }
                missingChapters.add(chapterID);
            }
        }
        else if (m_type == Type.AUDIO_BOOK) {

            // Starts true only for a non-empty list; each missing file below turns it false.
            if (m_audio_chapters!=null && m_audio_chapters.length > 0) {
                hasFile = true;
            } else {
                hasFile = false;
            }

            if (m_audio_chapters != null) {
                for (String chapter_id_str : m_audio_chapters) {
                    // An entry that fails to parse is caught and skipped, counting as neither
                    // present nor missing.
                    try {
                        int tmpChapterID = Integer.parseInt(chapter_id_str);
                        // Chapter 0 is skipped. Example: chapters "1,2,3" with only chapter 2's
                        // file absent give hasFile false and missing chapters {2}.
                        if (tmpChapterID != 0) {
                            String chapterFileName = AudioDownloads.getFilenameForChapter(context, new Chapter(damID, bookID, tmpChapterID));
                            String downloadPath = AudioDownloads.getAudioDownloadPath(context);
                            File temp = new File(downloadPath, chapterFileName);

                            if (!temp.exists()) {
                                hasFile = false;
                                if (missingChapters == null) {
                                    missingChapters = new TreeSet<>();
                                }
                                missingChapters.add(tmpChapterID);
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            if (hasFile) {
                this.drawable = R.drawable.downloaded;
            } else {
                this.drawable = R.drawable.not_downloaded;
            }
        } else if (m_type == Type.TEXT) {
            // The text counts as complete only if the volume has at least one book and hasVerses
            // confirms every book's chapters. The loop stops at the first incomplete book.
            ArrayList<Book> books = DBContent.getAllBooks(context, damID);
            hasFile = false;
            if (books != null && books.size()>0) {
                hasFile = true;
            }
            if (books != null) {
                for (Book book : books) {
                    if (!DBContent.hasVerses(context, damID, book.book_id, book.chapters)) {
                        hasFile = false;
                        break;
                    }
                }
            }
            if (hasFile) {
                this.drawable = R.drawable.textselected;
            } else {
                this.drawable = R.drawable.textunselected;
            }
        }

    }

    public void refresh(Context context) {
        checkIfHasFile(context);
    }

    public int getDrawable() {
        return drawable;
    }

    public void setDrawable(int drawable) {
        this.drawable = drawable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isText() {
        return ((m_type!= null) && (m_type  ==  Type.TEXT));
    }

    public boolean hasFile() {
        return hasFile;
    }

    public void setHasFile(boolean hasFile) {
        this.hasFile = hasFile;
    }

    public String getDamID() {
        return damID;
    }

    public Set<Integer> getMissingChapters() {
        return missingChapters;
    }

    public void setDamID(String damID) {
        this.damID = damID;
    }

    public String getBookID() {
        return bookID;
    }

    public void setBookID(String bookID) {
        this.bookID = bookID;
    }

    private enum Type {
        AUDIO_CHAPTER, AUDIO_BOOK, TEXT
    }

}
