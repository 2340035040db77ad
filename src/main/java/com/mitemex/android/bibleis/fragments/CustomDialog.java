/*
 * Shows a confirmation dialog with a title, a message and two buttons, and reports the choice to
 * the host activity together with an on-boarding flag and a chapter. newInstance stores everything
 * in the fragment arguments, onCreate reads them back and builds a new Chapter from its three ids,
 * and onCreateDialog builds the AlertDialog from those fields. The host activity must implement
 * InterfaceListener, and onAttach enforces this.
 */
package com.mitemex.android.bibleis.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.mitemex.android.bibleis.dataclasses.Chapter;

public class CustomDialog extends DialogFragment {

   String title;
   String message;
   String okButton;
   String cancelButton;
   boolean onBoarding;
   Chapter chapterForFont = null;
   
   /**
    * chapter must not be null. Only its dam_id, book_id and chapter_id are stored, so the listener
    * later receives a new Chapter built from them.
    */
   static CustomDialog newInstance(String title, String message, String okString, String cancelString, 
         boolean isOnBoarding, Chapter chapter) {
      CustomDialog customDialog = new CustomDialog();

      Bundle args = new Bundle();
      
      args.putString("title", title);
      args.putString("message", message);
      args.putString("okButton", okString);
      args.putString("cancelButton", cancelString);
      args.putBoolean("onBoarding", isOnBoarding);
      args.putString("damID", chapter.dam_id);
      args.putString("bookID", chapter.book_id);
      args.putInt("chapterID", chapter.chapter_id);
      customDialog.setArguments(args);
      
      return customDialog;
   }

   /**
    * Any fragment tagged dialog is removed in the same transaction, so this method never leaves
    * two of them shown. Because the transaction is on the back stack, popping it removes the
    * dialog.
    */
   static void showDialog(FragmentManager fm, String title, String message, String okString,
         String cancelString, boolean isOnBoarding, Chapter chapter) {
      FragmentTransaction ft = fm.beginTransaction();
      Fragment prev = fm.findFragmentByTag("dialog");
      if (prev != null) {
         ft.remove(prev);
      }
      ft.addToBackStack(null);
      
      // Create and show the dialog.
      CustomDialog newFragment = CustomDialog.newInstance(title, message, okString,
            cancelString, isOnBoarding, chapter);
      newFragment.show(ft, "dialog");
   }


   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // Fails at once when the host activity cannot receive the button callbacks.
      try {
         interfaceListener = (InterfaceListener)activity;
      } catch (ClassCastException ex) {
         throw new ClassCastException(activity.toString() + " must implement InterfaceListner");
      }
   }


   @SuppressLint("InlinedApi")
   @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
      Bundle args = getArguments();
      // Without arguments every field keeps its default and chapterForFont stays null.
      if (args != null) {
         title = args.getString("title");
         message = args.getString("message");
         okButton = args.getString("okButton");
         cancelButton = args.getString("cancelButton");
         onBoarding = args.getBoolean("onBoarding");
         String damID = args.getString("damID");
         String bookID = args.getString("bookID");
         // A missing chapter id reads as -1.
         int chapterID = args.getInt("chapterID", -1);
         chapterForFont = new Chapter(damID, bookID, chapterID);
      }
      
      // Pick a theme based on the Android version
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         // The Holo theme is applied only on API 14 and later; older versions keep the default
         // style.
         setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo);
      }
   }


   @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Runs after onCreate, so the fields read from the arguments are already set.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(title);
      
      builder.setMessage(message)
       .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
              // Both buttons pass the same flag and chapter, so the host can act on the flow and
              // chapter the dialog was shown for.
              interfaceListener.okButton_Clicked(onBoarding, chapterForFont);
           }
       })
       .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
              interfaceListener.cancelButton_Clicked(onBoarding, chapterForFont);
           }
       });
	       
       return builder.create();
   }
   
   
   
   //create the interface to implement a call back
   InterfaceListener interfaceListener;
   
   /**
    * Implemented by the host activity; each button tap calls one of these methods.
    */
   public interface InterfaceListener{
       public void okButton_Clicked(boolean isOnBoarding, Chapter chapterForFont);
       public void cancelButton_Clicked(boolean isOnBoarding, Chapter chapterForFont);
   }
   
}
