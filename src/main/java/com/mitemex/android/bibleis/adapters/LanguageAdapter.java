/*
 * Backs a list of languages built from maps that carry "name", "lang_code" and "recent" values,
 * where rows of view type 0 are section headers and all other rows are languages. The constructor
 * or the device locale decides which language is drawn in the current-language colour. Edit mode
 * tracks a selection of recent rows by position. A tap on a language row goes first to an optional
 * ItemClickCallback, which also logs an analytics event. Without a callback, a tap toggles the
 * selection in edit mode or otherwise starts BiblesActivity with the adapter's flags as extras.
 */
package com.mitemex.android.bibleis.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BiblesActivity;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Language;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class LanguageAdapter extends CustomSimpleAdapter {
   /**
    * The shown code reads this list only through isLangCodeAllowed, so listed codes are not
    * removed from the data by the adapter itself.
    */
   public final static String[] IGNORE_LANG_CODES = {"ASE"};

   /**
    * getView fills in the language code, country code and position just before it calls run, so a
    * subclass overrides run and reads the protected fields; the base run does nothing.
    */
   public static class ItemClickCallback implements Runnable {
      protected String m_lang_code = null;
      protected String m_country_code = null;
      protected int m_position = -1;
      
      public void setLangCode(String lang_code) {
         m_lang_code = lang_code;
      }

      public void setCountryCode(String country_code) {
         m_country_code = country_code;
      }

      public void setPosition(int position) {
         m_position = position;
      }
      
      public void run() {}
   }

   /**
    * Used only on rows marked recent; unlike the click callback it gets no country code.
    */
   public static class ItemLongClickCallback implements Runnable {
      protected String m_lang_code = null;
      protected int m_position = -1;
      
      public void setLangCode(String lang_code) {
         m_lang_code = lang_code;
      }

      public void setPosition(int position) {
         m_position = position;
      }
      
      public void run() {}
   }

   private List<String> m_ignore_lang_codes = null;
   /**
    * Holds row positions, not language codes; it is created on first use and only recent rows are
    * ever added, so getNSelected counts recent rows only.
    */
   private Set<Integer> m_selected = null;
   private Activity m_activity = null;
   private ItemClickCallback m_item_click_callback = null;
   private ItemLongClickCallback m_item_long_click_callback = null;
   /**
    * Language code whose row is drawn with R.color.current_language_text; null means no row is
    * highlighted.
    */
   private String m_current_lang = null;
   private String m_country_code = null;
   /**
    * When true, the header at position 0 is made INVISIBLE, which keeps its space in the list.
    */
   private boolean m_has_anchored_header = true;
   private boolean m_from_onboarding = false;
   private boolean m_from_downloads = false;
   private boolean m_show_recent_bibles = true;

   /**
    * Binds each map's "name" to R.id.name in item_language; if the context is not an Activity,
    * m_activity stays null, getView then returns null for every row and loadBiblesList does
    * nothing.
    */
   public LanguageAdapter(Context context, List<? extends Map<String, ?>> data) {
      super(context, data, R.layout.item_language, new String[] {
         "name"
      }, new int[] {
         R.id.name
      });

      if (context instanceof Activity)
         m_activity = (Activity)context;
      m_ignore_lang_codes = Arrays.asList(IGNORE_LANG_CODES);
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      // The saved "chapter" preference is parsed into a Chapter so that the language code can be
      // taken from its dam id; with no saved chapter, no language is highlighted at first.
      String dam_id = preferences.getString("chapter", null);
      if (dam_id != null) {
         Chapter chapter = new Chapter(dam_id);
         if (chapter != null)
            m_current_lang = Volume.getLanguageCodeFromDamId(chapter.dam_id);
      }
   }

   public void setCurrentLanguageFromDeviceLanguage(Context context) {
      // Use the device's language, defaulting to English
      String language_iso_code = Locale.getDefault().getISO3Language();
      // getISO3Language yields an empty string when the locale has no language, so English is the
      // fallback; if the database has no match, m_current_lang keeps its old value.
      if( language_iso_code.isEmpty() ) {
         language_iso_code = "eng";
      }
      Language selected_language = DBContent.getLanguageFromISOCode(context, language_iso_code);
      if ( selected_language != null ) {
         m_current_lang = selected_language.language_code;
      }
      notifyDataSetChanged();
   }

   public void showRecentBibles(boolean show) {
      m_show_recent_bibles = show;
   }

   public void setCountryCode(String country_code) {
      m_country_code = country_code;
   }

   /**
    * Returns false only for a listed code, e.g. "ASE" gives false and "ENG" gives true; a null
    * code is not contained in the list and so is allowed.
    */
   public boolean isLangCodeAllowed(String lang_code) {
      return (
         m_ignore_lang_codes == null
         || m_ignore_lang_codes.isEmpty()
         || !m_ignore_lang_codes.contains(lang_code)
      );
   }
   
   public void setItemClickCallback(ItemClickCallback callback) {
      m_item_click_callback = callback;
   }

   public void setItemLongClickCallback(ItemLongClickCallback callback) {
      m_item_long_click_callback = callback;
   }

   public void loadBiblesList(String lang_code) {
      if (m_activity != null) {
         Intent intent = new Intent(m_activity, BiblesActivity.class);
         intent.putExtra("lang_code", lang_code);
         intent.putExtra("country_code", m_country_code);
         intent.putExtra("from_onboarding", m_from_onboarding);
         intent.putExtra("from_downloads", m_from_downloads);
         intent.putExtra("show_recent_bibles", m_show_recent_bibles);
         // Request code 1201 identifies the BiblesActivity result; when the list was opened from
         // downloads the current activity finishes right after starting it.
         m_activity.startActivityForResult(intent, 1201);
         if (m_from_downloads) m_activity.finish();
      }
   }

   public void hasAnchor(boolean has_anchor) {
      m_has_anchored_header = has_anchor;
   }

   public boolean hasAnchor() {
      return m_has_anchored_header;
   }

   /**
    * Calls selectItem for each recent row and refreshes the rows once at the end instead of once
    * per item.
    */
   public void selectAll() {
      int n = getCount();
      for (int i = 0; i < n; i++)
         if (getBooleanValue(i, "recent"))
            selectItem(i);
      notifyDataSetChanged();
   }

   public void selectItem(int position) {
      if (m_selected == null)
         m_selected = new TreeSet<Integer>();
      // Non-recent positions are ignored, and a position that is already selected is not stored
      // twice.
      if (getBooleanValue(position, "recent"))
         m_selected.add(Integer.valueOf(position));
   }

   public void unselectItem(int position) {
      if (m_selected == null)
         m_selected = new TreeSet<Integer>();
      // Removing a position that is not selected changes nothing.
      m_selected.remove(Integer.valueOf(position));
   }

   public void toggleSelected(int position) {
      if (isSelected(position))
         unselectItem(position);
      else
         selectItem(position);
   }

   public boolean isSelected(int position) {
      return (
         m_selected != null
         && m_selected.contains(Integer.valueOf(position))
      );
   }

   public int getNSelected() {
      return (m_selected != null ? m_selected.size() : 0);
   }
   
   /**
    * Turns the stored positions into language codes; the TreeSet sorts them and collapses
    * duplicates, and the result is empty when nothing was ever selected.
    */
   public Set<String> getSelected() {
      Set<String> selected = new TreeSet<String>();
      
      if (m_selected != null) {
         for (Integer position : m_selected) {
            String lang_code = getStringValue(position.intValue(), "lang_code");
            selected.add(lang_code);
         }
      }
      
      return selected;
   }

   public void setCurrentLanguage(String lang_code) {
      m_current_lang = lang_code;
      notifyDataSetChanged();
   }

   public void fromOnboarding(boolean from_onboarding) {
      m_from_onboarding = from_onboarding;
      // Starting from onboarding also highlights the device language.
      if (m_from_onboarding == true)
         setCurrentLanguageFromDeviceLanguage(m_activity);
   }

   public void fromDownloads(boolean from_downloads) {
      m_from_downloads = from_downloads;
   }

   @Override
   public boolean areAllItemsEnabled() {
      return false;
   }

   @Override
   public boolean isEnabled(int position) {
      // Header rows (type 0) can't be clicked, which is also why areAllItemsEnabled returns false.
      return (getItemViewType(position) != 0);
   }

   public View getView(final int position, View convertView, ViewGroup parent) {
      View view = null;

      if (m_activity != null) {
         int type = getItemViewType(position);
         if (type == 0) {
            // Header rows are inflated fresh each time and ignore convertView.
            view = m_activity.getLayoutInflater().inflate(
               R.layout.item_section, parent, false
            );
            TextView section_view = (TextView)view.findViewById(R.id.section_label);
            if (section_view != null)
               section_view.setText(getStringValue(position, "name"));
            view.setVisibility(
               (m_has_anchored_header && position == 0) ? View.INVISIBLE : View.VISIBLE
            );
         } else {
            view = super.getView(position, convertView, parent);
            final String lang_code = getStringValue(position, "lang_code");
            // The name turns the current-language colour only when both codes are non-null and
            // equal; every other row uses the default colour.
            int color = (
               m_current_lang != null
               && lang_code != null
               && lang_code.equals(m_current_lang)
            ? R.color.current_language_text : R.color.default_text);
            TextView name_view = (TextView)view.findViewById(R.id.name);
            if (name_view != null)
               name_view.setTextColor(m_activity.getResources().getColorStateList(color));

            boolean is_recent = getBooleanValue(position, "recent");
            ImageView custom_view = (ImageView)view.findViewById(R.id.custom);
            // Click and long-click listeners are attached only when the row layout has
            // R.id.custom.
            if (custom_view != null) {
               // The check image appears only in edit mode and only on recent rows, matching the
               // rule that only recent rows can be selected.
               if (getEditMode() && is_recent) {
                  custom_view.setVisibility(View.VISIBLE);
                  boolean is_selected = isSelected(position);
                  custom_view.setImageResource(
                     is_selected ? R.drawable.check_on : R.drawable.check_off
                  );
               } else {
                  custom_view.setVisibility(View.GONE);
               }

               view.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v) {
                     // Order of precedence: a set callback wins, then edit mode toggles the
                     // selection, then the Bibles list opens; the event's "name" is added only
                     // when the database finds the language.
                     if (m_item_click_callback != null) {
                        m_item_click_callback.setLangCode(lang_code);
                        m_item_click_callback.setCountryCode(m_country_code);
                        m_item_click_callback.setPosition(position);
                        m_item_click_callback.run();
                        Map<String, String> params = new HashMap<String,String>();
                        Language language = DBContent.getLanguageFromLangCode(m_activity, lang_code);
                        if (language != null) {
                           params.put("name", language.getDisplayName());
                        }
                        params.put("languageCode", lang_code);
                        FlurryAgent.logEvent("LANGUAGE_SELECTED", params);
                     } else if (getEditMode()) {
                        toggleSelected(position);
                        notifyDataSetChanged();
                     } else {
                        loadBiblesList(lang_code);
                     }
                  }
               });
               // A row view can be recycled, so rows that are not recent clear the long-click
               // listener that an earlier recent row left behind; the listener returns false, so
               // the long press is reported as not consumed.
               if (is_recent) {
                  view.setOnLongClickListener(new View.OnLongClickListener() {
                     public boolean onLongClick(View v) {
                        if (m_item_long_click_callback != null) {
                           m_item_long_click_callback.setLangCode(lang_code);
                           m_item_long_click_callback.setPosition(position);
                           m_item_long_click_callback.run();
                        }
                        return false;
                     }
                  });  
               } else {
                  view.setOnLongClickListener(null);
               }
            }
         }
      }

      return view;
   }
}
