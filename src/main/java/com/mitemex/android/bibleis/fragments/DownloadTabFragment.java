/*
 * Base for tab fragments that hold an action mode; closeActionMode finishes it when one exists.
 */
package com.mitemex.android.bibleis.fragments;

import android.view.ActionMode;

public class DownloadTabFragment extends BaseFragment
{
   protected ActionMode m_action_mode = null;
   
   public void closeActionMode() {
      if (m_action_mode != null) {
         m_action_mode.finish();
      }
   }
}
