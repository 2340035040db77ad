/*
 * Builds the file names under which chapter MP3s are stored, and scans, deletes and moves those
 * files in the app's external audio directory. Chapter names are assembled from database lookups
 * of the book and its corrected damId. The scanners reverse this by splitting names on underscores
 * and taking the damId from the ten characters before ".mp3". getAudioDownloadPath supplies the
 * directory, with a trailing slash, that the file-handling methods prefix to a bare filename.
 * moveAudioDownloads copies files over from the directory given by getOldAudioDownloadPath.
 */
package com.mitemex.android.bibleis.utils;

import android.content.Context;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Volume;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class AudioDownloads {

    /**
     * Builds the same ending that getFilenameForChapter produces: the book name with spaces
     * removed, padded with underscores to 12 characters, then the corrected damId and ".mp3", e.g.
     * "1John" plus 7 underscores plus damId plus ".mp3". A null argument, a missing book or an
     * exception gives the empty string.
     */
    public static String getPartialFilename(Context context, String damId, String bookId) {
        StringBuilder fileName = new StringBuilder("");
        if (context==null || damId==null || bookId==null) return fileName.toString();
        try {
            Book book = DBContent.getBook(context, damId, bookId);
            if (book != null) {
                damId = DBContent.getCorrectDamId(context, damId, bookId, "DA");
                String name = book.name;
                if (name != null) {
                    name = name.replace(" ", "");
                    fileName.append(name);
                }
                // A name longer than 12 characters gives a negative diff, so no padding is added
                // and the damId follows the name directly.
                int diff = 12 - (name != null ? name.length() : 0); // right justify the book name
                for (int i=0; i<diff; i++) fileName.append("_");
                fileName.append(damId);
                fileName.append(".mp3");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return fileName.toString();
    }
    
    /**
     * Uses the normalized form, which is the one checked first by checkIfChapterDownloaded and the
     * only one used by deleteChapter.
     */
    public static String getFilenameForChapter(Context context, Chapter chapter) {
        return getFilenameForChapter(context, chapter, true);
    }
    
    // "normalized" selects the normalized book number and the "B" prefix for non-OT damIds
    public static String getFilenameForChapter(Context context, Chapter chapter, boolean normalized) {
        // The name is the prefix letter, a two-digit book number, then underscores and chapter
        // digits that together always fill five characters, then "_", the padded name, the damId
        // and ".mp3". Example: book 5 with 34 chapters, chapter 3, name "1 John" gives
        // "A05___03_1John", 7 underscores, then damId and ".mp3". Null input, a chapter failing
        // validate, a missing book or an exception give the empty string.
        StringBuilder fileName = new StringBuilder("");
        if (context==null || chapter==null) return fileName.toString();
        try {
            if (chapter.validate() == false) return fileName.toString();
            Book book = DBContent.getBook(context, chapter);
            if (book != null) {
                String damId = DBContent.getCorrectDamId(context, chapter.dam_id, chapter.book_id, "DA");
                boolean isOT = Volume.isDamIdOT(damId);
                if (isOT || normalized == false) {
                    fileName.append("A");
                } else {
                    fileName.append("B");
                }
                // DecimalFormat "00" pads 5 to "05" but leaves a three-digit number whole.
                int bookNumber;
                if (normalized) {
                    bookNumber = DBContent.getNormalizedBookNumber(context, book);
                } else {
                    bookNumber = book.number;
                }
                NumberFormat dfBookNumber = new DecimalFormat("00");
                fileName.append(dfBookNumber.format(bookNumber));
                NumberFormat dfChapterNumber;
                if (book.chapterCount >= 100) {
                    fileName.append("__");
                    dfChapterNumber = new DecimalFormat("000");
                } else if (book.chapterCount >= 10) {
                    fileName.append("___");
                    dfChapterNumber = new DecimalFormat("00");
                } else {
                    fileName.append("____");
                    dfChapterNumber = new DecimalFormat("0");
                }
                fileName.append(dfChapterNumber.format(chapter.chapter_id));
                String name = book.name;
                if (name != null) {
                    name = name.replace(" ", "");
                    fileName.append("_");
                    fileName.append(name);
                }
                int diff = 12 - (name != null ? name.length() : 0); // right justify the book name
                for (int i=0; i<diff; i++) fileName.append("_");
                fileName.append(damId);
                fileName.append(".mp3");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return fileName.toString();
    }

    /**
     * Tries the normalized name first, then the non-normalized one, so a file saved under either
     * naming counts as downloaded. An empty filename skips that check, and the result stays false.
     */
    public static boolean checkIfChapterDownloaded(Context context, Chapter chapter) {
        boolean isDownloaded = false;
        String audioDownloadPath = getAudioDownloadPath(context);
        String filename = getFilenameForChapter(context, chapter);
        if (filename != null && filename.length()>0) {
            File mp3Path = new File(audioDownloadPath + filename);
            isDownloaded = mp3Path.exists();
        }
        if (isDownloaded==false) {
            filename = getFilenameForChapter(context, chapter, false);
            if (filename != null && filename.length()>0) {
                File mp3Path = new File(audioDownloadPath + filename);
                isDownloaded = mp3Path.exists();
            }
        }
        return isDownloaded;
    }
    
    /**
     * Expects a 7-character damId and deletes every file whose name ends with one of two
     * 10-character damIds plus ".mp3". Each is the first six characters, then "O" or "N", then the
     * seventh, then "DA". For example, "ABCDEF1" matches names ending "ABCDEFO1DA.mp3" or
     * "ABCDEFN1DA.mp3". Any other length does nothing.
     */
    public static void deleteAudioDownloads(Context context, String damId) {
        String audioDownloadPath = getAudioDownloadPath(context);
        if (audioDownloadPath != null && damId!= null && damId.length()==7) {
            // check for the O and N variants of the damId
            String old_damId = damId.substring(0,6) + "O" + damId.substring(6,7) + "DA.mp3";
            String new_damId = damId.substring(0,6) + "N" + damId.substring(6,7) + "DA.mp3";
            String search_values[] = new String[2];
            search_values[0] = old_damId;
            search_values[1] = new_damId;
            File dir = new File(audioDownloadPath);
            // search_string is final so the anonymous filter can capture it.
            for (final String search_string : search_values) {
                File files[] = dir.listFiles(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.endsWith(search_string)) {
                            return true;
                        }
                        return false;
                    }
                } );
                for (File file : files) {
                    if (file.exists()) file.delete();
                }
            }
        }
    }
    
    public static Set<Volume> getDownloadedAudioVolumes(Context context) {
        // TreeSet orders volumes and drops duplicates by Volume's comparison, so many chapter
        // files of one volume yield one entry.
        Set<Volume> volume_set = new TreeSet<Volume>();
        String audioDownloadPath = getAudioDownloadPath(context);
        if (audioDownloadPath != null) {
            File dir = new File(audioDownloadPath);
            File files[] = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".mp3")) { return true; }
                    return false;
                }
            });
            if (files != null) {
                for (File file : files) {
                    String filename = file.getName();
                    // Splitting on "_" leaves empty pieces for each run of padding underscores,
                    // and those are dropped. "A05___03_1John" plus padding, damId and ".mp3"
                    // becomes A05, 03, 1John, damId.
                    String parts[] = filename.split("_");
                    if (parts == null) continue;
                    ArrayList<String> list = new ArrayList<String>();
                    for (String part : parts) {
                        if (part != null && !part.equals("") && !part.equals(" ")) {
                            part = part.trim();
                            if (part.endsWith(".mp3")) {
                                part = part.substring(0, part.length()-4); // trim .mp3 from end of filename
                            }
                            list.add(part.trim());
                        }
                    }
                    if (list != null) {
                        if (list.size() == 3) { // split the 10-char damId off the last part when no "_" separates it
                            String item = list.get(2);
                            if (item != null && item.length() > 10) {
                                String left = item.substring((item.length()-10));
                                String right = item.substring(0, (item.length()-10));
                                list.set(2, right);
                                list.add(left);
                            }
                        }
                        // Only four-part names whose last part is a 10-character damId ending "DA"
                        // are looked up. Partial filenames, which split into at most two parts,
                        // are skipped, as are damIds with no volume in the database.
                        if (list.size() == 4) {
                            String damId = list.get(3);
                            if (damId != null && damId.length()==10 && damId.endsWith("DA")) {
                                Volume volume = DBContent.getVolumeByDamId(context, damId);
                                if (volume != null) {
                                    volume_set.add(volume);
                                }
                            }
                        }
                    }
                }
            }
        }
        return volume_set;
    }
    
    // Scans the downloaded MP3 files and returns the filename parts of those belonging to the volume of param_damId
    public static Set<ArrayList<String>> getDownloadedChapters(Context context, String param_damId) {
        Set<ArrayList<String>> chapter_set = new HashSet<ArrayList<String>>();
        // An empty volume code disables the filter below, and every four-part name is returned.
        String param_volume_code = Volume.getVolumeCode(param_damId);
        String audioDownloadPath = getAudioDownloadPath(context);
        if (audioDownloadPath != null) {
            File dir = new File(audioDownloadPath);
            File files[] = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name.endsWith(".mp3")) { return true; }
                    return false;
                }
            });
            if (files != null) {
                for (File file : files) {
                    String filename = file.getName();
                    String parts[] = filename.split("_");
                    if (parts == null) continue;
                    ArrayList<String> list = new ArrayList<String>();
                    boolean include = true;
                    for (String part : parts) {
                        if (part != null && !part.equals("") && !part.equals(" ")) {
                            part = part.trim();
                            // The last 14 characters of the ".mp3" piece are the damId plus the
                            // extension. Anything before them is the book name, which happens when
                            // no padding separated the two, and it is added as its own part first.
                            // Pieces of 13 characters or less are kept with their extension.
                            if (part.endsWith(".mp3") && part.length()>13) {
                                if (part.length()>14) {
                                    String item = part.substring(0, part.length()-14);
                                    list.add(item.trim());
                                }
                                part = part.substring(part.length()-14, part.length()-4); // keep the damId, dropping .mp3
                                // check to see if filename has this volume code
                                if (param_volume_code.length() > 0) {
                                    String code = Volume.getVolumeCode(part);
                                    if (code.length() > 0 && code.equals(param_volume_code)) {
                                        include = true;
                                    } else {
                                        // include is only reassigned here, so the damId piece
                                        // alone decides whether the file is kept.
                                        include = false;
                                    }
                                }
                            }
                            list.add(part.trim());
                        }
                    }
                    if (include && list != null) {
                        // This arises when the book name is absent: A05, 03, damId. A 10-character
                        // item then splits into an empty name and the damId, giving four parts.
                        if (list.size() == 3) { // split the 10-char damId off the last part when no "_" separates it
                            String item = list.get(2);
                            if (item != null && item.length() > 9) {
                                String left = item.substring((item.length()-10));
                                String right = item.substring(0, (item.length()-10));
                                list.set(2, right);
                                list.add(left);
                            }
                        }
                        if (list.size() == 4) { // insert a blank after the leading digits of the book name
                            String chapter_str = list.get(2);
                            // The count covers digits anywhere in the name, and the space goes
                            // after that many characters, so "1John" becomes "1 John".
                            int count= 0;
                            if (chapter_str != null) {
                                for (int i=0; i<chapter_str.length(); i++) {
                                    char ch = chapter_str.charAt(i);
                                    if (Character.isDigit(ch)) count++;
                                }
                            }
                            if (count>0) {
                            String right = chapter_str.substring(0, count);
                            String left = chapter_str.substring(count);
                            chapter_str = right + " " + left;
                            list.set(2, chapter_str);
                            }
                            // Each element is [prefix with book number, chapter, name, damId]. The
                            // HashSet drops lists that are equal element by element.
                            chapter_set.add(list);
                        }
                    }
                }
            }
        }
        return chapter_set;
    }
    
    /**
     * Moves the audio downloads from the old directory to the new directory.
     */
    public static void moveAudioDownloads(Context context) {
        String oldPath = getOldAudioDownloadPath(context);
        String newPath = getAudioDownloadPath(context);
        if (oldPath != null && newPath != null) {
            File oldDir = new File(oldPath);
            if (oldDir != null) {
                // Opening a subdirectory as an input stream throws, so it is skipped by the catch.
                // A file of the same name in the new directory is overwritten.
                File[] oldFiles = oldDir.listFiles();
                if (oldFiles != null) {
                    for (File oldFile : oldFiles) {
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = new FileInputStream(oldFile);
                            String filename = oldFile.getName();
                            File newFile = new File(newPath + filename);
                            out = new FileOutputStream(newFile);
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1){
                                out.write(buf, 0, len);
                            }
                            in.close();
                            out.flush();
                            out.close();
                            // The old file is deleted only after the whole copy has been written
                            // and closed. Any exception before this leaves it in place.
                            oldFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing again here releases streams left open by an exception; on
                            // the normal path they are already closed.
                            try { if (in != null) in.close(); } catch (Exception e) { }
                            try { if (out != null) out.close(); } catch (Exception e) { }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the app-specific external "BibleAudio" directory with a trailing "/" so callers can
     * append a bare filename. It returns null when getExternalFilesDir returns null or throws.
     * Failures of GlobalResources.CheckDir are ignored, and the path is still returned.
     */
    public static String getAudioDownloadPath(Context context) {
        String audioDownloadPath = null;
        try {
            File dir = context.getExternalFilesDir("BibleAudio/");
            if (dir == null) return audioDownloadPath;
            audioDownloadPath = dir.toString() + "/";
        } catch(Exception e) {
            return audioDownloadPath;
        }
        try {
            GlobalResources.CheckDir(audioDownloadPath);
        } catch(Exception e) {
            // ignore
        }
        return audioDownloadPath;
    }
    
    /**
     * Same contract as getAudioDownloadPath, but the path is built on GlobalResources.GetAppDir; a
     * null or empty app directory gives null.
     */
    public static String getOldAudioDownloadPath(Context context) {
        String audioDownloadPath = null;
        try {
            String appDir = GlobalResources.GetAppDir(context);
            if (appDir == null || appDir.length() <= 0) {
                return audioDownloadPath;
            }
            audioDownloadPath = appDir + "BibleAudio/";
        } catch(Exception e) {
            return audioDownloadPath;
        }
        try {
            GlobalResources.CheckDir(audioDownloadPath);
        } catch(Exception e) {
            // ignore
        }
        return audioDownloadPath;
    }

    /**
     * Deletes the audio file for the parameter chapter data
     */
    public static void deleteChapter(Context context, String mediaId, String bookId, Integer chapterId) {
        // Does nothing for null arguments or an invalid chapter. The chapter is named directly,
        // so no stored chapter list of the book is needed to find its file.
        if (mediaId == null || bookId == null || chapterId == null) return;
        Chapter chapter = new Chapter(mediaId, bookId, chapterId);
        if (chapter == null || chapter.validate() == false) return;
        // Only the normalized filename is looked up here, while checkIfChapterDownloaded also
        // tries the non-normalized one.
        String filename = AudioDownloads.getFilenameForChapter(context, chapter);
        if (filename != null && filename.length()>0) {
            String audioDownloadPath = AudioDownloads.getAudioDownloadPath(context);
            File chapterFile = new File(audioDownloadPath + filename);
            if (chapterFile != null && chapterFile.exists()) {
                chapterFile.delete();
            }
        }
    }

}
