package com.mitemex.android.bibleis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.GlobalResources;

/**
 * The DonateFragment shows the donate page in a web view.
 */

public class DonateFragment extends BaseFragment 
{

   /**
    * Use this factory method to create a new instance of
    * this fragment using the provided parameters.
    * @return a new instance this DonateFragment.
    */
   public static DonateFragment newInstance() 
   {
      return new DonateFragment();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
   {
      super.onCreateView(inflater, container, savedInstanceState);
      
      setHasOptionsMenu(true);  //Handle our own menu items
      
      // Inflated with a null parent, so any layout params on the XML root are ignored.
      View view = inflater.inflate(R.layout.fragment_webview, null);

      trackPageView("donate");
      final WebView wv = (WebView)view.findViewById(R.id.webview);
      if (wv != null)
      {
         // Progress stays on until onPageFinished turns it off. If the page never finishes, it
         // stays on.
         isInProgress(true);
         wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
               isInProgress(false);
            }
         });
         
         // The page is localized by appending the language code, e.g. "en".
         String locale = GlobalResources.getLocalization().getLanguage();
         WebSettings webSettings = wv.getSettings();
         webSettings.setJavaScriptEnabled(true);
         wv.loadUrl("https://www.ministry.example/donate/form/183/"+locale);
      }
      
      return view;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) 
   {
      super.onActivityCreated(savedInstanceState);
      
      //Initialize the action bar for this fragment.
      setTitle(R.string.donate);
   }
}
