/*
 * Backs the navigation menu from maps with "name", an optional "id", "icon" and "is_current". It
 * looks up rows by id, builds the fragment that belongs to a row's id, and gives a row the "on"
 * background when it is the active position or its "is_current" flag says so.
 */
package com.mitemex.android.bibleis.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.fragments.BaseFragment;
import com.mitemex.android.bibleis.fragments.DonateFragment;
import com.mitemex.android.bibleis.fragments.DownloadsFragment;
import com.mitemex.android.bibleis.fragments.JesusFilmFragment;
import com.mitemex.android.bibleis.fragments.NotebookFragment;
import com.mitemex.android.bibleis.fragments.ReadingFragment;
import com.mitemex.android.bibleis.fragments.SettingsFragment;
import com.mitemex.android.bibleis.fragments.ShareFragment;

import java.util.List;
import java.util.Map;

public class MenuAdapter extends SimpleAdapter {

   /**
    * Position of the highlighted row; -1 means none.
    */
   private int m_active_item = -1;
   
   public MenuAdapter(Context context, List<? extends Map<String, ?>> data) {
      super(context, data, R.layout.item_menu, new String[] {
         "name"
      }, new int[] {
         R.id.name
      });
   }

   /**
    * Linear scan that returns the first row whose "id" equals the argument, or -1; rows with no id
    * or a null id never match.
    */
   public int getPositionForId(String id) {
      int n = getCount();
      for (int i = 0; i < n; i++) {
         Map m = (Map)getItem(i);
         if (m.containsKey("id")) {
            String item_id = (String)m.get("id");
            if (item_id != null && item_id.equals(id))
               return i;
         }
      }
      
      return -1;
   }
   
   public void setActiveItem(int position) {
      m_active_item = position;
   }
   
   public int getActiveItem() {
      return m_active_item;
   }

   /**
    * Returns null when the position is not below getCount, when the row has no id, or when the id
    * is not one of the seven known ones.
    */
   public Fragment getFragmentForPosition(Context context, int position, Bundle extras) {
      BaseFragment fragment = null;
      
      if (position < getCount()) {
         Map m = (Map)getItem(position);
         if (m.containsKey("id")) {
            String id = (String)m.get("id");
            if (id != null) {
               if (id.equals("bible")) {
                  // With extras present, a missing "update_from_audio" key counts as true; with no
                  // extras at all it is false.
                  boolean update_from_audio = (
                     extras != null? extras.getBoolean("update_from_audio", true)
                     : false
                  );
                  fragment = ReadingFragment.newInstance(
                     null, null, null, update_from_audio
                  );
               } else if (id.equals("notebook")) {
                  fragment = NotebookFragment.newInstance();
               } else if (id.equals("downloads")) {
                  fragment = DownloadsFragment.newInstance();
               } else if (id.equals("jesus_film")) {
                  fragment = JesusFilmFragment.newInstance();
               } else if (id.equals("share_app")) {
                  fragment = ShareFragment.newInstance();
               } else if (id.equals("donate")) {
                  fragment = DonateFragment.newInstance();
               } else if (id.equals("settings")) {
                  fragment = SettingsFragment.newInstance();
               }
            }
         }
      }
      
      return fragment;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      
      if (view != null) {
         Map m = (Map)getItem(position);
         if (m != null) {
            if (m.containsKey("id")) {
               // Starts from the active position and is then overridden by an "is_current" entry;
               // if that entry is not a Boolean the cast fails, the error is logged and the
               // position-based value stays.
               boolean is_current = (m_active_item == position);
               if (m.containsKey("is_current")) {
                  try {
                     is_current = (Boolean)m.get("is_current");
                  } catch (ClassCastException e) {
                     e.printStackTrace();
                  }
               }
               // Only rows with an "id" get a menu_on or menu_off background.
               view.setBackgroundResource(is_current ? R.drawable.menu_on : R.drawable.menu_off);
            }
            ImageView image = (ImageView)view.findViewById(R.id.icon);
            // The icon is cleared first because a recycled view may still show the previous row's
            // icon; rows with no "icon" or a null icon end up showing none.
            if (image != null)
               image.setImageDrawable(null);
            if (m.containsKey("icon")) {
               Drawable icon = (Drawable)m.get("icon");
               if (icon != null) {
                  if (image != null)
                     image.setImageDrawable(icon);
               }
            }
         }
      }
      
      return view;
   }
}
