/*
 * Entry point of the annotation sync. onPerformSync reads optional extras that narrow the sync to
 * a chapter, a verse and an annotation type. For the "ENGNABN2ET" dam id it swaps the chapter's
 * book code for the NabUtils code. It then hands everything, including null values for anything
 * not given, to AnnotationSync.startSync.
 */
package com.mitemex.android.bibleis.adapters;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.utils.AnnotationSync;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.NabUtils;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

   public SyncAdapter(Context context, boolean autoInitialize) {
      super(context, autoInitialize);
   }

   public void onPerformSync(Account account, Bundle extras, String authority,
         ContentProviderClient provider, SyncResult syncResult) {

      Log.d("SyncAdapter", GlobalResources.getDateTime()
            + ": Starting Annotations Sync");

      Chapter chapter = null;
      Integer verse = null;
      Annotation.AnnotationType type = null;

      if (extras != null) {
         String damId = extras.getString("dam_id");
         String bookId = extras.getString("book_id");
         // Bundle.getInt returns 0 for a missing key, so the chapter number and verse are 0 when
         // absent; the chapter is looked up only when both the dam id and the book id are present.
         Integer chapter_num = extras.getInt("chapter");
         if (damId != null && bookId != null && chapter_num != null && chapter_num >= 0) {
            chapter = DBContent.getChapter(getContext(), damId, bookId, chapter_num);
         }
         verse = extras.getInt("verse");
         String typeString = extras.getString("annotation_type");
         // Only "bookmark", "highlight" and "note" set a type; any other string leaves it null.
         if (typeString != null) {
            if (typeString.equals("bookmark")) {
               type = Annotation.AnnotationType.BOOKMARK;
            } else if (typeString.equals("highlight")) {
               type = Annotation.AnnotationType.HIGHLIGHT;
            } else if (typeString.equals("note")) {
               type = Annotation.AnnotationType.NOTE;
            }
         }
      }

      // translate the book code to an OSIS code for this edition
      if (chapter != null && chapter.dam_id != null) {
         if (chapter.dam_id.equals("ENGNABN2ET")) {
            String osisCode = NabUtils.getOsisCodeForBookcode(chapter.book_id);
            // When NabUtils has no code for the book, the original book id is kept.
            chapter.book_id = (osisCode != null) ? osisCode : chapter.book_id;
         }
      }

      // Runs on the thread that AbstractThreadedSyncAdapter provides for the sync.
      AnnotationSync.startSync(getContext(), account, provider, chapter, verse,
            type);
   }

   public void onSyncCanceled() {

   }
}
