/*
 * Shows ReaderDownloadItems with a progress value stored per list position. In that value, -1
 * means unknown, 0 to 99 means downloading and shows a progress bar and a stop button, and 100 or
 * more means done. Items that already have a file are set to 100 by the constructor and by
 * swapItems. The stop button cancels the item's downloads through DownloadService.
 */
package com.mitemex.android.bibleis.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.dataclasses.ReaderDownloadItem;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.services.DownloadService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReaderDownloadAdapter extends ArrayAdapter<ReaderDownloadItem>{

   private ArrayList<ReaderDownloadItem> values;
   private Activity context;
   /**
    * Maps a position to a percent and is created on first use; it is cleared in swapItems because
    * its keys refer to positions in the old list.
    */
   private Map<Integer,Integer> mProgress;

   static class ViewHolder {
      public TextView txtInfo;
      public ImageView imgPicture;
      public ProgressBar progressBar;
      public Button button_stop;
   }

   public ReaderDownloadAdapter(Activity context, ArrayList<ReaderDownloadItem> values) {
      super(context, R.layout.item_download, values);
      this.context = context;
      this.values = values;
      setDownloadedStatus();
   }

   /**
    * Replaces the list and its activity, drops all progress, then marks items that already have
    * files as 100.
    */
   public void swapItems(Activity context, ArrayList<ReaderDownloadItem> values) {
      this.context = context;
      this.values = values;
      if (mProgress != null)
         mProgress.clear();
      setDownloadedStatus();
      notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      // Counts the values field, so the list set by swapItems is what is shown rather than the
      // list first passed to the superclass.
      return values.size();
   }

   @Override
   public ReaderDownloadItem getItem(int position) {
      return values.get(position);
   }

   /**
    * Each setProgress call refreshes the list, so this causes one refresh per item that has a
    * file.
    */
   public void setDownloadedStatus() {
      if (values != null) {
         for (int i = 0; i < values.size(); i++) {
            if (values.get(i).hasFile()) {
               setProgress(i, 100);
            }
         }
      }
   }

   public void setProgress(int position, int value) {
      if (mProgress == null)
         mProgress = new HashMap<Integer,Integer>();
      mProgress.put(Integer.valueOf(position), Integer.valueOf(value));
      notifyDataSetChanged();
   }

   public int getProgress(int position) {
      // Returns -1 for a position with no recorded progress.
      return (mProgress != null && mProgress.containsKey(Integer.valueOf(position)) ?
            mProgress.get(Integer.valueOf(position)).intValue() : -1);
   }

   @Override
   public View getView(int position, View rowView, ViewGroup parent) {
      ViewHolder holder = null;
      // Standard view-holder reuse: the child views are looked up once per inflated row and kept
      // in the tag.
      if (rowView == null) {
         LayoutInflater inflater = context.getLayoutInflater();
         rowView = inflater.inflate(R.layout.item_download, null);
         holder = new ViewHolder();
         holder.txtInfo = (TextView)rowView.findViewById(R.id.txt_download_info);
         holder.imgPicture = (ImageView)rowView.findViewById(R.id.img_book);
         holder.progressBar = (ProgressBar)rowView.findViewById(R.id.progress);
         holder.progressBar.setMax(100);
         holder.button_stop = (Button)rowView.findViewById(R.id.button_stop_download);
         rowView.setTag(holder);
      } else {
         holder = (ViewHolder) rowView.getTag();
      }

      ReaderDownloadItem downloadItem = values.get(position);
      int progress = getProgress(position);
      // Only the 0 to 99 range counts as a running download.
      if (progress >= 0 && progress < 100) {
         holder.progressBar.setVisibility(View.VISIBLE);
         holder.button_stop.setVisibility(View.VISIBLE);
         holder.progressBar.setProgress(progress);

         // Captured for the click handler; a single entry is one dam id, and any other length is
         // passed to cancelDownload whole.
         final String[] download_info = downloadItem.getDownloadInfo();
         holder.button_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (download_info != null) {
                  // cancel download
                  if (download_info.length == 1) {
                     // a single dam id: also cancel the other testament's edition
                     String damId = download_info[0];
                     String altDamId = null;

                     String edition = Volume.getEditionFromDamId(damId);
                     // For a dam id whose edition is "O", the same id with edition "N" is
                     // cancelled as well, and the other way round.
                     if (edition.equals("O")) {
                        altDamId = Volume.setEditionForDamId(damId, "N");
                     } else if (edition.equals("N")) {
                        altDamId = Volume.setEditionForDamId(damId, "O");
                     }
                     if (getContext() != null) {
                        DownloadService.cancelDownload(getContext(), damId);
                        DownloadService.cancelDownload(getContext(), altDamId);
                     }
                  } else {
                     if (getContext() != null)
                        DownloadService.cancelDownload(getContext(), download_info);
                  }
               }
            }
         });

      } else {
         holder.progressBar.setVisibility(View.GONE);
         holder.button_stop.setVisibility(View.GONE);

         // A finished download is recorded on the item itself, so later setDownloadedStatus passes
         // and the text colour see it as downloaded.
         if (progress >= 100 ) {
            try {
               values.get(position).setHasFile(true);
            } catch (Exception ex) {
            }
         }
      }

      holder.txtInfo.setText(downloadItem.getText());
      holder.imgPicture.setImageResource(downloadItem.getDrawable());


      // The text stays white until the progress reaches 100 or the item has a file, and then it
      // uses the downloaded colour.
      if (progress < 100 && !downloadItem.hasFile())
         holder.txtInfo.setTextColor(context.getResources().getColor(android.R.color.white));
      else
         holder.txtInfo.setTextColor(context.getResources().getColor(R.color.downloaded_text));

      return rowView;
   }

   @Override
   public long getItemId(int id) {
      // The row id is the position.
      return id;
   }
}
