/*
 * Shows one chapter as HTML in a CustomWebView and builds audio playback, downloads, verse
 * annotations and a video preview around it. A three-slot window of Chapter objects (previous,
 * current, next, with the current chapter at index 1) and a map of rendered HTML let LoadPageTask
 * move one chapter at a time and prefetch the neighbours in the background. The arguments Bundle
 * is rewritten with dam_id, book_id and chapter as pages change, so init(), shareApp and the
 * service callbacks read the chapter that is on screen. Audio and downloads run in bound services
 * reached through AIDL interfaces. Their callbacks arrive on binder threads and reach the views
 * through mHandler or runOnUiThread, and the page's JavaScript calls back through JSObject.
 * onResume binds both services and onPause unbinds them.
 */
package com.mitemex.android.bibleis.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mitemex.android.bibleis.BibleIs;
import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.activity.BrowseActivity;
import com.mitemex.android.bibleis.activity.FrontMatterActivity;
import com.mitemex.android.bibleis.activity.LibraryActivity;
import com.mitemex.android.bibleis.activity.NoteEditActivity;
import com.mitemex.android.bibleis.activity.NotebookActivity;
import com.mitemex.android.bibleis.activity.VersionDetailsActivity;
import com.mitemex.android.bibleis.activity.VideoActivity;
import com.mitemex.android.bibleis.aidl.IAudioService;
import com.mitemex.android.bibleis.aidl.IDownloadActivityCallback;
import com.mitemex.android.bibleis.aidl.IDownloadService;
import com.mitemex.android.bibleis.aidl.IReadingFragmentCallback;
import com.mitemex.android.bibleis.database.DBContent;
import com.mitemex.android.bibleis.database.DBUser;
import com.mitemex.android.bibleis.dataclasses.Annotation;
import com.mitemex.android.bibleis.dataclasses.AnnotationCounts;
import com.mitemex.android.bibleis.dataclasses.Book;
import com.mitemex.android.bibleis.dataclasses.Chapter;
import com.mitemex.android.bibleis.dataclasses.Font;
import com.mitemex.android.bibleis.dataclasses.HighlightColors;
import com.mitemex.android.bibleis.dataclasses.TextSettings;
import com.mitemex.android.bibleis.dataclasses.Video;
import com.mitemex.android.bibleis.dataclasses.Volume;
import com.mitemex.android.bibleis.datatables.TableFonts;
import com.mitemex.android.bibleis.listeners.AmbientLightListener;
import com.mitemex.android.bibleis.services.AudioService;
import com.mitemex.android.bibleis.services.DownloadService;
import com.mitemex.android.bibleis.tasks.GetCoverArtImagesTask;
import com.mitemex.android.bibleis.utils.AccountInstance;
import com.mitemex.android.bibleis.utils.AnalyticsUtils;
import com.mitemex.android.bibleis.utils.AnnotationSync;
import com.mitemex.android.bibleis.utils.AudioDownloads;
import com.mitemex.android.bibleis.utils.ExpandCollapseAnimation;
import com.mitemex.android.bibleis.utils.GlobalResources;
import com.mitemex.android.bibleis.utils.LoadCustomFont;
import com.mitemex.android.bibleis.utils.RateDialog;
import com.mitemex.android.bibleis.utils.RestClient;
import com.mitemex.android.bibleis.utils.RichTextUtils;
import com.mitemex.android.bibleis.utils.ShareDialog;
import com.mitemex.android.bibleis.utils.TextSettingsConstants;
import com.mitemex.android.bibleis.utils.WebViewBuilder;
import com.mitemex.android.bibleis.widgets.CustomWebView;
import com.mitemex.dbt.Dbt;
import com.rendavio.library.Event;
import com.rendavio.library.RendaVio;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The fragment is its own gesture, touch, click, seek-bar and child-fragment listener, so
 * onCreateView registers `this` directly on its views. As MediaController.MediaPlayerControl it
 * forwards play, pause, seek and position queries to the bound audio service.
 */
public class ReadingFragment extends BaseFragment 
                             implements
                             GestureDetector.OnGestureListener,
                             View.OnClickListener,
                             View.OnTouchListener,
                             MediaController.MediaPlayerControl,
                             SeekBar.OnSeekBarChangeListener,
                             FontFragment.InterfaceListener,
                             ReaderDownloadFragment.InterfaceListener,
                             AmbientLightListener.AmbientLightListenerInterface
{
   /**
    * Message codes handled by mHandler. They only need to differ from one another.
    */
   private final int SHOW_TOAST_NOTIFICATION = 532;
   private final int UPDATE_BUFFERING = 533;
   private final int UPDATE_UI = 534;

   private FontFragment fontFragment = null;
   private Font customFont = null;
   private AmbientLightListener ambientLightListener;

   /**
    * readPlayState yields only PLAY or STOP. PAUSE is passed to PlayStateTask as a request and is
    * never read back from the service.
    */
   private enum PlayState { PLAY, PAUSE, STOP }
   
   private View browseActionView = null;
   private ProgressUpdateReceiver progressUpdateReceiver;
   /**
    * Replaced in onCreate by the fragment's real arguments and then used as mutable state.
    * loadDamId and LoadPageTask keep dam_id, book_id and chapter current. "verse" is consumed once
    * by setPageContent and "update_from_audio" once by onServiceConnected.
    */
   private Bundle arguments = new Bundle();
   /**
    * Verse to reopen the popup on once annotation sync completes. checkIfVersePopupEnabled sets it
    * in the syncing state and resetVersePopup clears it after use.
    */
   private Integer versePopupReload = null;
   /**
    * Verse JSON of the centre chapter, set by loadPageContent only when it renders the current
    * position. getVerseText searches it when saving highlights and bookmarks.
    */
   private JSONArray displayedVerses = null;
   /**
    * A non-null timer means the download watcher is running. startProgressWatcher and
    * stopProgressWatcher test and clear it.
    */
   private Timer progressWatchTimer = null;
   /**
    * Records across onPause whether the watcher was running, so onResume restarts it.
    */
   private boolean resumeProgressWatcher = false;
   /**
    * Set by setDamId only while the fragment has a view, and directly in onActivityCreated.
    */
   private String damId = null;
   /**
    * Cache of rendered HTML keyed by Chapter, so it depends on Chapter's equals and hashCode.
    * Entries are dropped when a chapter leaves the three-slot window, and the whole map is cleared
    * when LoadDamIdTask loads a new volume.
    */
   private Map<Chapter,CharSequence> chapterContent = null;
   /**
    * Three-slot window of chapters: index 0 previous, 1 current (see
    * getCurrentTextChapterPosition), 2 next. loadInitialChapter replaces the array and
    * LoadPageTask shifts its contents.
    */
   private Chapter[] chapters = new Chapter[3];
   /**
    * Set by LoadPageTask in the background after the page loads. getCurrentChapter reads the
    * window instead, so during a load the two can refer to different chapters.
    */
   private Chapter currentChapter;
   private VersePopupState versePopupState = null;
   private HighlightColors highlightColors;
   /**
    * Start time of the current reading session in milliseconds. -1 means no session is being
    * tracked.
    */
   private long readingStartTime = -1L;
   /**
    * Verse currently painted with the temporary "selected" colour. removeVersePopup repaints it
    * with its stored highlight and clears it.
    */
   private Integer verseSelected = null;
   private int actionBarHeight = 0;
   /**
    * Sleep-timer minutes saved before the audio is stopped or its chapter changed. -1 means
    * nothing is saved. restoreSleepTimerRemaining reapplies the value and resets it.
    */
   private int sleepTimerRemaining = -1;
   private boolean mLoadingVerses = false;
   /**
    * When false, the next audio-service connection skips init() unless updateAfterInit is set,
    * because the caller has already started a load. onServiceConnected sets it back to true after
    * every connection.
    */
   private boolean reloadOnBind = true;
   private boolean isLoadingPage = false;
   private CustomWebView pageVerses;
   /**
    * LoadPageTask.onPreExecute clears this so the scroll caused by loading a page (for example
    * scrollToVerse) does not hide the controls. The scroll callback sets it back to true.
    */
   private boolean hideUiOnScroll = true;
   /**
    * Asks the next init() to rerun the page's updateAnnotations script when the chapter is
    * unchanged. It is set after notes, notebook or other annotation screens return.
    */
   private boolean updateAfterInit = false;
   private boolean nightMode = false;
   private boolean textSettingsOpen;
   private boolean downloadsVisible = false;
   /**
    * True only when the last touch on the page began at scroll position 0. onFling needs it before
    * a downward fling may open the text settings.
    */
   private boolean allowTextSettingsPane = false;
   private boolean chapterHasAudio = true;
   private View downloadButton;
   /**
    * Stored preference: 0 day, 1 night, 2 automatic from the ambient light sensor.
    */
   private int dayNightMode;
   private boolean autoNightMode = false;
   
   private IAudioService mAudioService;
   private AudioServiceConnection mAudioConnection = null;
   private IDownloadService mDownloadService;
   private DownloadServiceConnection mDownloadConnection = null;
   private GestureDetector mGestureDetector = null;

   /**
    * Loads and shows, or hides, the popup of videos tied to the current chapter. Executing it with
    * false returns an empty list, and onPostExecute hides the layout for an empty list, so
    * execute(false) is how callers close the preview.
    */
   private
   class ShowJFPreviewTask extends AsyncTask<Boolean,Boolean,ArrayList<Video>>
   {
      
      /**
       * Filled in the background from the last matching video that has a dam id, and read in
       * onPostExecute to format each video's references.
       */
      Map<String,String> m_book_names = null;
      
      @Override
      protected ArrayList<Video> doInBackground(Boolean... params)
      {
         /*
          * params[0] indicates whether to display or remove the preview.
          * If false then just return.  If true then load the preview videos.
          */
         ArrayList<Video> preview_videos = new ArrayList<Video>();
         // Anything other than a single true parameter yields the empty list that closes the
         // preview.
         if (!((params != null) && (params.length > 0) && (params[0]))) {
            return preview_videos;
         }
         
         // getChapter returns a new Chapter, so rewriting its dam_id to the video variant below
         // leaves currentChapter untouched.
         Chapter chapter = getChapter();
         FragmentActivity activity = getActivity();
         if ((activity == null) || (chapter == null) || (!chapter.validate())) {
            return preview_videos;
         }
         
         chapter.dam_id = getJFDamId(chapter.dam_id);
         Cursor curs = DBContent.getVideoCursorByChapter(activity, chapter, true);
         if (curs != null) {
            JSONParser parser = new JSONParser();
            while (curs.moveToNext()) {
               Video video = DBContent.getVideoFromCursor(curs);
               if (video != null) {
                  JSONObject refs = null;
                  // Keeps a video only if its references JSON has an entry for this chapter's book
                  // that lists this chapter number. A references string that cannot be parsed
                  // drops the video.
                  try {
                     refs = (JSONObject)parser.parse(video.references);
                     JSONObject book = (JSONObject)refs.get(chapter.book_id);
                     if (!book.containsKey(String.valueOf(chapter.chapter_id))) {
                        refs = null;
                     }
                  }
                  catch (ParseException e) {
                     refs = null;
                  }
                  if (refs != null) {
                     if (video.dam_id != null) {
                        m_book_names = DBContent.getNearestBookNames(activity, video.dam_id);
                     }
                     // Fetches playback details for videos that lack them and stores the result,
                     // so PlayJesusFilmTask does not fetch them again.
                     if ((!video.hasDratevanURLs()) && (JesusFilmFragment.getDratevanVideoInfo(activity, video))) {
                        DBContent.storeVideo(activity, video);
                     }
                     String url = video.getCinematicUrl();
                     // The cinematic image must be in the cache before onPostExecute, which reads
                     // it on the UI thread. A failed CacheImage drops the video, while exceptions
                     // only print and keep it.
                     if ((url != null) && (!GlobalResources.IsImageCached(url, activity))) {
                        try {
                           boolean cached = GlobalResources.CacheImage(url, activity);
                           if (!cached) {
                              /*
                               * If we couldn't cache the image, then skip it.
                               */
                              video = null;
                           }
                        }
                        catch (MalformedURLException e) {
                           e.printStackTrace();
                        }
                        catch (IOException e) {
                           e.printStackTrace();
                        }
                        catch (InterruptedException e) {
                           e.printStackTrace();
                        }
                     }
                     // contains uses Video.equals, so rows that compare equal appear once.
                     if ((video != null) && (!preview_videos.contains(video))) {
                        preview_videos.add(video);
                     }
                  }
               }
            }
            curs.close();
         }
         return preview_videos;
      }
      
      @SuppressWarnings("deprecation")
      private int[] calculateCinematicSize(Activity activity)
      {
         // Fallback size in pixels when there is no activity to measure.
         int[] cinematic = { 480, 225 };
         if (activity == null) {
            return cinematic;
         }

         cinematic = new int[2];
         // Width is capped at 720 px and height follows a 2.13:1 ratio. If the height exceeds the
         // room above the controls, the height is clamped and the width recomputed. For example, a
         // 1080 px display gives 720 x 338; with a 300 px limit it becomes 639 x 300.
         cinematic[0] = activity.getWindowManager().getDefaultDisplay().getWidth();
         int max_height = getMaxPopupHeight();
         
         if (cinematic[0] > 720) {
            cinematic[0] = 720;
         }
         cinematic[1] = Math.round(cinematic[0] / 2.13f);
         if ((max_height > 0) && (cinematic[1] > max_height)) {
            cinematic[1] = max_height;
            cinematic[0] = Math.round(cinematic[1] * 2.13f);
         }
         return cinematic;
      }
      
      
      /**
       * Room in pixels for the popup: web view height minus the player controls minus a 30 px
       * margin. 0 when the view or controls are missing, which calculateCinematicSize treats as no
       * limit.
       */
      private int getMaxPopupHeight()
      {
         View view = getView();
         if (view != null) {
            View player_controls = view.findViewById(R.id.player_control_buttons);
            if ((pageVerses != null) && (player_controls != null)) {
               return (pageVerses.getHeight() - player_controls.getHeight() - 30);
            }
         }
         return 0;
      }

      
      /**
       * Height is one cinematic row per video plus 20 dp of padding, capped at the available
       * height minus 10 px. For example, two 338 px rows at density 2 give 676 + 40 = 716; with
       * 600 px available the popup is 590 px high.
       */
      private int[] calculatePopupSize(int[] cinematicSize, int num_videos)
      {
         int[] popup = new int[2];
         int padding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()));
         popup[0] = cinematicSize[0];
         popup[1] = (num_videos * cinematicSize[1]) + padding;
         int max_height = getMaxPopupHeight();
         if (max_height > 0) {
            max_height -= 10;
         }
         if (popup[1] > max_height) {
            popup[1] = max_height;
         }
         return popup;
      }

      
      /**
       * Hides the toolbar video button and shows its spinner while the background query runs.
       * onPostExecute restores both.
       */
      @Override
      protected void onPreExecute()
      {
         View view = getView();
         if (view != null) {
            ImageButton play_jesus_film = (ImageButton)view.findViewById(R.id.readerToolbar_play_jesus);
            if (play_jesus_film != null) {
               play_jesus_film.setVisibility(View.INVISIBLE);
               play_jesus_film.setEnabled(false);
            }
            View indicator = view.findViewById(R.id.readerToolbar_play_jesus_loading);  // show progress indicator
            if (indicator != null) {
               indicator.setVisibility(View.VISIBLE);
            }
         }
      }

      @Override
      protected void onPostExecute(final ArrayList<Video> preview_videos)
      {
         Activity activity = getActivity();
         if (activity != null) {
            RelativeLayout preview_layout = (RelativeLayout)activity.findViewById(R.id.readingPage_jesus_film_preview);
            LinearLayout linear_layout = (LinearLayout)activity.findViewById(R.id.readingPage_jesus_film_preview_linear_layout);
            if ((preview_layout != null) && (linear_layout != null)) {
               // The list is rebuilt from scratch on each run, so rerunning with true after a
               // configuration change resizes the popup.
               linear_layout.removeAllViews();
               if ((preview_videos != null) && (!preview_videos.isEmpty())) {
                  int[] cinematic_size = calculateCinematicSize(activity);
                  int[] popup_size = calculatePopupSize(cinematic_size, preview_videos.size());

                  RelativeLayout inner_layout = (RelativeLayout)preview_layout.findViewById(R.id.readingPage_jesus_film_preview_inner_layout);
                  if ((inner_layout != null) && (popup_size != null) && (popup_size.length == 2)) {
                     preview_layout.setVisibility(View.VISIBLE);
                     RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)inner_layout.getLayoutParams();
                     params.width = popup_size[0];
                     params.height = popup_size[1];
                     inner_layout.setLayoutParams(params);
                  }
                  // 6 dp converted to pixels is taken off each row's width and height, leaving a
                  // gap between the stacked rows.
                  int scalePx = 6;
                  int padding = Math.round(scalePx * getResources().getDisplayMetrics().density);
                  for (final Video video : preview_videos) {
                     RelativeLayout video_layout = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.jesus_film_file, null);

                     TextView title = (TextView)video_layout.findViewById(R.id.readingPage_jesus_film_title);
                     if ((title != null) && (video.title != null)) {
                        title.setText(video.title);
                     }

                     TextView reference = (TextView)video_layout.findViewById(R.id.readingPage_jesus_film_references);
                     if ((reference != null) && (m_book_names != null)) {
                        reference.setText(video.getReferencesString(activity, m_book_names));
                     }

                     try {
                        String url = video.getCinematicUrl();
                        ImageView image = (ImageView)video_layout.findViewById(R.id.readingPage_jesus_film_cinematic);
                        if ((url != null) && (image != null) && (cinematic_size != null) && (cinematic_size.length == 2)) {
                           video_layout.setLayoutParams(new LinearLayout.LayoutParams(cinematic_size[0] - padding, cinematic_size[1] - padding));
                           image.setImageBitmap(GlobalResources.GetCachedImage(url, activity, cinematic_size[0], cinematic_size[1], 1));
                        }
                     }
                     catch (MalformedURLException e) {
                        e.printStackTrace();
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                     }
                     catch (InterruptedException e) {
                        e.printStackTrace();
                     }

                     ImageButton play_button = (ImageButton)video_layout.findViewById(R.id.readingPage_jesus_film_play_button);
                     if (play_button != null) {
                        // The click handler gets a new Video built from the list entry.
                        // PlayJesusFilmTask later sets its type before starting playback.
                        final Video video_to_play = new Video(video);
                        play_button.setOnClickListener(new View.OnClickListener() 
                        {
                           @Override
                           public void onClick(View v)
                           {
                              new PlayJesusFilmTask().execute(video_to_play);
                           }
                        });
                     }
                     linear_layout.addView(video_layout);
                  }
               } else {
                  // An empty list hides the popup, which is how execute(false) closes it.
                  preview_layout.setVisibility(View.GONE);
               }
            }
            ImageButton play_jesus_film = (ImageButton)activity.findViewById(R.id.readerToolbar_play_jesus);
            if (play_jesus_film != null) {
               // The toolbar icon shows the selected variant while the preview is open, and the
               // default icon once it closes.
               int img_id = R.drawable.icon_jesus_film;
               if ((preview_videos != null) && (!preview_videos.isEmpty())) {
                  img_id = R.drawable.icon_jesus_film_selected;
               }
               play_jesus_film.setImageResource(img_id);
               play_jesus_film.setVisibility(View.VISIBLE);
               play_jesus_film.setEnabled(true);
            }
            View indicator = activity.findViewById(R.id.readerToolbar_play_jesus_loading);  // hide progress indicator
            if (indicator != null) {
               indicator.setVisibility(View.GONE);
            }
         }
      }
   }
   
   
   /**
    * Makes sure the video has playback details (fetching and storing them if needed), then closes
    * the preview and opens VideoActivity with the video serialised as JSON.
    */
   private 
   class PlayJesusFilmTask extends AsyncTask<Video,Void,Video>
   {
      @Override
      protected Video doInBackground(Video... params)
      {
         Video video = null;
         if ((params != null) && (params.length > 0) && ((video = params[0]) != null)) {
            if (!video.hasDratevanURLs()) {
               FragmentActivity activity = getActivity();
               if (activity != null) {
                  if (JesusFilmFragment.getDratevanVideoInfo(activity, video)) {
                     DBContent.storeVideo(activity, video);
                  }
               }
            }
         }
         return video;
      }
      
      @Override
      protected void onPostExecute(Video video)
      {
         if (video != null) {
            new ShowJFPreviewTask().execute(false);
            FragmentActivity activity = getActivity();
            if (activity != null) {
               Intent intent = new Intent(activity, VideoActivity.class);
               video.type = Video.VideoType.JESUS_FILM;
               intent.putExtra("video_object", video.toJSONString());
               startActivity(intent);
            }
         }
      }
   }

   /**
    * Snapshot of the verse popup, returned by getVersePopupState. removeVersePopup clears visible,
    * and handleBackPress uses that flag to decide whether Back closes the popup.
    */
   public
   class VersePopupState
   {
      public boolean visible = false;
      public boolean above_verse = false;
      public Chapter chapter = null;
      public int verse_id = -1;
      
      public VersePopupState(boolean _visible, boolean _above_verse, Chapter _chapter, int _verse_id) {
         visible = _visible;
         above_verse = _above_verse;
         chapter = _chapter;
         verse_id = _verse_id;
      }
   }

   /**
    * Carries a chapter, its rendered HTML and its cover art from LoadPageTask's background work to
    * onProgressUpdate on the UI thread.
    */
   private
   class PageContent
   {
      private Chapter m_chapter = null;
      private CharSequence m_content = null;
      private Bitmap m_cover_art = null;

      public PageContent(Chapter chapter)
      {
         m_chapter = chapter;
      }

      public void setCoverArt(Bitmap cover_art)
      {
         m_cover_art = cover_art;
      }

      public void setContent(CharSequence content)
      {
         m_content = content;
      }

      public Bitmap getCoverArt()
      {
         return m_cover_art;
      }

      public Chapter getChapter()
      {
         return m_chapter;
      }

      public CharSequence getContent()
      {
         return m_content;
      }
   }

   /**
    * Runs when the audio service binds. In order it restores any saved sleep timer, registers the
    * callback, shows the service's play state and calls init on the service. It then lets playing
    * audio override the requested chapter, reloads the page when the screen is on and a reload is
    * wanted, and finally re-arms reloadOnBind.
    */
   public
   class AudioServiceConnection implements ServiceConnection
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         mAudioService = IAudioService.Stub.asInterface(service);
         if ((mAudioService != null) && (mReadingFragmentCallback != null)) {
            try {
               restoreSleepTimerRemaining();
               mAudioService.registerCallback(mReadingFragmentCallback);
               PlayState state = readPlayState();
               setPlayState(state);
               mAudioService.init();
               /*
                * Ensure that the window doesn't show a different chapter when audio is playing.
                */
               if ((state != PlayState.STOP) || (arguments.getBoolean("update_from_audio", false))) {
                  arguments.remove("update_from_audio");
                  if (mAudioService.isPlaying()) {
                     try {
                        Chapter chapter = new Chapter(mAudioService.getChapter());
                        arguments.putString("dam_id", chapter.dam_id);
                        arguments.putString("book_id", chapter.book_id);
                        arguments.putString("chapter", String.valueOf(chapter.chapter_id));
                     }
                     catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
               Activity activity = getActivity();
               if (activity != null) {
                  PowerManager pm = (PowerManager)activity.getSystemService(Context.POWER_SERVICE);
                  // No reload while the screen is off. The next connection or onResume handles it.
                  if (pm.isScreenOn()) {
                     if (reloadOnBind || updateAfterInit) {
                        init();
                     }
                  }
               }
               // Reset here so a reloadOnBind=false set by onResume or onActivityResult suppresses
               // exactly one reload.
               reloadOnBind = true;
            }
            catch (RemoteException e) { e.printStackTrace(); }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Called when the service's process goes away, not on a normal unbind, so
         // unbindAudioService also clears the field itself.
         mAudioService = null;
      }
   }


   public
   class DownloadServiceConnection implements ServiceConnection
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // Registers mActivityCallback so download progress and completion reach this fragment.
         mDownloadService = IDownloadService.Stub.asInterface(service);
         try {
            mDownloadService.registerCallback(mActivityCallback);
         }
         catch (RemoteException e) {
            e.printStackTrace();
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         mDownloadService = null;
      }
   }
   
   
   /**
    * Bridge registered on the web view as "jscallback". Its methods are called from the page's
    * JavaScript off the UI thread, so methods that touch views or fragment state post to the UI
    * thread first.
    */
   private class JSObject
   {
      @JavascriptInterface 
      public void JSupdateAnnotation(final String verse_id) 
      {
         Activity activity = getActivity();
         if (activity != null) {
            activity.runOnUiThread(new Runnable() {
               public void run() {
                  updateAnnotation(verse_id);
               }
            });
         }
      }
      
      @SuppressWarnings("deprecation")
      @JavascriptInterface 
      public void JSloadVerseSharing(final int final_verse_id, String selected_verse)
      {
         if (selected_verse == null) {
            return;
         }
         // Cut off the footnote markup.
         int foot_note_offset = selected_verse.indexOf("<span onclick=");
         if (foot_note_offset != -1) {
            selected_verse = selected_verse.substring(0, foot_note_offset) + "</span>";
         }
         final String final_verse_text = Html.fromHtml(selected_verse).toString().trim();
         Activity activity = getActivity();
         if (activity != null) {
            activity.runOnUiThread(new Runnable() {
               public void run() {
                  Chapter chapter = getChapter();
                  // The shared text is the verse text, a blank line, then the verse link from
                  // GlobalResources.getVerseLink.
                  String str = final_verse_text + "\n\n" + GlobalResources.getVerseLink(chapter, final_verse_id);
                  Intent sendIntent = new Intent();
                  sendIntent.setAction(android.content.Intent.ACTION_SEND);
                  sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, str);
                  sendIntent.setType("text/plain");
                  Intent chooser_intent = Intent.createChooser(sendIntent, getString(R.string.share));
                  startActivity(chooser_intent);
                  trackEvent("Share", "Verse", 1);
               }
            });
         }
      }
      
      @JavascriptInterface 
      public void JScopyrightClick() 
      {
         Activity activity = getActivity();
         if (activity != null) {
               Intent intent = new Intent(activity, VersionDetailsActivity.class);
               intent.putExtra("dam_id", damId);
               activity.startActivity(intent);
         }
      }
      
      @JavascriptInterface 
      public void JSdisplayFrontMatter()
      {
         Activity activity = getActivity();
         if (activity != null) {
            Intent intent = new Intent(activity, FrontMatterActivity.class);
            activity.startActivity(intent);
         }
      }

      @JavascriptInterface 
      public void JSshowVersePopup(final int final_left, int top, int bottom, final int final_bottom, int height, final int final_window_height, final int final_verse_number)
      {
         /*
          * This logic takes the coordinates where the javascript's onClick event occurs and translates it to a window
          * position (top/bottom/left) on the Reading fragment's UI.  This logic also determines if the popup shall
          * be shown above or below the given coordinate.  This is for the versePopup (Highlight, bookmark, note icons).
          */

         final int final_top = (top >= 0) ? top : ((final_bottom > (final_window_height - 240)) ? 120 : 0);
                  
         Activity activity = getActivity();
         if (activity != null) {
            activity.runOnUiThread(new Runnable() {
               public void run() {
                  // A tap while the controls are hidden only brings them back. Otherwise the tap
                  // toggles: an open popup is removed, an open video preview is closed, and if
                  // neither is open a new popup is built.
                  if (isFullScreenMode()) {
                     showPlayerControls(true);
                  } else { 
                     if (getVersePopup() == null) {
                        if (isJesusFilmPreviewShowing()) {
                           new ShowJFPreviewTask().execute(false);
                        } else if (pageVerses != null) {
                           // The popup goes above the verse when the verse starts below the action
                           // bar plus 20 px. For example, with a 56 px bar a top of 100 places it
                           // above.
                           final boolean above_verse = final_top > (actionBarHeight + 20);
                           // Scales page coordinates to web view pixels. For example, top 300 in a
                           // 600-unit window on a 1200 px view gives y_pos 600.
                           final int y_pos = Math.round(((above_verse ? final_top : final_bottom) * ((float)pageVerses.getHeight() / final_window_height))); 
                           showHighlight(final_verse_number, "selected");
                           verseSelected = final_verse_number;
                           Chapter chapter = getChapter();
                           // Toggle if the verse popup's pointer lies on the left (true) or the right (false) side.
                           loadVersePopup(chapter, final_verse_number, above_verse, ((above_verse && (final_left >= 60)) ? false : true));
                           RelativeLayout verse_popup = getVersePopup();
                           if (verse_popup != null) {
                              final ViewTreeObserver vto = verse_popup.getViewTreeObserver();
                              // The popup's height is known only after layout, so positioning
                              // waits for the first global layout. When above, the top margin is
                              // y_pos minus that height. It is clamped to 0, or moved to half the
                              // screen height if the popup would run off the bottom. For example,
                              // y_pos 600 and height 200 give 400. The listener removes itself so
                              // later layouts do not move the popup again.
                              vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                 @SuppressWarnings("deprecation") @SuppressLint("NewApi")
                                 public void onGlobalLayout() 
                                 {
                                    RelativeLayout verse_popup = getVersePopup();
                                    if (verse_popup != null) {
                                       int render_height = verse_popup.getHeight();
                                       int screen_height = getScreenHeight();
                                       int top_margin = y_pos;
                                       if (above_verse) {
                                          top_margin -= render_height;
                                       }
                                       if (top_margin < 0) {
                                          top_margin = 0;
                                       } else if ((top_margin + render_height) >= screen_height) {
                                          top_margin = Math.round((screen_height / 2.0f));
                                       }
                                       RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)verse_popup.getLayoutParams();
                                       layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                       layoutParams.topMargin = top_margin;
                                       verse_popup.setLayoutParams(layoutParams);
                                       // The removal method was renamed at Jelly Bean, so the call
                                       // is chosen by API level.
                                       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                          vto.removeGlobalOnLayoutListener(this);
                                       } else {
                                          vto.removeOnGlobalLayoutListener(this);
                                       }
                                    }
                                 }
                              });
                              verse_popup.setVisibility(View.VISIBLE);
                           }
                        }
                     } else {
                        removeVersePopup();
                     }
                  }
               }
            });
         }
      }
   }

   /**
    * Receives local sync broadcasts while a popup is in the syncing state. Updates refresh its
    * progress bar; completion reloads annotations and reopens the popup through resetVersePopup.
    */
   private class ProgressUpdateReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (action == null) {
            return;
         }
         if (action.equals("com.mitemex.android.bibleis.SYNC_PROGRESS_UPDATE")) {
            updateSyncProgress();
         } else if (action.equals("com.mitemex.android.bibleis.SYNC_PROGRESS_COMPLETE")) {
            resetVersePopup();
         }
      }
   }


   /**
    * Download-service callbacks arrive on binder threads and are forwarded to the fragment's
    * methods, which post view changes with runOnUiThread.
    */
   private IDownloadActivityCallback mActivityCallback = new IDownloadActivityCallback.Stub() {
         public void startWatchingProgress() throws RemoteException {
            ReadingFragment.this.startProgressWatcher();
         }

         public void downloadComplete(String damIdWithParts) throws RemoteException {
            ReadingFragment.this.downloadComplete(damIdWithParts);
         }

         public void downloadCanceled(String damIdWithParts) throws RemoteException {
            ReadingFragment.this.downloadCanceled(damIdWithParts);
         }

         public void allDownloadsFinished() throws RemoteException {
            ReadingFragment.this.allDownloadsFinished();
         }
   };
 
   /**
    * Audio-service callbacks. Toasts and full UI updates are turned into mHandler messages, and
    * updateProgressBar posts its own runnable, so views are not touched from the binder thread.
    */
   private IReadingFragmentCallback mReadingFragmentCallback = new IReadingFragmentCallback.Stub() {

         public void updateProgressBar() throws RemoteException {
            ReadingFragment.this.updateProgressBar();
         }

         public void updateBuffering(int percent) throws RemoteException {
            try {
               ReadingFragment.this.updateBuffering(percent);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         
         public void toastNotification(String message, int length) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putString("toast_message", message);
            bundle.putInt("toast_length", length);
            Message msg = Message.obtain();
            msg.what = SHOW_TOAST_NOTIFICATION;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
         }
         
         public void updateUI() throws RemoteException {
            Message msg = Message.obtain();
            msg.what = UPDATE_UI;
            mHandler.sendMessage(msg);
         }
         
         public void updateChapterFromAudioService() throws RemoteException {
            ReadingFragment.this.updateChapterFromAudioService();

         }
   };
   
   /**
    * Handler bound to the Looper of the thread that constructs the fragment. Each message is
    * dropped while the fragment has no activity.
    */
   Handler mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
         Activity activity = getActivity();
         if (activity != null) {
            switch (msg.what) {
               case SHOW_TOAST_NOTIFICATION:
                  Bundle b = msg.getData();
                  try {
                     Toast.makeText(activity, b.getString( "toast_message" ), b.getInt( "toast_length" ) ).show();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  break;
               case UPDATE_BUFFERING:
                  b = msg.getData();
                  if (b != null) {
                     int percent = b.getInt("percent");
                     SeekBar progress_bar = (SeekBar) activity.findViewById(R.id.readerToolbar_seekbar);
                     if (progress_bar != null) {
                        // Secondary progress is the buffered share of the seek bar's maximum. For
                        // example, 40 percent of a 200000 ms track gives 80000.
                        progress_bar.setSecondaryProgress((int) Math.round(percent / 100d * progress_bar.getMax()));
                     }
                  }
                  break;
               case UPDATE_UI:
                  updateUI();
                  break;
               default:
            }
         }
      }
   };

   /**
    * Builds the argument Bundle read by onCreate and init(). The chapter number is stored as a
    * String, a verse id is kept only when non-negative, and update_from_audio asks the first
    * service connection to show the playing chapter instead.
    */
   public static ReadingFragment newInstance(Chapter chapter, Integer verse_id, String search_text, boolean update_from_audio) 
   {
      ReadingFragment frag = new ReadingFragment();
      Bundle args = new Bundle();
      
      if (chapter != null) {
         args.putString("dam_id", chapter.dam_id);
         args.putString("book_id", chapter.book_id);
         args.putString("chapter", String.valueOf(chapter.chapter_id));
      }
      
      if ((verse_id != null) && (verse_id >= 0)) {
         args.putInt("verse", verse_id);
      }
      
      if (search_text != null) {
         args.putString("search_query", search_text);
      }
      
      args.putBoolean("update_from_audio", update_from_audio);
      frag.setArguments(args);
      return frag;
   }

   
   public ReadingFragment() 
   {
      super();
   }
   
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      arguments = getArguments();
      
      SharedPreferences default_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // 0 = day, 1 = night, 2 = automatic
      try {
         // A value stored under this key with another type makes getInt throw, and day mode is
         // used then.
         dayNightMode = default_prefs.getInt("dayNightMode", 0);
      }
      catch (Exception e) {
         e.printStackTrace();
         dayNightMode = 0;
      }
      nightMode = (dayNightMode == 1);
      highlightColors = new HighlightColors(getActivity(), nightMode);
      
      TypedValue typedValue = new TypedValue();
      // The action bar height is read from the theme so JSshowVersePopup can tell whether a tapped
      // verse has room above it.
      if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
         actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
      }
      onAutoNightModeSet(dayNightMode == 2);
   }

   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
   {
      super.onCreateView(inflater, container, savedInstanceState);
      setHasOptionsMenu(true);

      View view = inflater.inflate(R.layout.fragment_reading_page, container, false);
      // One detector serves both the page and the media tab. onTouch feeds it and the
      // OnGestureListener methods below receive the results.
      mGestureDetector = new GestureDetector(this);
      
      FragmentTransaction fm = getChildFragmentManager().beginTransaction();
      // Added under the tag "reader_downloads", which getDownloadsFragment uses to find it again.
      fm.add(R.id.reader_downloads_fragment_container, ReaderDownloadFragment.newInstance(), "reader_downloads");
      fm.commit();
      
      pageVerses = (CustomWebView)view.findViewById(R.id.pageVerses);
      if (pageVerses != null) {
         pageVerses.setOnTouchListener(this);
         // Exposes JSObject to the page as window.jscallback.
         pageVerses.addJavascriptInterface(new JSObject(), "jscallback");
      }
      view.findViewById(R.id.readerToolbar_media_tab).setOnTouchListener(this);
      view.findViewById(R.id.player_change_chapter_prev).setOnClickListener(this);
      view.findViewById(R.id.player_change_chapter_next).setOnClickListener(this);
      SeekBar progress_bar = (SeekBar)view.findViewById(R.id.readerToolbar_seekbar);
      progress_bar.setOnSeekBarChangeListener(this);
      view.findViewById(R.id.readerToolbar_play_jesus).setOnClickListener(this);
      view.findViewById(R.id.reader_text_toggle_container).setOnClickListener(this);
      downloadButton = view.findViewById(R.id.readerToolbar_downloads);
      downloadButton.setOnClickListener(this);
      
      // Rate and share prompts are checked each time the view is created.
      checkIfShowPopup();
      return view;
   }
   
   
   @Override
   public void onResume()
   {
      Activity activity = getActivity();
      
      super.onResume();
      onAutoNightModeSet(dayNightMode == 2);
      
      startTrackingReadingEvent();

      // onPause removes the font fragment and nulls it, so it is recreated here on each resume.
      if (fontFragment == null) {
         fontFragment = FontFragment.newInstance();
         FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
         fragmentTransaction.add(R.id.reader_text_settings_fragment_container, fontFragment, "FontFragment");
         fragmentTransaction.commit();
      }
      fontFragment.setCustomFontName((customFont != null) ? customFont.getFontName() : null);
      
      // Before the audio service is bound, a stored default chapter that differs from the window's
      // current one is loaded immediately, and reloadOnBind=false stops the coming connection from
      // loading it again. When the service is still bound, the callback is re-registered and the
      // page follows the audio's chapter.
      if (mAudioService == null) {
         Chapter default_chapter = GlobalResources.getDefaultChapter(activity);
         Chapter current_chapter = getCurrentChapter();
         if ((default_chapter != null) && (!default_chapter.equals(current_chapter))) {
            init(default_chapter);
            reloadOnBind = false;
         }
         bindAudioService();
      } else {
         try {
            mAudioService.registerCallback(mReadingFragmentCallback);
            PlayState state = readPlayState();
            setPlayState(state);
            updateChapterFromAudioService(); // Ensures that the most recently played Chapter is the one shown in the UI.
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
      if (mDownloadService == null) {
         bindDownloadService();
      }
      // Restarts the download watcher if onPause stopped a running one.
      if (resumeProgressWatcher) {
         resumeProgressWatcher = false;
         startProgressWatcher();
      }
      
      if (ambientLightListener != null) {
         ambientLightListener.destroy();
         ambientLightListener = null;
      }
      if (autoNightMode) {
         ambientLightListener = new AmbientLightListener(getActivity());
         ambientLightListener.setInterfaceListener(this);
      }
   }
   
   
   /**
    * Tears down what onResume set up: ends the reading session, remembers the download watcher,
    * unbinds both services, closes the popup and preview, and releases the light sensor. It also
    * removes the font fragment with a commit that tolerates a saved state and unregisters the sync
    * receiver.
    */
   @Override
   public void onPause()
   {
      stopTrackingReadingEvent();
      resumeProgressWatcher = (progressWatchTimer != null);
      stopProgressWatcher();
      unbindAudioService();
      unbindDownloadService();
      removeVersePopup();
      if (isJesusFilmPreviewShowing()) {
         new ShowJFPreviewTask().execute(false);
      }
      if (ambientLightListener != null) {
         ambientLightListener.destroy();
         ambientLightListener = null;
      }
      
      FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
      fragmentTransaction.remove(fontFragment);
      fragmentTransaction.commitAllowingStateLoss();
      fontFragment = null;
      
      if (progressUpdateReceiver != null) {
         LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressUpdateReceiver);
         progressUpdateReceiver = null;
      }
      
      super.onPause();
   }


   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
   {
      inflater.inflate(R.menu.reader_options_menu, menu);
      MenuItem browse_versions = menu.findItem(R.id.menu_browse);
      MenuItem change_version = menu.findItem(R.id.menu_title);
      // Kept in a field because setChapterName writes the chapter title into this view, so it must
      // be assigned before the setChapterName call at the end.
      browseActionView = browse_versions.getActionView();
      browseActionView.setOnClickListener(this);
      /*
       * If anything here fails, show nothing.
       */
      try {
         View actionView = change_version.getActionView();
         TextView change_version_text = (TextView)actionView.findViewById(R.id.readerToolbar_reader_version);
         change_version_text.setText(R.string.version_code);
         actionView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View view)
            {
               FragmentActivity activity = getActivity();
               if (activity != null) {
                  Intent intent = new Intent(activity, LibraryActivity.class);
                  String dam_id = getDamId();
                  // The first three characters of the dam id are passed as lang_code. Shorter ids
                  // send none.
                  if ((dam_id != null) && (dam_id.length() > 2)) {
                     intent.putExtra("lang_code", dam_id.substring(0,3));
                  }
                  // Request 703 is handled in onActivityResult by loading the dam id the library
                  // returns.
                  startActivityForResult(intent, 703);
               }
            }
         });
      }
      catch (Exception e) {
      }

      // A custom font for the volume is applied to the browse view's text. A font file that
      // Typeface rejects is logged and the default kept.
      if ((customFont != null) && (browseActionView instanceof ViewGroup)) {
         try {
            LoadCustomFont.setFont((ViewGroup)browseActionView, Typeface.createFromFile(customFont.getFontFilePath()));
         } catch (RuntimeException ex) {
            Crashlytics.log(ex.getMessage() + " cause by " + customFont.getFontName());
         }
      }
      
      // Both action items are hidden while the navigation drawer is open.
      boolean drawer_open = isDrawerOpen();
      browse_versions.setVisible(!drawer_open);
      change_version.setVisible(!drawer_open);
      
      setChapterName(getCurrentChapter());
      
      super.onCreateOptionsMenu(menu, inflater);
   }
   
   /**
    * Shares a short link to the chapter stored in the arguments. The canonical URL uses the first
    * six characters of dam_id, so dam_id must be at least six long. If link creation fails, a
    * fixed fallback link is shared instead. Nothing happens unless all three arguments are
    * present.
    */
   private void shareApp() {
      String dam_id = arguments.getString("dam_id");
      String book_id = arguments.getString("book_id");
      String chapter = arguments.getString("chapter");
      if(dam_id != null && book_id != null && chapter != null) {

         BranchUniversalObject buo = new BranchUniversalObject()
                 .setCanonicalUrl("http://listen.reader.example/" + dam_id.substring(0, 6) + "/" + book_id + "/" + chapter)
                 .setCanonicalIdentifier(dam_id + "/" + book_id + "/" + chapter)
                 .setContentMetadata(new ContentMetadata().addCustomMetadata("$desktop_url", "http://listen.reader.example/" + dam_id.substring(0, 6) + "/" + book_id + "/" + chapter));

         LinkProperties lp = new LinkProperties()
                 .setChannel("Text")
                 .setStage("ReadingBible");

         buo.generateShortUrl(getContext(), lp,
                 new Branch.BranchLinkCreateListener() {
                    @Override
                    public void onLinkCreate(String url, BranchError error) {
                       Intent sendIntent = new Intent();
                       sendIntent.setAction(Intent.ACTION_SEND);
                       if (error == null) {
                          sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_text) + "\n\n" + url);
                          Log.i("BRANCH SDK", "got my Branch link to share: " + url);
                       } else {
                          sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_text) + "\n\n" + "http://www.reader.example/apps");
                       }
                       sendIntent.setType("text/plain");
                       Intent share_intent = Intent.createChooser(sendIntent, getString(R.string.share));
                       startActivity(share_intent);
                       trackEvent("Share", "App", 1);
                    }
                 });
      }
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) 
   {
      switch (item.getItemId()) {
         case R.id.menu_share_app:
            shareApp();
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }
   
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      
      // Needs pageVerses, which onCreateView set up earlier in the lifecycle.
      enableScrollCallback(true);
      
      String dam_id = arguments.getString("dam_id");
      damId = dam_id;
      String book_id = arguments.getString("book_id");
      String chapter_id = arguments.getString("chapter");
      FragmentActivity activity = getActivity();

      /*
       * If no chapter is given as an argument, use the default chapter.
       */
      if ((dam_id == null) || (book_id == null) || (chapter_id == null)) {
         Chapter default_chapter = GlobalResources.getDefaultChapter(activity);
         dam_id = default_chapter.dam_id;
         book_id = default_chapter.book_id;
         chapter_id = String.valueOf(default_chapter.chapter_id);
      }
      
      // checkFont's result decides the font path: 0 while online opens the retry dialog for this
      // chapter, and 1 loads the volume's custom font for rendering and menus.
      int availability = TableFonts.checkFont(activity, dam_id);
      if ((availability == 0) && (GlobalResources.checkForNetworkConnectivity(activity))) {
         String title = getResources().getString(R.string.alert_text_error_download_title);
         String body = getResources().getString(R.string.alert_text_error_download_body);
         String positive = getResources().getString(R.string.alert_text_button_retry);
         String negative = getResources().getString(R.string.button_cancel_text);
         Chapter chapter = new Chapter(dam_id, book_id, Integer.parseInt(chapter_id));
         CustomDialog.showDialog(getFragmentManager(), title, body, positive, negative, false, chapter);
      } else if (availability == 1) {
         activity = getActivity();
         if (activity != null) {
            customFont = TableFonts.getFont(activity, dam_id);
         }
      }
      setTitle("");
   }


   /**
    * Popup positions come from the old geometry, so an open popup is removed. An open preview is
    * rerun with true so its sizes are recalculated.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      if ((getVersePopup() != null) && (verseSelected != null)) {
         removeVersePopup();
      }
      if (isJesusFilmPreviewShowing()) {
         new ShowJFPreviewTask().execute(true);
      }
   }


   /**
    * Routes touches on the page and the media tab to the gesture detector. While text settings are
    * open every page touch is consumed, so the page does not scroll underneath. Otherwise a
    * touch-down records whether the page sits at its top, which gates opening settings by fling.
    */
   public
   boolean onTouch(View view, MotionEvent event)
   {
      boolean result = false;
      switch (view.getId())
      {
         case R.id.pageVerses:
            result = mGestureDetector.onTouchEvent(event);
            if (textSettingsOpen()) {
               result = true;
            } else if (pageVerses != null) {
               if (event.getAction() == MotionEvent.ACTION_DOWN) {
                  allowTextSettingsPane = (pageVerses.getScrollY() == 0) ? true : false;
               }
            }
            break;
         case R.id.readerToolbar_media_tab:
            result = mGestureDetector.onTouchEvent(event);
            break;
         default:
            break;
      }
      return result;
   }
   
   
   /**
    * Used with pageVerses to show or hide the menu control, according to the scroll of the webview.
    */
   private
   void enableScrollCallback(boolean enable)
   {
      if (enable) {
         pageVerses.setScrollCallback(new Runnable() {
            public void run()
            {
               Activity activity = getActivity();
               if (activity != null) {
                  activity.runOnUiThread(new Runnable() {
                     public void run()
                     {
                        removeVersePopup();
                        if (hideUiOnScroll) {
                           showPlayerControls(false);
                        }
                        hideUiOnScroll = true;
                     }
                  });
               }
            }
         });
      } else {
         pageVerses.setScrollCallback(null);
      }
   }
   
   /**
    * Reads the service's remaining sleep-timer minutes into sleepTimerRemaining before audio is
    * stopped or re-pointed, so restoreSleepTimerRemaining can reapply them afterwards.
    */
   private
   void saveSleepTimerRemaining()
   {
      FragmentActivity activity = getActivity();
      if ((mAudioService != null) && (activity != null)) {
         try {
            sleepTimerRemaining = mAudioService.getSleepTimerRemaining();
         }
         catch (RemoteException e) { e.printStackTrace(); }
      }
   }

   /**
    * Reapplies a saved value of 0 or more through setSleepTimer and then marks it consumed with
    * -1.
    */
   private
   void restoreSleepTimerRemaining()
   {
      if ((getActivity() != null) && (sleepTimerRemaining >= 0)) {
         setSleepTimer(sleepTimerRemaining);
         sleepTimerRemaining = -1;
      }
   }
   
   private
   void toggleDownloadsFragment()
   {
      showDownloadsFragment(!isDownloadsFragmentVisible());
   }

   /**
    * Shows or hides the downloads panel. Tablets just toggle the container. Phones slide it in and
    * out: showing makes the container visible at the start and hides the player controls at the
    * end, while hiding brings the controls back at the start and removes the container at the end.
    * downloadsVisible changes only when both views exist.
    */
   public
   void showDownloadsFragment(boolean show)
   {
      View view = getView();
      FragmentActivity activity = getActivity();
      if (view == null || activity == null) {
         return;
      }
      
      final View player_control_buttons = view.findViewById(R.id.player_control_buttons);
      final View downloads_container = view.findViewById(R.id.reader_downloads_fragment_container);
      if ((player_control_buttons != null) && (downloads_container != null)) {
         if (show) {
            // Opening the panel closes any verse popup first so the two do not overlap.
            removeVersePopup();
         }
         
         trackEvent(show ? "OpenDownloadPanel" : "CloseDownloadPanel", "", 0);
         
         if (GlobalResources.isTablet(getActivity())) {
            downloads_container.setVisibility(show ? View.VISIBLE : View.GONE);
         } else {
            final boolean f_show = show;
            Animation animation = show ? AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_bottom)
                                       : AnimationUtils.loadAnimation(activity, R.anim.abc_slide_out_bottom);   
            animation.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationEnd(Animation animation)
               {
                  try {
                     if (f_show) {
                        player_control_buttons.setVisibility(View.GONE);
                     } else {
                        downloads_container.setVisibility(View.GONE);
                     }
                  }
                  catch (NullPointerException e) {}
               }
               @Override public void onAnimationRepeat(Animation animation) {}
               @Override public void onAnimationStart(Animation animation) 
               {
                  try {
                     if (!f_show) {
                        player_control_buttons.setVisibility(View.VISIBLE);
                     } else {
                        downloads_container.setVisibility(View.VISIBLE);
                     }
                  }
                  catch (NullPointerException e) {}
               }
            });
            downloads_container.startAnimation(animation);
         }
         downloadsVisible = show;
      }
      
      ReaderDownloadFragment download_fragment = getDownloadsFragment();
      if (download_fragment != null) {
         // The panel's colours follow the current night mode every time this runs.
         download_fragment.setNightMode(nightMode);
      }

   }

   
   private
   boolean isDownloadsFragmentVisible()
   {
      return downloadsVisible;
   }
   
   private
   void toggleJesusFilmPreview()
   {
      new ShowJFPreviewTask().execute(!isJesusFilmPreviewShowing());
   }
   
   
   private 
   boolean isJesusFilmPreviewShowing()
   {
      View view = getView();
      if (view != null) {
         RelativeLayout preview_layout = (RelativeLayout)view.findViewById(R.id.readingPage_jesus_film_preview);
         if ((preview_layout != null) && (preview_layout.getVisibility() == View.VISIBLE)) {
            return true;
         }
      }
      return false;
   }
   
   
   /**
    * Rewrites the version, edition, media-type and media code parts of a dam id to fixed values.
    * Video rows are looked up under the rewritten id. GetJFTask builds the same id with the
    * setters in another order.
    */
   private 
   String getJFDamId(String dam_id)
   {
      dam_id = Volume.setVersionCodeForDamId(dam_id, "JFV");
      dam_id = Volume.setEditionForDamId(dam_id, "S");
      dam_id = Volume.setMediaTypeCodeForDamId(dam_id, "2");
      dam_id = Volume.setMediaCodeForDamId(dam_id, "DV");
      return dam_id;
   }
   
   
   public
   void showPlayerControls(boolean show)
   {
      showPlayerControls(show, false);
   }
   
   public 
   void showActionBar(boolean show)
   {
      Activity activity = getActivity();
      if (activity != null) {
         ActionBar actionBar = activity.getActionBar();
         if (actionBar != null) {
            if (show) {
               actionBar.show();
            } else {
               actionBar.hide();
            }
         }
      }
   }
   
   /**
    * The animated path only slides the player controls, closing the verse popup when they appear.
    * The immediate path also shows or hides the action bar and the text-settings bar and recolours
    * that bar for the mode. Below Honeycomb it keeps everything shown.
    */
   public
   void showPlayerControls(boolean _show, boolean animate)
   {
      final boolean f_show = _show;
      View view = getView();
      Activity activity = getActivity();
      
      if ((view == null) || (activity == null)) {
         return;
      }
      
      final RelativeLayout player_control_buttons = (RelativeLayout)view.findViewById(R.id.player_control_buttons);
      if (player_control_buttons == null) {
         return;
      }
      if (animate) {
         Animation animation = f_show ? AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_bottom)
                                      : AnimationUtils.loadAnimation(activity, R.anim.abc_slide_out_bottom);
         if (f_show) {
            removeVersePopup();
         }
         animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation)
            {
               if (!f_show) {
                  player_control_buttons.setVisibility(View.GONE);
               }
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) 
            {
               if (f_show) {
                  player_control_buttons.setVisibility(View.VISIBLE);
               }
            }
         });
         player_control_buttons.startAnimation(animation);
      } else {
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            _show = true;
         }
         player_control_buttons.setVisibility(_show ? View.VISIBLE : View.GONE);
         showActionBar(_show);
         
         View reader_toolbar = view.findViewById(R.id.reader_text_toggle_container);
         if (reader_toolbar != null) {
            reader_toolbar.setVisibility(_show ? View.VISIBLE : View.GONE);
            if (nightMode) {
               reader_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.reader_background_night));
            } else {
               reader_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar_light_background));
            }
         }
      }
   }
   
   
   /**
    * Hidden player controls count as full-screen mode. With no view or no controls the result is
    * false.
    */
   private
   boolean isFullScreenMode()
   {
      View view = getView();
      if (view != null) {
         RelativeLayout player_control_buttons = (RelativeLayout)view.findViewById(R.id.player_control_buttons);
         if ((player_control_buttons != null) && (player_control_buttons.getVisibility() != View.VISIBLE)) {
            return true;
         }
      }
      return false;
   }
   
   
   /**
    * Polls download progress every 600 ms, starting after 10 ms, on the Timer's own thread and
    * posts each update to the UI thread. A second call while running does nothing.
    * checkIfFinishedDownloading stops it.
    */
   private
   void startProgressWatcher()
   {
      if (progressWatchTimer == null) {
         progressWatchTimer = new Timer();
         progressWatchTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
               Activity activity = getActivity();
               if (activity != null) {
                  activity.runOnUiThread(new Runnable() 
                  {
                     public void run() {
                        updateDownloadProgress();
                     }
                  });
               }
            }
         }, 10, 600);
      }
   }
   
   
   private
   void stopProgressWatcher()
   {
      if (progressWatchTimer != null) {
         progressWatchTimer.cancel();
         progressWatchTimer = null;
      }
   }
   
   
   /**
    * Reads a chapter's verses from the database and falls back to the REST API when none are
    * stored. If the API call throws, the null or empty database result is returned.
    */
   static
   public
   JSONArray getVerses(Context context, Chapter chapter)
   {
      JSONArray verses = null;
      if ((context != null) && (chapter != null)) {
         verses = DBContent.getVerses(context, chapter);
         if ((verses == null) || verses.isEmpty()) {
            /*
             * else try the rest api
             */
            try {
               verses = RestClient.DBTGet(context, "text/verse", new String[]{"dam_id","book_id","chapter_id"}, new String[]{chapter.dam_id,chapter.book_id,String.valueOf(chapter.chapter_id)});
            } catch (Exception e) {
                e.printStackTrace();
            }
         }
      }
      return verses;
   }


   /**
    * Computes the three panel percentages: this chapter, this book, and the version counted over
    * the chapter's dam id together with its counterpart of the other edition. For example, edition
    * "O" pairs with "N". Values stay -1 while the service is unbound, and a chapter reporting
    * below 0 whose file is already downloaded is shown as 100.
    */
   private
   void updateDownloadProgress()
   {
      try {
         Chapter chapter = getCurrentChapter();
         if ((chapter != null) && (chapter.validate())) {
            int percent0 = -1;
            int percent1 = -1;
            int percent2 = -1;
            if (chapter == null || !chapter.validate()) {
               return;
            }
   
            if (mDownloadService != null) {
               percent0 = mDownloadService.getDownloadProgress(chapter.toString());
               percent1 = mDownloadService.getBookDownloadProgress(chapter.dam_id + " " + chapter.book_id);
               List<String> other_chapter_dam_ids = new ArrayList<String>();
   
               String chapter_dam_id = chapter.dam_id;
               String other_dam_id = null;
               String edition_code = Volume.getEditionFromDamId(chapter_dam_id);
               if (edition_code.equals("O")) {
                  other_dam_id = Volume.setEditionForDamId(chapter_dam_id, "N");
               } else if (edition_code.equals("N")){
                  other_dam_id = Volume.setEditionForDamId(chapter_dam_id, "O");
               }
   
               other_chapter_dam_ids.add(chapter_dam_id);
               other_chapter_dam_ids.add(other_dam_id);
               percent2 = mDownloadService.getDownloadProgresses(other_chapter_dam_ids);
            }
            
            percent0 = (percent0 < 0) && (checkIfChapterDownloaded(chapter)) ? 100 : percent0;
            
            final int finalPercent0 = percent0;
            final int finalPercent1 = percent1;
            final int finalPercent2 = percent2;
            getActivity().runOnUiThread(new Runnable() {

               @Override
               public void run() {
                  ReaderDownloadFragment readerDownload = getDownloadsFragment();
                  if (readerDownload != null) {
                     readerDownload.setDownloadProgress(0, finalPercent0);   // chapter
                     readerDownload.setDownloadProgress(1, finalPercent1);   // book
                     readerDownload.setDownloadProgress(2, finalPercent2);   // version
                  }
               }
            });
            checkIfFinishedDownloading();
         }
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   
   /**
    * The number of space-separated parts in the id picks the panel row. One part ("DAMID") is the
    * version row 2, two parts ("DAMID BOOK") the book row 1, three parts the chapter row 0. Any
    * other count gives index -1.
    */
   private
   void setDownloadProgress(int percent, String damIdWithParts)
   { 
      int index = -1;
      ReaderDownloadFragment readerDownload = getDownloadsFragment();
      if (readerDownload != null) {
         if (damIdWithParts != null) {
            String[] parts = damIdWithParts.split(" ");
            if (parts.length == 1) {
               index = 2;   // version
            } else if (parts.length == 2) {
               index = 1;   // book
            } else if (parts.length == 3) {
               index = 0;   // chapter
            }
            readerDownload.setDownloadProgress(index, percent);
         }
         checkIfFinishedDownloading();
      }
   }
   
   
   /**
    * When the service reports false for isDownloading(null), the watcher stops and the download
    * button icon is refreshed from the files on disk.
    */
   private
   void checkIfFinishedDownloading()
   {
      if (mDownloadService != null) {
         try {
            if (!mDownloadService.isDownloading(null)) {
               stopProgressWatcher();
               checkAudioDownloadState();
            }
         }
         catch (RemoteException e) { e.printStackTrace(); }
      }
   }

   /*
    * IDownloadActivityCallbacks
    */   
   private
   void downloadCanceled(String damIdWithParts)
   {
      // The progress is cleared to -1 only when the canceled id is the current chapter's string.
      // The panel list is refreshed in every case.
      Chapter current_chapter = getCurrentChapter();
      if (current_chapter != null && current_chapter.validate()) {
         String currentDamIdWithParts = current_chapter.toString();
         if (damIdWithParts != null && currentDamIdWithParts != null && damIdWithParts.equals(currentDamIdWithParts)) {
            setDownloadProgress(-1, damIdWithParts);
         }
      }

      Activity activity = getActivity();
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               ReaderDownloadFragment readerDownload = getDownloadsFragment();
               if (readerDownload != null) {
                  readerDownload.refreshAdapter();
               }
            }
         });
      }
   }

   
   private
   void allDownloadsFinished()   
   {
      Activity activity = getActivity();
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               ReaderDownloadFragment readerDownload = getDownloadsFragment();
               if (readerDownload != null) {
                  readerDownload.refreshAdapter();
               }
            }
         });
      }
   }

   
   private
   void downloadComplete(String damIdWithParts)   
   {
      // A finished id is shown at 100 on its row before the list is refreshed.
      if (damIdWithParts != null) {
         setDownloadProgress(100, damIdWithParts);
         Activity activity = getActivity();
         if (activity != null) {
            activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  ReaderDownloadFragment readerDownload = getDownloadsFragment();
                  if (readerDownload != null) {
                     readerDownload.refreshAdapter();
                  }
               }
            });
         }
      }
   }  /* End IDownloadActivityCallbacks */
   
   
   /**
    * Linear search of the displayed verses for the given id, which is stored as a string. Entries
    * whose id does not parse are skipped. Returns null when nothing matches or no verses are
    * loaded.
    */
   private
   String getVerseText(int verse_id)
   {
      if (displayedVerses != null) {
         for (Object verse : displayedVerses) {
            if (verse instanceof JSONObject) {
               JSONObject verse_object = (JSONObject)verse;
               if (verse_object.containsKey("verse_id") && verse_object.containsKey("verse_text")) {
                  try {
                     int db_verse_id = Integer.parseInt(verse_object.getString("verse_id"));
                     if (db_verse_id == verse_id) {
                        return verse_object.getString("verse_text");
                     }
                  }
                  catch (NumberFormatException e) {
                  }
               }
            }
         }
      }
      return null;
   }
      
   /**
    * Called from the page with a string verse id. It repaints that verse's highlight from the
    * stored annotation and refreshes its bookmark and note icon. A non-numeric id is caught and
    * printed.
    */
   private
   void updateAnnotation(String _verse_id)
   {
      try {
         int verse_id = Integer.parseInt(_verse_id);
         
         Chapter chapter = getChapter();
         /**
          * getActivity can return null here.
          */
         Activity activity = getActivity();
         if(activity != null) {
            Annotation annotation = DBUser.getAnnotation(activity, chapter, verse_id);
            
            if (annotation != null) {
               showHighlight(verse_id, annotation.highlight);
            } else {
               showHighlight(verse_id, null);
            }
            
            setVerseImage(verse_id);
         }
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      
   }

   
   /**
    * Inflates one of four popup layouts (above or below the verse, pointer left or right) onto the
    * main layout and wires share and highlight buttons to this chapter and verse. The login and
    * sync rules are then applied. versePopupState is recorded last, so an exception anywhere
    * leaves the previous state in place.
    */
   private
   void loadVersePopup(final Chapter chapter, final int verse_id, boolean above, boolean left)
   {
      Activity activity = getActivity();
      if (activity == null) {
         return;
      }

      LayoutInflater inflater = activity.getLayoutInflater();
      try {
         RelativeLayout verse_popup = null;
         
         if (above) {
            if (left) {
               verse_popup = (RelativeLayout)inflater.inflate(R.layout.verse_popup_up_left, null);
            } else {
               verse_popup = (RelativeLayout)inflater.inflate(R.layout.verse_popup_up_right, null);
            }
         } else {
            if (left) {
               verse_popup = (RelativeLayout)inflater.inflate(R.layout.verse_popup_down_left, null);
            } else {
               verse_popup = (RelativeLayout)inflater.inflate(R.layout.verse_popup_down_right, null);
            }
         }
         
         RelativeLayout parent_layout = (RelativeLayout)activity.findViewById(R.id.readingPage_main_layout);
         // The popup must be attached before setHighlightButtons and checkIfVersePopupEnabled run,
         // because both find it by id through getVersePopup.
         parent_layout.addView(verse_popup);
         parent_layout.bringChildToFront(verse_popup);

         ImageButton bookmark_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_bookmark_button);
         boolean bookmarked = DBUser.getBookmarked(activity, chapter, verse_id);
         bookmark_button.setImageResource(bookmarked ? R.drawable.icon_bookmark_selected : R.drawable.icon_bookmark_touch);

         ImageButton share_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_share_button);
         share_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               if(pageVerses != null) {
                  // Sharing goes through the page's shareVerse script, which calls
                  // JSloadVerseSharing back with the verse markup.
                  pageVerses.loadUrl("javascript:shareVerse(" + verse_id + ")");
               }
            }
         });
         
         String highlightColor = DBUser.getHighlight(activity, chapter, verse_id);
         
         setHighlightButtons(highlightColor);
         
         ImageButton blue_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_highlight_blue_button);
         blue_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               setHighlight(chapter, verse_id, highlightColors.BLUE);
               
            }
         });
         
         ImageButton green_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_highlight_green_button);
         green_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               setHighlight(chapter, verse_id, highlightColors.GREEN);
            }
         });
         
         ImageButton yellow_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_highlight_yellow_button);
         yellow_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               setHighlight(chapter, verse_id, highlightColors.YELLOW);
               
            }
         });
         
         ImageButton orange_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_highlight_orange_button);
         orange_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               setHighlight(chapter, verse_id, highlightColors.ORANGE);
               
            }
         });
         
         ImageButton pink_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_highlight_pink_button);
         pink_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               setHighlight(chapter, verse_id, highlightColors.PINK);
               
            }
         });
         
         ImageButton undo_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_highlight_undo_button);
         undo_button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
               // The undo button stores an empty colour for the verse.
               setHighlight(chapter, verse_id, "");
               
            }
         });
         
         checkIfVersePopupEnabled(activity, bookmarked, chapter, verse_id);
         
         versePopupState = new VersePopupState(true, above, chapter, verse_id);
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   
   
   public
   VersePopupState getVersePopupState()
   {
      return versePopupState;
   }
   
   
   private
   boolean checkIfChapterDownloaded(Chapter chapter)
   {
      if (chapter != null && chapter.validate()) {
         return AudioDownloads.checkIfChapterDownloaded(getActivity(), chapter);
      }
      return false;
   }
   
   
   /**
    * Chapter 0 is never playable, so play stays disabled for it whatever the flag says.
    * currentChapter must be set before this runs.
    */
   private
   void enableAudioControls(boolean enable)
   {
      Activity activity = getActivity();
      
      if (activity != null) {
         RelativeLayout play_button = (RelativeLayout)activity.findViewById(R.id.player_change_chapter_play);
         ImageButton download_button = (ImageButton)activity.findViewById(R.id.readerToolbar_downloads);
         RelativeLayout download_spinner = (RelativeLayout)activity.findViewById(R.id.readerToolbar_downloads_progress_layout);
         
         if (play_button != null && download_spinner != null && download_button != null) {
            /**
             * No audio playback for chapter 0.
             */
            play_button.setEnabled(enable && currentChapter.chapter_id != 0);
            play_button.setOnClickListener((enable && currentChapter.chapter_id != 0) ? this : null);
            download_spinner.setVisibility(enable ? View.VISIBLE : View.GONE);
         }
         updateDownloadProgress();
      }
   }
   
   
   /**
    * Looks up the verse text and opens the note editor with the chapter as JSON, the verse id and
    * that text. The result code 601 makes onActivityResult refresh annotations on the next init.
    */
   private
   void editNote(Chapter chapter, int verse_id)
   {
      FragmentActivity activity = getActivity();
      Log.e("TAG", "note clicked");
      if (activity == null || chapter == null || !chapter.validate() || verse_id < 0) {
         return;
      }
       
      JSONObject verse_object = DBContent.getVerse(activity, chapter, verse_id);
      String _verse_text = null;
      if (verse_object != null) {
         try {
            _verse_text = (String)verse_object.get("verse_text");
         }
         catch (Exception e1) { e1.printStackTrace(); }
      }
      final String verse_text = _verse_text;
      Intent intent = new Intent(activity, NoteEditActivity.class);
      intent.putExtra("chapter", chapter.toJSONString());
      intent.putExtra("verse", verse_id);
      intent.putExtra("verse_text", verse_text);
      
      startActivityForResult(intent, 601);
   }
   
   
   /**
    * A null colour means "use what is stored": the saved highlight name is converted to RGB, or
    * "transparent" is used when there is none. The colour is applied to element verse_N and its
    * continuation pieces. For example, a verse with a count of 3 paints verse_5, verse_5_1 and
    * verse_5_2.
    */
   private 
   void showHighlight(int verse_id, String current_highlight)
   {
      if (pageVerses != null) {   
         if (current_highlight == null) {
            Chapter chapter = getChapter();
            Annotation annotation = DBUser.getAnnotation(getActivity(), chapter, verse_id);
            if (annotation != null && annotation.highlight != null && annotation.highlight.length() != 0) {
               current_highlight = highlightColors.getRGBCodeFromName(annotation.highlight);
            } else {
               current_highlight = "transparent";
            }
         } else {
            current_highlight = highlightColors.getRGBCodeFromName(current_highlight);
         }
         
         int verse_count = WebViewBuilder.getVerseCount(verse_id);
         String verse_id_string = "verse_" + verse_id;
         String cmd = "javascript: setVerseBackground('" + verse_id_string + "', '" + current_highlight + "');";
         pageVerses.loadUrl(cmd);
         
         for (int i = 1; i < verse_count; i++) {
            verse_id_string = "verse_" + verse_id + "_" + i;
            cmd = "javascript: setVerseBackground('" + verse_id_string + "', '" + current_highlight + "');";
            pageVerses.loadUrl(cmd);
         }
      }
   }
   
   
   /**
    * Saves the colour's name with the verse text, then repaints from the database through
    * showHighlight(null) so the page shows what was stored, and updates the popup's indicators.
    */
   private
   void setHighlight(Chapter chapter, int verse_id, String new_highlight)
   {
     DBUser.setHighlight(getActivity(), chapter, verse_id, getVerseText(verse_id),highlightColors.getNameFromCode(new_highlight));
     
     showHighlight(verse_id, null);
     
     setHighlightButtons(new_highlight);
   }
   
   
   /**
    * Picks an icon path from the bookmark and note state, using the xhdpi set at 320 dpi and
    * above. For example, at 480 dpi a bookmarked, noted verse gets
    * webview_graphics/xhdpi/icon_bookmark_note.png. An empty path is sent when the verse has
    * neither.
    */
   private
   void setVerseImage(int verse_id)
   {
      String image_type = "";
      Activity activity = getActivity();
      Chapter chapter = getChapter();
      if (activity != null && chapter != null) {
         boolean bookmarked = DBUser.getBookmarked(activity, chapter, verse_id);
         String note_text = DBUser.getNote(activity, chapter, verse_id);
         boolean noted = ((note_text != null) && (note_text.length() > 0));
         
         String dpi = "mdpi";
         int screen_dpi = activity.getResources().getDisplayMetrics().densityDpi;
         if (screen_dpi >= 320) {
            dpi = "xhdpi";
         }
         
         if (bookmarked && noted) {
            image_type = "webview_graphics/" + dpi + "/icon_bookmark_note.png";
         }
         else if (bookmarked) {
            image_type = "webview_graphics/" + dpi + "/icon_bookmark.png";
         }
         else if (noted) {
            image_type = "webview_graphics/" + dpi + "/icon_note.png";
         }
         
         if (pageVerses != null) {
            String cmd = "javascript: setVerseImage('" + verse_id + "', '" + image_type + "');";
            pageVerses.loadUrl(cmd);
         }
      }
   }
   
   
   /**
    * Accepts a colour name or a '#' code and converts names to codes; null or empty becomes "".
    * The result is compared with the five colour constants to show the matching indicator. A
    * missing popup or indicator raises NullPointerException, which is swallowed.
    */
   private
   void setHighlightButtons(String highlightColor)
   {
      try {
         if (highlightColor != null && highlightColor.length() > 0) {
            if (highlightColor.charAt(0) != '#') {
               highlightColor = highlightColors.getCodeFromName(highlightColor);
            }
         } else {
            highlightColor = "";
         }

         RelativeLayout verse_popup = getVersePopup();
         ImageView img_1 = (ImageView)verse_popup.findViewById(R.id.verse_popup_selected_highlight_indicator_1);
         ImageView img_2 = (ImageView)verse_popup.findViewById(R.id.verse_popup_selected_highlight_indicator_2);
         ImageView img_3 = (ImageView)verse_popup.findViewById(R.id.verse_popup_selected_highlight_indicator_3);
         ImageView img_4 = (ImageView)verse_popup.findViewById(R.id.verse_popup_selected_highlight_indicator_4);
         ImageView img_5 = (ImageView)verse_popup.findViewById(R.id.verse_popup_selected_highlight_indicator_5);

         img_1.setVisibility((highlightColor != null && highlightColor == highlightColors.BLUE) ? View.VISIBLE : View.GONE);
         img_2.setVisibility((highlightColor != null && highlightColor == highlightColors.GREEN) ? View.VISIBLE : View.GONE);
         img_3.setVisibility((highlightColor != null && highlightColor == highlightColors.YELLOW) ? View.VISIBLE : View.GONE);
         img_4.setVisibility((highlightColor != null && highlightColor == highlightColors.ORANGE) ? View.VISIBLE : View.GONE);
         img_5.setVisibility((highlightColor != null && highlightColor == highlightColors.PINK) ? View.VISIBLE : View.GONE);
      }
      catch (NullPointerException e) { 
         // no-op
      }
   }
   
   
   /**
    * Sets the flag that init() checks when the chapter is unchanged.
    */
   private
   void updateAnnotationsAfterInit()
   {
      updateAfterInit = true;
   }

   
   /**
    * Runs when sync completes. It removes the popup, reapplies annotations on the page, and if a
    * verse was waiting it simulates a click on it so the popup reopens with the synced data.
    */
   private
   void resetVersePopup()
   {
      removeVersePopup();
      if (pageVerses != null) {
         pageVerses.runJSCommand("javascript:updateAnnotations();");
         if ((versePopupReload != null) && (versePopupReload > 0)) {
            pageVerses.runJSCommand("javascript:verseclick(" + versePopupReload + ")");
            versePopupReload = null;
         }
      }
   }


   private
   void removeVersePopup() 
   {
      try {
         // The temporary "selected" colour is replaced with the stored highlight before the popup
         // disappears.
         if (verseSelected != null) {
            showHighlight(verseSelected, null);
            verseSelected = null;
         }
         View view = getView();
         if (view != null) {
            RelativeLayout parent_layout = (RelativeLayout)view.findViewById(R.id.readingPage_main_layout);
            RelativeLayout verse_popup = (RelativeLayout)view.findViewById(R.id.verse_popup);
            if ((parent_layout != null) && (verse_popup != null)) {
               parent_layout.removeView(verse_popup);
               if (versePopupState != null) {
                  versePopupState.visible = false;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   
   /**
    * Returns null when there is no view (the NullPointerException is caught) or no popup is
    * attached.
    */
   private
   RelativeLayout getVersePopup()
   {
      RelativeLayout verse_popup = null;
      try {
         verse_popup = (RelativeLayout)getView().findViewById(R.id.verse_popup);
      }
      catch (Exception e) { }
      return verse_popup;
   }
   
   
   /**
    * Passes the popup's visibility and verse so the notebook can return them. Request 1502 then
    * reopens the popup on that verse.
    */
   private
   void loadNotebookFromVersePopup()
   {
      FragmentActivity activity = getActivity();
      if (activity != null) {
         Intent intent = new Intent(activity, NotebookActivity.class);
         VersePopupState state = getVersePopupState();
         if (state != null) {
            intent.putExtra("verse_popup", state.visible);
            intent.putExtra("verse", state.verse_id);
         }
         intent.putExtra("request_code", 1502);
         startActivityForResult(intent, 1502);
      }
   }


   /**
    * While syncing, the popup's bar uses the remote total as its maximum and the completed total
    * as its progress, both cast to int, and the text adds an estimated time remaining.
    */
   private
   void updateSyncProgress()
   {
      if (AnnotationSync.isSyncing()) {
         RelativeLayout verse_popup = getVersePopup();
         if (verse_popup != null) {
            ProgressBar progress = (ProgressBar)verse_popup.findViewById(R.id.verse_popup_sync_progress);
            TextView text_view = (TextView)verse_popup.findViewById(R.id.verse_popup_sync_text);
            AnnotationCounts remaining = AnnotationSync.getRemoteCounts();
            AnnotationCounts completed = AnnotationSync.getCompleteCounts();
            if ((progress != null) && (text_view != null) && (remaining != null) && (completed != null)) {
               progress.setMax((int)remaining.getTotalCount());
               progress.setProgress((int)completed.getTotalCount());
               String eta = AnnotationSync.getETAString(getActivity(), AnnotationSync.estimateTimeRemaining(), true);
               text_view.setText(getString(R.string.verse_popup_syncing_bibles) + " (" + eta + ")");
             }
         }
      }
   }
   

   private
   void checkIfVersePopupEnabled(Activity activity, boolean bookmarked, final Chapter chapter, final int verse_id)
   {
      final RelativeLayout verse_popup = getVersePopup();

      final int STATE_HIDDEN   = 0;
      final int STATE_SYNCING  = 1;
      final int STATE_NORMAL   = 2;
      // Not logged in gives hidden (0), logged in while syncing gives syncing (1), and logged in
      // otherwise gives normal (2).
      int state = AccountInstance.isLoggedIn(activity) ? (AnnotationSync.isSyncing() ? STATE_SYNCING : STATE_NORMAL) : STATE_HIDDEN;
      
      final ImageButton button_bookmark = (ImageButton)verse_popup.findViewById(R.id.verse_popup_bookmark_button);
      ImageButton button_notebook = (ImageButton)verse_popup.findViewById(R.id.verse_popup_notebook_button);
      ImageButton button_note = (ImageButton)verse_popup.findViewById(R.id.verse_popup_note_button);
      ImageButton button_share = (ImageButton)verse_popup.findViewById(R.id.verse_popup_share_button);
      ProgressBar sync_progress = (ProgressBar)verse_popup.findViewById(R.id.verse_popup_sync_progress);
      if (verse_popup != null) { 
         // Sync banner, hidden when logged in and not syncing.
         RelativeLayout sync_info = (RelativeLayout)verse_popup.findViewById(R.id.verse_popup_sync_info);
         if (sync_info != null) {
            // The sync banner shows in the hidden and syncing states. Syncing also registers the
            // progress receiver and remembers the verse so the popup reopens on completion. Other
            // states unregister the receiver.
            sync_info.setVisibility((state == STATE_NORMAL) ? View.GONE : View.VISIBLE);
            if (state == STATE_SYNCING) {
               if (progressUpdateReceiver == null) {
                  progressUpdateReceiver = new ProgressUpdateReceiver();
               }
               IntentFilter filter = new IntentFilter();
               filter.addAction("com.mitemex.android.bibleis.SYNC_PROGRESS_UPDATE");
               filter.addAction("com.mitemex.android.bibleis.SYNC_PROGRESS_COMPLETE");
               LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressUpdateReceiver, filter);
               versePopupReload = verse_id;
               updateSyncProgress();
            } else {
               if (progressUpdateReceiver != null) {
                  LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressUpdateReceiver);
                  progressUpdateReceiver = null;
               }
            }
            if (state == STATE_NORMAL) {
               verse_popup.setClickable(false);
            } else {
               // changes depending on state
               TextView verse_popup_sync_text = (TextView)verse_popup.findViewById(R.id.verse_popup_sync_text);
               if ((verse_popup_sync_text != null) && (button_bookmark != null) && (button_notebook != null) && (button_note != null) && (button_share != null) && (sync_progress != null)) {
                  int top = 0;
                  int left = 0;
                  float size = 14.0f;
                  // Syncing uses 12 dp top and 8 dp left padding, left-aligned text at 16 sp with
                  // the progress bar. The hidden state uses centred text at 14 sp, no padding and
                  // visible annotation buttons.
                  if (state == STATE_SYNCING) {
                     top = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
                     left = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                     verse_popup_sync_text.setText(R.string.verse_popup_syncing_bibles);
                     verse_popup_sync_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                     size = 16.0f;
                  } else {
                     verse_popup_sync_text.setText(R.string.verse_popup_sync_banner);
                     verse_popup_sync_text.setGravity(Gravity.CENTER);
                  }
                  verse_popup_sync_text.setPadding(left, top, 0, 0);
                  verse_popup_sync_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                  button_bookmark.setVisibility((state == STATE_HIDDEN) ? View.VISIBLE : View.GONE);
                  button_notebook.setVisibility((state == STATE_HIDDEN) ? View.VISIBLE : View.GONE);
                  button_note.setVisibility((state == STATE_HIDDEN) ? View.VISIBLE : View.GONE);
                  button_share.setVisibility((state == STATE_HIDDEN) ? View.VISIBLE : View.GONE);
                  sync_progress.setVisibility((state == STATE_SYNCING) ? View.VISIBLE : View.GONE);
                  
                  GlobalResources.stripUnderlines(getActivity(), verse_popup_sync_text);
               }

               /**
                * Tapping the popup opens the notebook.
                */
               verse_popup.setClickable(true);
               // Outside the normal state, tapping anywhere on the popup opens the notebook.
               verse_popup.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     loadNotebookFromVersePopup();
                  }
               });
            }

            if (button_bookmark != null) {
               // Outside the normal state the bookmark icon is shown as selected regardless of the
               // stored value, and tapping it opens the notebook.
               button_bookmark.setImageResource((state == STATE_NORMAL) ? (bookmarked ? R.drawable.icon_bookmark_selected : R.drawable.icon_bookmark_touch) : R.drawable.icon_bookmark_selected);
               if (state == STATE_NORMAL) {
                  button_bookmark.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v)
                     {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                           // The bookmark is re-read at click time and the inverse is stored, so
                           // repeated taps toggle from the stored value.
                           boolean new_bookmarked = DBUser.getBookmarked(activity, chapter, verse_id);
                           DBUser.setBookmarked(activity, chapter, verse_id, getVerseText(verse_id), !new_bookmarked);
                           button_bookmark.setImageResource(new_bookmarked ? R.drawable.icon_bookmark_touch : R.drawable.icon_bookmark_selected);
                           setVerseImage(verse_id);
                        }
                     }
                  });
               } else {
                  button_bookmark.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                        loadNotebookFromVersePopup();
                     }
                  });
               }
            }
            
            if (button_notebook != null) {
               // In the normal state this button swaps the main popup menu for the share submenu.
               // The back button below swaps them back.
               if (state == STATE_NORMAL) {
                  button_notebook.setImageResource(R.drawable.icon_check);
                  button_notebook.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                        if (verse_popup != null) {
                           LinearLayout popup_menu = (LinearLayout)verse_popup.findViewById(R.id.verse_popup_menu);
                           LinearLayout popup_share = (LinearLayout)verse_popup.findViewById(R.id.verse_popup_menu_note_share);
                           if ((popup_menu != null) && (popup_share != null)) {
                              popup_menu.setVisibility(View.GONE);
                              popup_share.setVisibility(View.VISIBLE);
                           }
                        }
                     }
                  });
               } else {
                  button_notebook.setImageResource(R.drawable.icon_notebook);
                  button_notebook.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                        loadNotebookFromVersePopup();
                     }
                  });
               }
            }

            if (button_note != null) {
               if (state == STATE_NORMAL) {
                  button_note.setImageResource(R.drawable.icon_add_note);
                  button_note.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                        editNote(chapter, verse_id);
                     }
                  });
               } else {
                  button_note.setImageResource(R.drawable.icon_notes);
                  button_note.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view)
                     {
                        loadNotebookFromVersePopup();
                     }
                  });
               }
            }
            
            /**
             * Back button of the share menu, only enabled in the normal state.
             */
            ImageButton back_button = (ImageButton)verse_popup.findViewById(R.id.verse_popup_share_back_button);
            // The back button only works in the normal state, which is the only state that opens
            // the share submenu.
            back_button.setEnabled(state == STATE_NORMAL);
            
            if(state == STATE_NORMAL) {
               back_button.setOnClickListener(new View.OnClickListener() {
                  
                  @Override
                  public void onClick(View view) {
                     if (verse_popup != null) {
                        LinearLayout popup_menu = (LinearLayout)verse_popup.findViewById(R.id.verse_popup_menu);
                        LinearLayout popup_share = (LinearLayout)verse_popup.findViewById(R.id.verse_popup_menu_note_share);
                        if ((popup_menu != null) && (popup_share != null)) {
                           popup_menu.setVisibility(View.VISIBLE);
                           popup_share.setVisibility(View.GONE);
                        }
                     }
                  }
               });
            }
         }
      }
   }
   
   
   @Override
   public
   void onClick(View v)
   {
      FragmentActivity activity;
      switch (v.getId())
      {
      case R.id.player_change_chapter_play:
         if (isPlaying()) {
            pause();
         } else {
            start();
         }
         break;
      case R.id.player_change_chapter_prev:
         changeChapter(false);
         break;
      case R.id.player_change_chapter_next:
         changeChapter(true);
         break;
      case R.id.reader_text_toggle_container:
         if (textSettingsOpen()) {
            hideTextSettings();
         } else {
            showTextSettings();
         }
         break;
      case R.id.readerToolbar_downloads:
         toggleDownloadsFragment();
         break;
      case R.id.readerToolbar_play_jesus:
         toggleJesusFilmPreview();
         break;
      case R.id.browse_action_layout:
         activity = getActivity();
         if (activity != null) {
            Intent intent = new Intent(activity, BrowseActivity.class);
            intent.putExtra("dam_id", getDamId());
            Chapter chapter = getChapter();
            if (chapter != null) {
               intent.putExtra("chapter", chapter.toJSONString());
            }
            // Saves the sleep timer before leaving, because a browse result may stop the audio.
            saveSleepTimerRemaining();
            startActivityForResult(intent, 302);
         }
         break;
      }
   }
   
   
   /**
    * Builds the title from the book name plus the chapter number, leaving the number out for
    * chapter 0. For example, book "John" gives "John 3", and chapter 0 gives "John". An unknown
    * book leaves the title empty.
    */
   public 
   void setChapterName(Chapter chapter)
   {
      String chapter_name = "";
      
      if (chapter != null) {
         Book book = DBContent.getBook(getActivity(), chapter.dam_id, chapter.book_id);
         if (book != null) {
            chapter_name = book.name;
            if (chapter.chapter_id != 0) {
               chapter_name += " " + chapter.chapter_id;
            }
         }
      }
      if (browseActionView != null) {
         TextView change_version_text = (TextView)browseActionView.findViewById(R.id.readerToolbar_reader_version);
         if (change_version_text != null) {
            change_version_text.setText(chapter_name);
         }
      }
   }

   
   @SuppressLint("SetJavaScriptEnabled")
   public 
   void setPageContent(PageContent page_content)
   {
      Activity activity = getActivity();
      View view = getView();
      CharSequence content = null;
      Bitmap cover_art = null;
      // Chapter name and audio controls are refreshed first, using the chapter carried by the page
      // content.
      if (page_content != null) {
         Chapter chapter = page_content.getChapter();
         cover_art = page_content.getCoverArt();
         content = page_content.getContent();
         setChapterName(chapter);
         
         chapterHasAudio = DBContent.chapterHasAudio(activity, chapter);
         enableAudioControls(chapterHasAudio);
      }
      
      try {
         boolean networkAvailable = GlobalResources.checkForNetworkConnectivity(activity);
   
         RelativeLayout media_tab = (RelativeLayout)view.findViewById(R.id.readerToolbar_media_tab);
   
         // With text, the HTML is loaded against the asset folder so relative paths such as
         // webview_graphics/... resolve. Without text, an audio-only screen is shown with cover
         // art or a placeholder and a message that depends on connectivity and on what is
         // available offline.
         if (content != null && content.length() > 0) {
            media_tab.setVisibility(View.GONE);
   
            pageVerses.getSettings().setJavaScriptEnabled(true);
            pageVerses.loadDataWithBaseURL("file:///android_asset/", content.toString(), "text/html", "utf-8", null);
   
            // getInt returns -1 when no verse was requested. The verse is removed after one use,
            // so later reloads do not jump back to it.
            Integer verse_id = arguments.getInt("verse", -1);
            if (verse_id >= 0) {
               pageVerses.scrollToVerse(verse_id, 0);
            }
   
            arguments.remove("verse");
            pageVerses.setVisibility(View.VISIBLE);
   
         } else {
            ImageView background = (ImageView)view.findViewById(R.id.reader_cover_art_background);
            TextView audio_text = (TextView)view.findViewById(R.id.reader_audio_text_no_text);
            
            pageVerses.setVisibility(View.GONE);
            background.setVisibility(View.VISIBLE);
            media_tab.setVisibility(View.VISIBLE);
            boolean mHasAudio = DBContent.chapterHasAudio(activity, currentChapter);
            
            // Online, play is enabled whenever the chapter has audio. Offline it needs the
            // chapter's audio file on disk.
            if (networkAvailable) {
               audio_text.setVisibility(View.GONE);
               audio_text.setText("");
               background.setImageBitmap(cover_art);
               RelativeLayout play_button = (RelativeLayout)view.findViewById(R.id.player_change_chapter_play);
               play_button.setEnabled(mHasAudio);
            } else {
               boolean mHasText  = DBContent.chapterHasText(activity, currentChapter);
               boolean downloadedAudio = mHasAudio && isAudioChapterDownloaded(currentChapter);
               
               if (mHasText && mHasAudio) {
                  if (downloadedAudio) {
                     audio_text.setText(R.string.downloaded_audio_text_no_text);
                     background.setImageBitmap(cover_art);
                  } else {
                     audio_text.setText(R.string.downloaded_text_no_text);
                     background.setImageResource(R.drawable.placeholder);
                  }
                  audio_text.setVisibility(View.VISIBLE);
               } else if (mHasText && !mHasAudio) {
                  audio_text.setText(R.string.downloaded_audio_text_no_text);
                  audio_text.setVisibility(View.VISIBLE);
                  background.setImageResource(R.drawable.placeholder);
               } else if (!mHasText && mHasAudio) {
                  if (downloadedAudio) {
                     audio_text.setVisibility(View.GONE);
                     background.setImageBitmap(cover_art);
                  } else {
                     audio_text.setText(R.string.downloaded_text_no_text);
                     audio_text.setVisibility(View.VISIBLE);
                     background.setImageResource(R.drawable.placeholder);
                  }
               }
               RelativeLayout play_button = (RelativeLayout)view.findViewById(R.id.player_change_chapter_play);
               play_button.setEnabled(downloadedAudio);
            }
         }
      }
      catch (NullPointerException e) {
      }
   }

   
   @Override
   public
   boolean handleBackPress()
   {
      // Back closes an open verse popup and is consumed; otherwise the caller handles it.
      if (versePopupState != null && versePopupState.visible) {
         removeVersePopup();
         return true;
      }
      return false;
   }
   
   
   public 
   boolean textSettingsOpen() 
   {
      return textSettingsOpen;
   }
   
   public 
   void showTextSettings() 
   {
      Activity activity = getActivity();
      View view = getView();
   
      if (!textSettingsOpen && activity != null && view != null) {
         View settings_fragment = view.findViewById(R.id.reader_text_settings_fragment_container);
         if (settings_fragment != null) {
            // The container is measured for wrap-content first so the 100 ms expand animation
            // knows its final height.
            ExpandCollapseAnimation.setHeightForWrapContent(activity, settings_fragment);
            settings_fragment.startAnimation(new ExpandCollapseAnimation(settings_fragment, 100, ExpandCollapseAnimation.AnimationType.EXPAND));
            textSettingsOpen = true;
         }
      }
      
      // The player controls slide out while settings are open, and hideTextSettings slides them
      // back.
      showPlayerControls(false, true);
      trackEvent("OpenControlPanel", "", 0);
      onFontFragmentOpen();
      setCustomFontName(customFont);
      if(view != null) {
         ImageView arrow = (ImageView)view.findViewById(R.id.readerToolbar_reader_text_settings_arrow);
         if(arrow != null) {
            arrow.setImageResource(R.drawable.arrow_down);
         }
         
         /**
          * Showing the action bar when the text settings is shown.
          */
         showActionBar(true);
         
         View reader_toolbar = view.findViewById(R.id.reader_text_toggle_container);
         if (reader_toolbar != null) {
            reader_toolbar.setVisibility(View.VISIBLE);
            if (activity != null) {
               if (nightMode) {
                  reader_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.reader_background_night));
               } else {
                  reader_toolbar.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
               }
            }
         }
      }
   }
   
   public 
   void hideTextSettings() 
   {
      // Restores the scroll callback as settings close.
      enableScrollCallback(true);
      Activity activity = getActivity();

      hideTextSettings(100);
      showPlayerControls(true, true);
      trackEvent("CloseControlPanel", "", 0);
      
      if (activity != null) {
         ActionBar actionBar = activity.getActionBar();
         if (actionBar != null) {
            actionBar.show();
         }
      }
   
      View view = getView();
      if(view != null) {
         ImageView arrow = (ImageView)view.findViewById(R.id.readerToolbar_reader_text_settings_arrow);
         if(arrow != null) {
            arrow.setImageResource(R.drawable.arrow_up);
         }
      }
      
      View reader_toolbar = view.findViewById(R.id.reader_text_toggle_container);
      if (reader_toolbar != null) {
         if (activity != null) {
            if (nightMode) {
               reader_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.reader_background_night));
            } else {
               reader_toolbar.setBackgroundColor(activity.getResources().getColor(R.color.toolbar_light_background));
            }
         }
      }
   }
   
   
   public 
   void hideTextSettings(int animation_length) 
   {
      View view = getView();
      if (view != null) {
         View settings_fragment = view.findViewById(R.id.reader_text_settings_fragment_container);
         if (settings_fragment != null) {
            // textSettingsOpen changes only when the container view exists.
            settings_fragment.startAnimation(new ExpandCollapseAnimation(settings_fragment, animation_length, ExpandCollapseAnimation.AnimationType.COLLAPSE));
            textSettingsOpen = false;
         }
      }
   }

   
   public 
   void onSleepTimerTick(int minutes) 
   {
      if (fontFragment != null) {
         fontFragment.updateTime(minutes);
      }
   }
   
   
   public 
   void setCustomFontName(Font font) 
   {
      if (fontFragment != null) {
         String fontName = font != null ? font.getFontName() : null;
         fontFragment.setCustomFontName(fontName);
      }
   }
   
   
   public 
   void onFontFragmentOpen() 
   {
      if (fontFragment != null) {
         fontFragment.loadSettings();
      }
      BibleIs application = (BibleIs)getActivity().getApplication();
      application.textControlPanelOpened();
   }
   
   
   /**
    * The old light listener is released and a new one is created only for automatic mode, so at
    * most one sensor listener is held.
    */
   public 
   void onAutoNightModeSet(boolean autoNightMode) 
   {
      this.autoNightMode = autoNightMode;
      
      if (ambientLightListener != null) {
         ambientLightListener.destroy();
         ambientLightListener = null;
      }
      
      if (autoNightMode) {
         ambientLightListener = new AmbientLightListener(getActivity());
         ambientLightListener.setInterfaceListener(this);
      }
   }
   

   /**
    * Calls update chapter by reading audio service's chapter.
    */
   private
   void updateChapterFromAudioService()
   {
      if (mAudioService == null) {
         bindAudioService();
      } else {
         try {
            String chapter_string = mAudioService.getChapter();
            loadInitialChapter(new Chapter(chapter_string), false, false);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   
   
   private 
   void updateUI()
   {
      setPlayState(readPlayState());
      updateProgressBar();
   }
   
   
   /**
    * Called from the service callback thread, so the percentage travels to mHandler as a message
    * rather than touching the seek bar here.
    */
   protected 
   void updateBuffering(int percent)
   {
      Bundle args = new Bundle();
      args.putInt("percent", percent);
      Message msg = Message.obtain();
      msg.what = UPDATE_BUFFERING;
      msg.setData(args);
      mHandler.sendMessage(msg);
   }
 

   private 
   PlayState readPlayState()
   {
      return ((isPlaying() ? PlayState.PLAY : PlayState.STOP));
   }
   
   
   private 
   void setPlayState(PlayState state)
   {
      View view = this.getView();
      if (view != null) {
         ImageView play_pause = (ImageView)view.findViewById(R.id.player_change_chapter_play_iv);
         if (play_pause != null) {
            play_pause.setImageResource((state == PlayState.PLAY) ? R.drawable.ic_pause : R.drawable.ic_play);
         }
      }
   }
   
   
   /**
    * The seek bar's maximum is set to the duration and its progress to the position, both in
    * milliseconds from the service. A remaining sleep time of 0 or more is pushed to the font
    * fragment's display.
    */
   private 
   void updateProgressBar()
   {
      Activity activity = getActivity();
      if (activity != null) {
         activity.runOnUiThread(new Runnable() {
            public void run() {
               View view = getView();
               if (view != null) {
                  SeekBar progress_bar = (SeekBar)view.findViewById(R.id.readerToolbar_seekbar);
                  if (progress_bar != null) {
                     int duration = getDuration();
                     int position = getCurrentPosition();
                     progress_bar.setMax(duration);
                     progress_bar.setProgress(position);
                     if (mAudioService != null) {
                        try {
                           int sleep_remaining = mAudioService.getSleepTimerRemaining();
                           if (sleep_remaining >= 0) {
                              onSleepTimerTick(sleep_remaining);
                           }
                        }
                        catch (RemoteException e) { e.printStackTrace(); }
                     }
                  }
               }
            }
         });
      }
   }
   
   
   /**
    * Formats elapsed and remaining time as m:ss. For example, position 75400 and duration 200000
    * give "1:15" and "-2:05", from 75 s elapsed and 125 s remaining after rounding.
    */
   private 
   void updateProgressBarValues(int position, int duration)
   {
      View view = getView();
      if (view == null) {
         return;
      }
      TextView text_view_pos = (TextView)view.findViewById(R.id.readerToolbar_audio_time);
      TextView text_view_neg = (TextView)view.findViewById(R.id.readerToolbar_audio_negative_time);
      int pos_min = 0, pos_sec = 0;
      int neg_min = 0, neg_sec = 0;
      
      NumberFormat format_sec = new DecimalFormat("00");
      NumberFormat format_min = new DecimalFormat("0");
      
      pos_sec = (int)Math.round(position / 1000.0);
      pos_min = pos_sec / 60;
      pos_sec = pos_sec - pos_min * 60;
      String str_current = format_min.format(pos_min) + ":" + format_sec.format(pos_sec);
      
      neg_sec = (int)Math.round((duration - position) / 1000.0);
      neg_min = neg_sec / 60;
      neg_sec = neg_sec - neg_min * 60;
      String str_negative = "-" + format_min.format(neg_min) + ":" + format_sec.format(neg_sec);
      
      if ((text_view_pos == null) || (text_view_neg == null)) {
         return;
      } else {
         text_view_pos.setText(str_current);
         text_view_neg.setText(str_negative);
      }
   }

   
   /**
    * Resets the labels to "0:00" and "-0:00" and empties the seek bar, including its buffered
    * part.
    */
   private
   void clearProgressBar() 
   {
      View view = getView();
      if (view == null) {
         return;
      }
      TextView text_view_pos = (TextView)view.findViewById(R.id.readerToolbar_audio_time);
      TextView text_view_neg = (TextView)view.findViewById(R.id.readerToolbar_audio_negative_time);
      SeekBar progress_bar = (SeekBar)view.findViewById(R.id.readerToolbar_seekbar);
      
      NumberFormat format_sec = new DecimalFormat("00");
      NumberFormat format_min = new DecimalFormat("0");
      String str_current = format_min.format(0) + ":" + format_sec.format(0);
      String str_negative = "-" + format_min.format(0) + ":" + format_sec.format(0);
      
      if ((text_view_pos == null) || (text_view_neg == null) || (progress_bar == null)) {
         return;
      } else {
         text_view_pos.setText(str_current);
         text_view_neg.setText(str_negative);
         progress_bar.setMax(0);
         progress_bar.setProgress(0);
         progress_bar.setSecondaryProgress(0);
      }
   }
   
   protected 
   void startTrackingReadingEvent()
   {
      // Any open session is reported before a new start time is taken.
      stopTrackingReadingEvent();
      
      readingStartTime = (new Date()).getTime();
   }
   
   protected 
   boolean isTrackingReadingEvent()
   {
      return (readingStartTime > 0);
   }
   
   
   protected 
   void stopTrackingReadingEvent()
   {
      String damId = getDamId();
      if ((damId != null) && (isTrackingReadingEvent())) {
         long finishTime = (new Date()).getTime();
         // Seconds are rounded, so 90500 ms counts as 91. Each finished session is sent as a
         // "Read" event, as a read Event through RendaVio, and for custom fonts as a separate
         // event. Its length overwrites the stored reading_time preference.
         int totalSeconds = (int)Math.round((finishTime - readingStartTime) / 1000.0);
         
         trackEvent("Read", damId, totalSeconds);
         
         Event mi6Event = new Event();
         mi6Event.setDamId(damId);
         mi6Event.setStreaming(true);
         mi6Event.setVisitDuration(totalSeconds);
         mi6Event.setVisit(1);
         mi6Event.setOver75Percent(false);
         mi6Event.setTimeZoneOffset(AnalyticsUtils.getTimeZoneOffset());
         mi6Event.setEventType("read");
         RendaVio.getInstance().trackEvent(mi6Event);

         if (customFont != null) {
            trackEvent("ReadCustomFont", customFont.getFontName(), totalSeconds);
         }

         SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
         editor.putInt("reading_time", totalSeconds);
         editor.commit();
      }
      // Reset even when nothing was reported, so a later stop does not report the same span twice.
      readingStartTime = -1;
   }

   
   /**
    * Builds the chapter from the arguments and loads it.
    */
   private void init() 
   {
      String damId = arguments.getString("dam_id");
      
      /**
       * For new installation, there would be no default dam_id so checking here to
       * force the reading fragment's default version.
       */
      if(damId == null) {
         damId = "ENGESVN2ET";
      }
      
      String bookId = arguments.getString("book_id");
      // The chapter may be stored as an int or as a String. getInt returns the default for a
      // String value, so the String is then parsed, and a value that does not parse stays -1.
      int chapterId = arguments.getInt("chapter", -1);
      if (chapterId < 0) {
         String chapter = arguments.getString("chapter");
         if (chapter != null) {
            try {
               chapterId = Integer.parseInt(chapter);
            }
            catch (Exception e) {}
         }
      }

      init(new Chapter(damId, bookId, chapterId));
   }
   
   /**
    * An invalid chapter is replaced by the stored default. A full reload through loadDamId happens
    * when nothing is shown yet or the requested chapter differs from the shown one. Otherwise the
    * page follows audio that is playing or loading, or runs a pending annotation refresh once.
    */
   private void init(Chapter default_chapter) 
   {
      if ((default_chapter == null) || (!default_chapter.validate())) {
         default_chapter = GlobalResources.getDefaultChapter(getActivity());
      }
      boolean update = true;
      if (isPlaying() && (default_chapter != null)) {
         try {
            if (new Chapter(mAudioService.getChapter()) == default_chapter) {
               update = false;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }

      try {
         if (update && currentChapter == null || default_chapter == null || !currentChapter.equals(default_chapter)) {
            if (default_chapter == null) {
               default_chapter = currentChapter;
            }
            loadDamId(default_chapter.dam_id, default_chapter.book_id, default_chapter.chapter_id);
         } else if (mAudioService != null && (mAudioService.isPlaying() || mAudioService.isLoading())) {
            updateChapterFromAudioService();
         } else if (updateAfterInit) {
            if (pageVerses != null) {
               pageVerses.runJSCommand("javascript:updateAnnotations();");
            }
            updateAfterInit = false;
         }
      } catch (RemoteException e) {
         e.printStackTrace();
      }
   }
   
   
   /**
    * Loads the given volume, book and chapter in the background.
    */
   private 
   void loadDamId(String dam_id, String book_id, int chapter_id) 
   {    
      loadDamId(dam_id, book_id, String.valueOf(chapter_id));
   }
   
   
   /**
    * Writes the given parts into the arguments and hands LoadDamIdTask up to three strings.
    * Missing book or chapter parts are left out of the list, and the task then falls back to the
    * saved or first book and chapter.
    */
   private void loadDamId(String dam_id, String book_id, String chapter_id)
   {
      if (dam_id != null) {
         ArrayList<String> list = new ArrayList<String>();
         
         arguments.putString("dam_id", dam_id);
         list.add(dam_id);
         if (book_id != null) {
            list.add(book_id);
            arguments.putString("book_id", book_id);
         }
         if (chapter_id != null) {
            list.add(chapter_id);
            arguments.putString("chapter", String.valueOf(chapter_id));
         }
         
         new LoadDamIdTask().execute(list.toArray(new String[0]));
      }
   }
   
   /**
    * Offers the rate dialog on every third launch and the share dialog on every fifth, only when
    * online and not turned off. For example, launch 15 shows both. A launch_count stored with
    * another type is deleted and 1 is used.
    */
   private void checkIfShowPopup() 
   {
      FragmentActivity activity = getActivity();
      
      if (activity == null) {
         return;
      }
      
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
      boolean showRateDialog = prefs.getBoolean("show_rate_dialog", true);
      boolean showShareDialog = prefs.getBoolean("show_share_dialog", true);
      boolean network = GlobalResources.checkForNetworkConnectivity(activity);
      long launchCount = 1;
      
      try {
         launchCount = prefs.getLong("launch_count", 1);
      }
      catch (ClassCastException e) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.remove("launch_count");
         editor.commit();
      }
      
      if (network && showRateDialog && (launchCount % 3 == 0)) {
         new RateDialog(activity).show();
      }
      
      if (network && showShareDialog && (launchCount % 5 == 0)) {
         new ShareDialog(activity).show();
      }
   }
   
   
   /**
    * The given chapter will always become the CurrentChapter
    */
   private 
   void loadInitialChapter(Chapter chapter, boolean skip_to_next_chapter, boolean update_global_resources)
   {
      FragmentActivity activity = getActivity();
      if ((activity == null) || (chapter == null)) {
         return;
      }

      // The dam id is switched to the matching text variant when the chapter has text, otherwise
      // to the audio variant, before it is stored and used for the window.
      if (DBContent.chapterHasText(activity, chapter)) {
         chapter.dam_id = DBContent.getCorrectDamId(activity, chapter.dam_id, chapter.book_id, "ET");
      } else if (DBContent.chapterHasAudio(activity, chapter)) {
         chapter.dam_id = DBContent.getCorrectDamId(activity, chapter.dam_id, chapter.book_id, "DA");
      }
      setDamId(chapter.dam_id);
      
      chapters = new Chapter[3];
      int currentTextChapterPosition = getCurrentTextChapterPosition();
      chapters[currentTextChapterPosition] = new Chapter(chapter);
      // With the centre at index 1 each loop runs once, filling slot 0 with the previous chapter
      // and slot 2 with the next.
      for (int i = currentTextChapterPosition - 1; i >= 0; i--) {
         chapters[i] = DBContent.getPrevChapter(activity, chapter);
      }
      for (int i = currentTextChapterPosition + 1; i < chapters.length; i++) {
         chapters[i] = DBContent.getNextChapter(activity, chapter);
      }
      
      // If audio is already playing this chapter (compared ignoring media), the flag is turned
      // off. It reaches LoadPageTask as stop_audio, so the playing audio is not stopped.
      try {
         if ((mAudioService != null) && (mAudioService.isPlaying())) {
            String chapter_dam_id = mAudioService.getChapter();
            if (chapter_dam_id != null) {
               Chapter current_chapter = new Chapter(chapter_dam_id);
               if ((current_chapter != null) && current_chapter.equalsIgnoreMedia(chapter)) {
                  update_global_resources = false;
               }
            }
         }
      } catch (RemoteException e) { e.printStackTrace(); }

      // skip_to_next_chapter is passed as LoadPageTask's second parameter, which it reads as its
      // pause-audio flag.
      new LoadPageTask(update_global_resources).execute(getCurrentTextChapterPosition(), skip_to_next_chapter);
   }
   

   public 
   void setNightMode(boolean nightMode) 
   {
      setNightMode(nightMode, false);
   }
   

   /**
    * Changes the colors of the fragment between night and day mode.
    */
   public 
   void setNightMode(boolean nightMode, boolean reloadAfterFinished) 
   {
      this.nightMode = nightMode;
      View view = getView();
      
      if (view == null || pageVerses == null) {
         return;
      }
      
      highlightColors.setNightMode(nightMode);
      
      View player_controls = view.findViewById(R.id.player_control_buttons);
      if (player_controls != null) {
         int bg_color = nightMode ? R.color.reader_background_night
                                  : R.color.reader_background_day;

         view.setBackgroundResource(bg_color);
         pageVerses.setBackgroundResource(bg_color);
   
         View reader_toolbar = view.findViewById(R.id.reader_text_toggle_container);
         if (reader_toolbar != null) {
            reader_toolbar.setBackgroundResource(bg_color);
         }
   
         View media_tab = view.findViewById(R.id.readerToolbar_media_tab);
         if (media_tab != null) {
            media_tab.setBackgroundResource(bg_color);
         }

         view.setBackgroundResource(nightMode ? android.R.color.black : android.R.color.transparent);
   
         pageVerses.setNightMode(nightMode);
         
         ActionBar actionBar = getActivity().getActionBar();
         if (actionBar != null) {
            if (nightMode) {
               actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.night_mode_black)));
            } else {
               actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
            }
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
         }
         
         if (player_controls != null) {
            player_controls.setBackgroundResource(nightMode ? R.color.dark_orange : R.color.orange);
         }
      }
      
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         if (reloadAfterFinished) {
            pageVerses.reload();
         }
      }
   }
   
   
   /**
    * Called once the page has loaded. It reapplies the saved day/night setting, the night flag,
    * the font size (default 2) and the saved font, since a fresh page starts without them.
    */
   public 
   void onPageLoaded()
   {
      SharedPreferences defaultPrefs1 = PreferenceManager.getDefaultSharedPreferences(getActivity());
      int day_night_mode = defaultPrefs1.getInt("dayNightMode", 0);
      int _font_size = defaultPrefs1.getInt("fontSize", 2);
   
      setDayNightMode(day_night_mode);
      setNightMode(nightMode);
      setFontSize(_font_size);
      loadSavedFont();
   }
   
   
   /**
    * Also restarts or stops the light sensor through onAutoNightModeSet, then persists the choice.
    */
   public 
   void setDayNightMode(int _dayNightMode) 
   {
      dayNightMode = _dayNightMode;
      onAutoNightModeSet(dayNightMode == 2);
      SharedPreferences.Editor defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
      defaultPrefs.putInt("dayNightMode", _dayNightMode);
      defaultPrefs.commit();
   }
   
   private 
   boolean isAudioChapterDownloaded(Chapter chapter)
   {
      return (chapter != null && chapter.validate()) ? isAudioChapterDownloaded(chapter.dam_id, chapter.book_id, chapter.chapter_id) : false;
   }
   
   /**
    * Checks whether the audio file of the given chapter exists in the download directory.
    */
   private 
   boolean isAudioChapterDownloaded(String dam_id, String book_id, int chapter_id)
   {
      boolean downloaded = false;
      FragmentActivity activity = getActivity();
      if (activity != null) {
         String filename = AudioDownloads.getFilenameForChapter(activity, new Chapter(dam_id, book_id, chapter_id));
         String path = AudioDownloads.getAudioDownloadPath(activity);
         File audioFile = new File(path, filename);
         downloaded = audioFile.exists();
      }
      return downloaded;
   }
   
   
   private 
   void checkAudioDownloadState()
   {
      Chapter chapter = getCurrentChapter();
      if (chapter != null && chapter.validate()) {
         checkAudioDownloadState(chapter.dam_id, chapter.book_id, chapter.chapter_id);
      }
   }
   
   
   /**
    * Sets the download button to the check icon when the chapter's file exists, and to the arrow
    * icon otherwise.
    */
   private 
   void checkAudioDownloadState(String dam_id, String book_id, int chapter_id)
   {
      View view = getView();
      FragmentActivity activity = getActivity();
      if (view != null && activity != null) {
         ImageButton downloadButton = (ImageButton)view.findViewById(R.id.readerToolbar_downloads);
         if (downloadButton != null) {
            boolean downloaded = isAudioChapterDownloaded(dam_id, book_id, chapter_id);
            downloadButton.setImageResource(downloaded ? R.drawable.ic_download_check : R.drawable.ic_download_arrow);
         }
      }
   }

   
   /**
    * Null while the fragment is not added, because the child fragment manager cannot be used then.
    */
   public ReaderDownloadFragment getDownloadsFragment() 
   {
      if (!isAdded()) {
         return null;
      }
      return (ReaderDownloadFragment)getChildFragmentManager().findFragmentByTag("reader_downloads");
   }


   /**
    * Resets the downloads panel for the new chapter and refreshes the download button icon.
    * Invalid chapters are ignored.
    */
   private 
   void initDownloadFragment(Chapter chapter)
   {
      if (chapter == null || !chapter.validate()) {
         return;
      }
      
      ReaderDownloadFragment readerDownload = getDownloadsFragment();
      if (readerDownload != null) {
         readerDownload.clear();
         readerDownload.init(chapter);
      }

      View view = getView();
      if (view != null) {
         ImageButton downloadButton = (ImageButton)view.findViewById(R.id.readerToolbar_downloads);
         if (downloadButton != null) {
            boolean downloaded = isAudioChapterDownloaded(chapter.dam_id, chapter.book_id, chapter.chapter_id);
            downloadButton.setImageResource(downloaded ? R.drawable.ic_download_check : R.drawable.ic_download_arrow);
         }
      }
   }
   

   /**
    * Reads the centre slot of the window. loadInitialChapter fills the window before LoadPageTask
    * sets currentChapter, so during a load this already returns the new chapter.
    */
   private 
   Chapter getCurrentChapter() 
   {
      Chapter chapter = null;
      if (chapters != null && chapters.length == 3) {
         int index = getCurrentTextChapterPosition();
         if (index >= 0) {
            chapter = chapters[index];
         }
      }
      return chapter;
   }


   /**
    * Returns a new Chapter so callers can change it, as ShowJFPreviewTask does with dam_id,
    * without affecting currentChapter.
    */
   public 
   Chapter getChapter() 
   {
      return (currentChapter != null) ? new Chapter(currentChapter) : null;
   }
   
   
   /**
    * Ignored while the fragment has no view.
    */
   public 
   void setDamId(String damId) 
   {
      if(getView() != null) {
         this.damId = damId;
      }
   }


   private 
   String getDamId() 
   {
      return damId;
   }
   
   
   /**
    * Called from LoadPageTask in the background.
    * 
    * @param chapter
    * @param load_verses whether the loaded verses become the displayed verses
    * @return Web formatted chapter text.
    */
   private 
   String loadPageContent(Chapter chapter, boolean load_verses)
   {
      String dam_id = chapter.dam_id;
      String book_id = chapter.book_id;
      Integer chapter_id = chapter.chapter_id;
      boolean is_right_to_left = false;
      String font_name = null;
      String font_path = null;
      String html_text = null;
      FragmentActivity activity = getActivity();
      Volume volume =  DBContent.getVolumeByDamId(activity, chapter.dam_id);

      if (activity == null) {
         return null;
      }
      DBContent.getChaptersIfNotDownloaded(activity, dam_id, book_id);

      boolean hasText = false;
      JSONArray verses = null;
      chapter.dam_id = dam_id;   // ensures valid dam id is set in the chapter

      if (chapter.dam_id != null && chapter.dam_id.length() > 9) {
         verses = DBContent.getVerses(activity, chapter);
         if (verses == null) {
            verses = new JSONArray();
         }
         if (verses.isEmpty() && GlobalResources.checkForNetworkConnectivity(activity) && volume != null && !volume.isRichText) {
            /*
             * If verses are not found in database, call RestAPI
             * Operation could be expensive.
             */
            String new_dam_id = DBContent.getCorrectDamId(activity, dam_id, book_id, "ET");
            verses = RestClient.DBTGet(activity, "text/verse", new String[]{"dam_id","book_id","chapter_id"}, new String[]{new_dam_id,book_id,String.valueOf(chapter_id)});
        }
        
        // Only the centre chapter updates displayedVerses, so prefetching neighbours does not
        // change what getVerseText searches.
        if (load_verses) {
           displayedVerses = verses;
        }
        if ((verses != null && !verses.isEmpty()) || (volume != null && volume.isRichText)) {
           hasText = true;
        }
      }
      
      if (hasText) {
         if (customFont != null) {
            font_name = customFont.getFontName();
            font_path = customFont.getFontFileName();
         }
         
         is_right_to_left = (volume != null) ? volume.isRightToLeft : false;
         if ((volume != null && !volume.isRichText) || !GlobalResources.checkForNetworkConnectivity(activity)) {
            html_text = WebViewBuilder.getWebText(activity, chapter, verses, font_name, font_path, is_right_to_left, true, TextSettings.getDefaultTextSettings(activity));
         } else {
            List content_list = null;
            try {
               content_list = Dbt.getParaText(damId, RichTextUtils.getServerName(book_id), String.valueOf(chapter_id));
               Collections.sort(content_list);
            } catch (Exception e) {
               content_list = new ArrayList();
            }
            html_text = WebViewBuilder.getRichWebText(activity, chapter, content_list, font_name, font_path, is_right_to_left, true, TextSettings.getDefaultTextSettings(activity));
         }
      }
      return html_text;
   }

   
   /**
    * Prev and next are disabled while a page loads. Play is enabled only when the chapter has
    * audio, the device is online or the file is downloaded, and the chapter is not 0.
    */
   private 
   void isLoadingPage(boolean isLoading) 
   {
      isLoadingPage = isLoading;
      this.isLoadingPage = isLoading;
      
      Activity activity = getActivity();
      if (activity != null) {
         isInProgress(isLoading);
         RelativeLayout player_prev = (RelativeLayout)activity.findViewById(R.id.player_change_chapter_prev);
         if (player_prev != null) {
            player_prev.setEnabled(!isLoading);
         }
         RelativeLayout player_next = (RelativeLayout)activity.findViewById(R.id.player_change_chapter_next);
         if (player_next != null) {
            player_next.setEnabled(!isLoading);
         }
         RelativeLayout player_play = (RelativeLayout)activity.findViewById(R.id.player_change_chapter_play);
         if (player_play != null) {
            boolean enable_play = !isLoading && chapterHasAudio && (GlobalResources.checkForNetworkConnectivity(activity) || (AudioDownloads.checkIfChapterDownloaded(activity, currentChapter)));
            enable_play = enable_play && (currentChapter.chapter_id != 0);
            player_play.setEnabled(enable_play);
         }
      }
   }
   
   
   /**
    * Asks for slot 2 or 0 around the centre. LoadPageTask turns that into a one-step shift of the
    * window without stopping or pausing the audio.
    */
   private 
   void changeChapter(boolean next)
   {
      int index;
      if (next) {
         index = getCurrentTextChapterPosition() + 1;
      } else {
         index = getCurrentTextChapterPosition() - 1;
      }
      new LoadPageTask(false).execute(index, false);
   }

   
   /**
    * onPreExecute stops audio if asked and restores the controls. The background step shifts the
    * window, renders the centre chapter, publishes it and then prefetches both neighbours.
    * onPostExecute saves the chapter and points the audio service at it.
    */
   private 
   class LoadPageTask extends AsyncTask<Object,PageContent,Chapter>
   {
      private boolean m_stop_audio = false;

      public LoadPageTask(boolean stop_audio)
      {
         m_stop_audio = stop_audio;
      }

      /**
       * params[0] is the chapter position to load, params[1] whether to pause the audio.
       */
      @Override
      protected Chapter doInBackground(Object... params)
      {
         Chapter chapter = null;
         PageContent page_content = null;
         if ((params != null) && (params.length > 0) && (params[0] instanceof Integer)) {
            // A missing pause flag defaults to pausing playback before the page changes.
            boolean pause_audio = ((params.length > 1) && (params[1] instanceof Boolean)) ? ((Boolean)params[1]).booleanValue() : true;
            boolean load_flag = ((params.length > 2) && (params[2] instanceof Boolean)) ? ((Boolean)params[2]).booleanValue() : false;
            if (pause_audio) {
               try {
                  if (isPlaying() && (mAudioService != null)) {
                     mAudioService.pause();
                  }
               }
               catch (Exception e) { e.printStackTrace(); }
            }
            Integer position = (Integer)params[0];
            Chapter[] current_chapters = chapters;
            // Locks the window array as it was when the task started. The shifts change its
            // contents in place, while loadInitialChapter swaps in a new array.
            synchronized (current_chapters) {
               int current_position = getCurrentTextChapterPosition();
               // A request on either side moves the window by exactly one step, however far it
               // points. For example, with the centre at 1 a request for 2 shifts left, so the old
               // next chapter becomes the centre.
               if (position > current_position) {
                  if (position > current_position + 1) {
                     position = current_position + 1;
                  }
                  shiftChaptersLeft();
               } else if (position < current_position) {
                  if (position < current_position - 1) {
                     position = current_position - 1;
                  }
                  shiftChaptersRight();
               }
               loadChapterContent(current_position, load_flag);
               if ((chapters != null) && (chapters.length >= position)) {
                  // After the shift the chapter to show is always in the centre slot, so
                  // current_position, not the requested position, is read.
                  chapter = chapters[current_position];
                  currentChapter = chapter;
                  FragmentActivity activity = getActivity();
                  if ((activity != null) && (chapter != null)) {
                     if ((arguments != null) && (currentChapter != null)) {
                        arguments.putString("dam_id", currentChapter.dam_id);
                        arguments.putString("book_id", currentChapter.book_id);
                        arguments.putString("chapter", String.valueOf(currentChapter.chapter_id));
                        page_content = new PageContent(chapter);
                        // Audio chapters get cover art from the cache, fetching it first when it
                        // is not cached and the device is online. If it still is not cached while
                        // online, the stored cover-art URL is deleted.
                        if (DBContent.chapterHasAudio(activity, chapter)) {
                           String url = GetCoverArtImagesTask.getCoverArtURL(activity, DBContent.getCorrectDamId(activity, chapter.dam_id, chapter.book_id, "DA"), 3, false);
                           boolean cached = GlobalResources.IsImageCached(url, activity);
                           boolean network = GlobalResources.checkForNetworkConnectivity(activity);
                           boolean fetch = !cached & network;
                           try {
                              if (fetch) {
                                 cached = GlobalResources.CacheImage(url, activity);
                              }
                              if (cached) {
                                 page_content.setCoverArt(GlobalResources.GetCachedImage(url, activity));
                              }
                           }
                           catch (MalformedURLException e) {
                              e.printStackTrace();
                           }
                           catch (IOException e) {
                              e.printStackTrace();
                           }
                           catch (InterruptedException e) {
                              e.printStackTrace();
                           }
                           if (!cached && network) {
                              DBContent.deleteCoverArtUrl(activity, url);
                           }
                        }
                        // HTML is attached only when the chapter has text and rendering produced a
                        // result. Otherwise setPageContent shows the audio-only screen.
                        if (DBContent.chapterHasText(activity, chapter) && chapterContent.containsKey(chapter)) {
                           page_content.setContent(chapterContent.get(chapter));
                        }
                     }
                     publishProgress(page_content);
                  }
               }
               // Neighbours are rendered after the visible page has been published, so the
               // prefetch does not delay what the user sees.
               loadChapterContent(current_position - 1, false);
               loadChapterContent(current_position + 1, false);
            }
         }
         return chapter;
      }

      @Override
      protected void onProgressUpdate(PageContent... contents)
      {
         PageContent page_content = ((contents != null) && (contents.length > 0)) ? contents[0] : null;
         setPageContent(page_content);
      }

      @Override
      protected void onPreExecute()
      {
         isLoadingPage(true);
         // Only for stop_audio: the sleep timer is saved before stop so it can be reapplied once
         // audio is pointed at the new chapter.
         if ((mAudioService != null) && m_stop_audio) {
            try {
               saveSleepTimerRemaining();
               mAudioService.stop();
            }
            catch (RemoteException e) { e.printStackTrace(); }
         }
         // The scroll produced by loading the page must not hide the controls that are about to be
         // shown.
         hideUiOnScroll = false;
         if (isFullScreenMode()) {
            showPlayerControls(true);
         }
         if (isJesusFilmPreviewShowing()) {
            new ShowJFPreviewTask().execute(false);
         }
      }

      @Override
      protected void onPostExecute(Chapter chapter)
      {
         if ((chapter != null) && (chapter.validate())) {
            setDamId(chapter.dam_id);
            trackEvent("LoadBookChap", chapter.book_id + " " + chapter.chapter_id, 1);
            new CheckJFTask().execute(chapter.dam_id, chapter.book_id, String.valueOf(chapter.chapter_id));
            FragmentActivity activity = getActivity();
            if (activity != null) {
               SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
               editor.putString("chapter", chapter.toJSONString());
               editor.commit();
            }
         }
         if (mAudioService != null) {
            // The binder calls run on a new thread so the UI thread does not wait on them.
            // Playback continues on the new chapter only if it was playing and the chapter is not
            // 0, and the sleep timer is saved and restored around the switch.
            new Thread(new Runnable() {
               @Override
               public void run()
               {
                  try {
                     saveSleepTimerRemaining();
                     mAudioService.setChapter(currentChapter.toJSONString(), isPlaying() && (currentChapter.chapter_id != 0));
                     restoreSleepTimerRemaining();
                  }
                  catch (Exception e) { e.printStackTrace(); }
               }
            }).start();
         }
         initDownloadFragment(chapter);
         isLoadingPage(false);
      }

      /**
       * Renders a window slot once and caches it. A null result is not cached, so it is tried
       * again next time. With the centre fixed at 1, the neighbours 0 and 2 are inside the array.
       */
      protected void loadChapterContent(Integer position, boolean load_flag)
      {
         if (chapterContent == null) {
            chapterContent = new HashMap<Chapter,CharSequence>();
         }
         if ((chapters != null) && (position < chapters.length)) {
            removeVersePopup();
            Chapter chapter = chapters[position];
            if ((chapter != null) && (!chapterContent.containsKey(chapter))) {
               int current_position = getCurrentTextChapterPosition();
               String html_text = loadPageContent(chapter, position == current_position);
               if (html_text != null) {
                  chapterContent.put(chapter, html_text);
               }
            }
         }
      }

      /**
       * Moves the window one chapter forward. For example, [A,B,C] becomes [B,C,D] with D looked
       * up after C, and A's cached HTML is dropped. With no next chapter the last slot keeps C,
       * giving [B,C,C].
       */
      protected void shiftChaptersLeft()
      {
         if ((chapters != null) && (chapters.length > 1)) {
            try {
               Activity activity = getActivity();
               if (activity != null) {
                  activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run()
                     {
                        removeVersePopup();
                     }
                  });
                  Chapter first_chapter = new Chapter(chapters[0]);
                  Chapter last_chapter = new Chapter(chapters[chapters.length - 1]);
                  for (int i = 0; i < chapters.length - 1; i++) {
                     chapters[i] = new Chapter(chapters[i + 1]);
                  }
                  if (last_chapter != null) {
                     Chapter next_chapter = DBContent.getNextChapter(activity, last_chapter);
                     if (next_chapter != null) {
                        chapters[chapters.length - 1] = next_chapter;
                     }
                  }
                  if ((first_chapter != null) && (chapterContent != null) && chapterContent.containsKey(first_chapter)) {
                     chapterContent.remove(first_chapter);
                  }
               }
            }
            catch (Exception e) { e.printStackTrace(); }
         }
      }

      /**
       * Moves the window one chapter back. For example, [A,B,C] becomes [P,A,B] with P looked up
       * before A, and C's cached HTML is dropped. With no previous chapter the first slot keeps A,
       * giving [A,A,B].
       */
      protected void shiftChaptersRight()
      {
         if ((chapters != null) && (chapters.length > 1)) {
            try {
               Activity activity = getActivity();
               if (activity != null) {
                  activity.runOnUiThread(new Runnable() {
                     @Override
                     public void run()
                     {
                        removeVersePopup();
                     }
                  });
                  Chapter first_chapter = new Chapter(chapters[0]);
                  Chapter last_chapter = new Chapter(chapters[chapters.length - 1]);
                  for (int i = chapters.length - 1; i > 0; i--) {
                     chapters[i] = new Chapter(chapters[i - 1]);
                  }
                  if (first_chapter != null) {
                     Chapter prev_chapter = DBContent.getPrevChapter(activity, first_chapter);
                     if (prev_chapter != null) {
                        chapters[0] = prev_chapter;
                     }
                  }
                  if ((last_chapter != null) && (chapterContent != null) && chapterContent.containsKey(last_chapter)) {
                     chapterContent.remove(last_chapter);
                  }
               }
            }
            catch (Exception e) { e.printStackTrace(); }
         }
      }
   }

   
   /**
    * Runs a play, pause or stop request against the audio service off the UI thread. PLAY starts
    * the service so it keeps running beyond this binding, then sets the current chapter with
    * autoplay. STOP publishes progress so the seek bar is cleared on the UI thread. With no
    * service bound it starts a bind and reports STOP.
    */
   private 
   class PlayStateTask extends AsyncTask<PlayState,PlayState,PlayState>
   {
      @Override
      protected PlayState doInBackground(PlayState... params)
      {
         PlayState playState = PlayState.STOP;
         if (params.length > 0) {
            if (mAudioService != null) {
               if (params[0] == PlayState.PLAY) {
                  while (mLoadingVerses) {
                     GlobalResources.sleep(200);
                  }
                  try {
                     if (currentChapter != null) {
                        Activity activity = getActivity();
                        if (activity != null) {
                           activity.startService(new Intent(activity, AudioService.class));
                           mAudioService.setChapter(currentChapter.toJSONString(), true);
                           playState = params[0];
                        }
                     }
                  }
                  catch (RemoteException e) { e.printStackTrace(); }
               } else if (params[0] == PlayState.PAUSE) {
                  try {
                     mAudioService.pause();
                     playState = params[0];
                  }
                  catch (RemoteException e) { e.printStackTrace(); }
               } else if (params[0] == PlayState.STOP) {
                  try {
                     mAudioService.stop();
                     publishProgress(params[0]);
                  }
                  catch (RemoteException e) { e.printStackTrace(); }
               }
            } else {
               bindAudioService();
            }
         }
         // The returned state drives the play icon. Only PLAY shows pause, so a PAUSE result shows
         // the play icon.
         return playState;
      }
      
      /**
       * Replaces the play icon with a spinner and locks chapter changes until onPostExecute
       * restores them.
       */
      @Override
      protected void onPreExecute()
      {
         View view = getView();
         if (view != null) {
            ImageView play_pause = (ImageView)view.findViewById(R.id.player_change_chapter_play_iv);
            RelativeLayout player_prev = (RelativeLayout)view.findViewById(R.id.player_change_chapter_prev);
            RelativeLayout player_next = (RelativeLayout)view.findViewById(R.id.player_change_chapter_next);
            ProgressBar progress = (ProgressBar)view.findViewById(R.id.player_change_chapter_progress);
            if ((play_pause == null) || (player_prev == null) || (player_next == null) || (progress == null)) {
               return;
            }
   
            play_pause.setVisibility(View.INVISIBLE);
            play_pause.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            player_prev.setEnabled(false);
            player_next.setEnabled(false);
         }
      }
      
      @Override
      protected void onProgressUpdate(PlayState... state)
      {
         if ((state.length > 0) && (state[0] == PlayState.STOP)) {
            clearProgressBar();
         }
         super.onProgressUpdate(state);
      }
   
      @Override
      protected void onPostExecute(PlayState playState)
      {
         View view = getView();
         if (view != null) {
            ImageView play_pause = (ImageView)view.findViewById(R.id.player_change_chapter_play_iv);
            RelativeLayout player_prev = (RelativeLayout)view.findViewById(R.id.player_change_chapter_prev);
            RelativeLayout player_next = (RelativeLayout)view.findViewById(R.id.player_change_chapter_next);
            ProgressBar progress = (ProgressBar)view.findViewById(R.id.player_change_chapter_progress);
            if ((play_pause != null) && (player_prev != null) && (player_next != null) && (progress != null)) {
               play_pause.setVisibility(View.VISIBLE);
               play_pause.setVisibility(View.VISIBLE);
               progress.setVisibility(View.INVISIBLE);
               player_prev.setEnabled(true);
               player_next.setEnabled(true);
            }
         }
         
         if (fontFragment != null) {
            fontFragment.setSeekSleep(0);
         }
         setPlayState(playState);
      }
   }
   
   
   /**
    * Resolves the chapter to open for a dam id and optional book and chapter strings. An
    * 8-character id gets "ET" appended, and only 10-character ids are used. The book is the given
    * one (in the dam id or its 8-character prefix), else the saved chapter's book, else the first
    * book. The chapter is the given number, else the saved number, else the first chapter.
    */
   private 
   class LoadDamIdTask extends AsyncTask<String,Object,Chapter>
   {
      @Override
      protected Chapter doInBackground(String... params) 
      {
         Chapter new_chapter = null;
         
         if ((params != null) && (params.length > 0)) {
            String dam_id = params[0];
            if (dam_id.length() == 8) {
               dam_id += "ET";
            }
            
            FragmentActivity activity = getActivity();
            if ((activity != null) && (dam_id != null) && (dam_id.length() == 10)) {
               SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
               String chapter_json = defaultPrefs.getString("chapter", null);
               Chapter current_chapter = (chapter_json != null) ? new Chapter(chapter_json) : null;
               
               DBContent.getBooksIfNotDownloaded(activity, dam_id);

               Book book = null;
               if (params.length > 1 && params[1] != null) {
                  String book_id = params[1];
                  book = DBContent.getBook(activity, dam_id, book_id);
                  if (book == null) {
                     /*
                      * Fall back to the book of the 8-character dam id.
                      */
                     book = DBContent.getBook(activity, dam_id.substring(0, 8), book_id);
                  }
               } else if ((current_chapter != null) && (current_chapter.book_id != null) && (current_chapter.dam_id != null)) {
                  book = DBContent.getBook(activity, dam_id.substring(0, 8), current_chapter.book_id);
               }
               if (book == null) {
                  book = DBContent.getFirstBook(activity, dam_id);
                  // Falling back to the first book discards the saved chapter, so its chapter
                  // number is not used in a different book.
                  current_chapter = null;
               }
               
               if (book != null) {
                  String book_id = book.book_id;
                  DBContent.getChaptersIfNotDownloaded(activity, dam_id, book_id);
                  if (params.length > 2 && params[2] != null) {
                     try {
                        Integer chapter_id = Integer.parseInt(params[2]);
                        new_chapter = DBContent.getChapter(activity, book.dam_id, book_id, chapter_id);
                     }
                     catch (NumberFormatException e) { e.printStackTrace(); }
                  } else if (current_chapter != null && current_chapter.chapter_id != null) {
                     new_chapter = DBContent.getChapter(activity, book.dam_id, book.book_id, current_chapter.chapter_id);
                  }
                  else {
                     new_chapter = DBContent.getFirstChapter(activity, book);
                  }
               }
            }
         }
         return new_chapter;
      }
      
      @Override
      public void onPreExecute()
      {
         // The HTML cache is cleared because the volume may differ from the one that produced it.
         isInProgress(true);
         if (chapterContent != null) {
            chapterContent.clear();
         }
      }
      
      @Override
      public void onPostExecute(Chapter chapter)
      {
         FragmentActivity activity = getActivity();
         if (activity != null) {
            if ((chapter != null) && (chapter.validate())) {
               // Starts a new reading session for the new volume, refreshes the chapter's videos,
               // saves the chapter, marks the volume as opened and then builds the chapter window.
               startTrackingReadingEvent();

               new GetJFTask().execute(chapter);
               SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
               SharedPreferences.Editor editor = defaultPrefs.edit();
               editor.putString("chapter", chapter.toJSONString());
               editor.commit();
               String dam_id = chapter.dam_id;
               DBContent.updateVolumeLastOpened(activity, dam_id);
               trackEvent("DAMLoad", dam_id, 1);
               loadInitialChapter(chapter, false, true);
            }
            isInProgress(false);
            if (chapter != null) {
               new CheckJFTask().execute(chapter.dam_id, chapter.book_id, String.valueOf(chapter.chapter_id));
            }
         }
      }
   }
   
   /**
    * Builds the video dam id for the chapter, refreshes the stored videos for it and then runs
    * CheckJFTask to update the toolbar button.
    */
   private
   class GetJFTask extends AsyncTask<Chapter,Chapter,Chapter>
   {
      @Override
      protected Chapter doInBackground(Chapter... params) {
         Chapter chapter = null;
         if ((params != null) && (params.length > 0)) {
            chapter = new Chapter(params[0]);
            if ((chapter != null) && (chapter.dam_id != null) && (chapter.dam_id.length() > 8)) {
               chapter.dam_id = Volume.setMediaCodeForDamId(chapter.dam_id, "DV");
               chapter.dam_id = Volume.setEditionForDamId(chapter.dam_id, "S");
               chapter.dam_id = Volume.setVersionCodeForDamId(chapter.dam_id, "JFV");
               JesusFilmFragment.updateVideos(getActivity(), chapter.dam_id, chapter.book_id, chapter.chapter_id);
            }
         }
         return chapter;
      }
      
      @Override
      public void onPostExecute(Chapter chapter) {
         if ((chapter != null) && (chapter.validate())) {
            new CheckJFTask().execute(chapter.dam_id, chapter.book_id, String.valueOf(chapter.chapter_id));
         }
      }
   }
   
   /**
    * True when any stored video row's refs JSON has this book with this chapter number as a key.
    * The toolbar video button is shown and enabled only in that case.
    */
   private
   class CheckJFTask extends AsyncTask<String,Void,Boolean>
   {
      @Override
      protected Boolean doInBackground(String... params)
      {
         boolean has_video = false;
         if ((params != null) && (params.length > 2)) {
            String dam_id = getJFDamId(params[0]);
            String book = params[1];
            String chapter = params[2];
            try {
               Chapter db_chapter = new Chapter(dam_id, book, Integer.parseInt(chapter));
               FragmentActivity activity = getActivity();
               if (activity != null) {
                  JesusFilmFragment.updateVideos(activity, db_chapter.dam_id, db_chapter.book_id, db_chapter.chapter_id);
                  Cursor curs = DBContent.getVideoCursorByChapter(activity, db_chapter, true);
                  if (curs != null) {
                     while (curs.moveToNext()) {
                        String refs = curs.getString(curs.getColumnIndex("refs"));
                        JSONParser parser = new JSONParser();
                        try {
                           Object obj = parser.parse(refs);
                           if ((obj instanceof JSONObject) && ((JSONObject)obj).containsKey(book)) {
                              JSONObject book_object = (JSONObject)((JSONObject)obj).get(book);
                              if ((book_object != null) && (book_object.containsKey(String.valueOf(chapter)))) {
                                 has_video = true;
                                 break;
                              }
                           }
                        } catch (Exception e) { e.printStackTrace(); }
                     }
                     curs.close();
                  }
               }
            }
            catch (NumberFormatException e) {
               e.printStackTrace();
            }
         }
         return has_video;
      }
      
      @Override
      protected void onPreExecute()
      {
         Activity activity = getActivity();
         if (activity != null) {
            View indicator = activity.findViewById(R.id.readerToolbar_play_jesus_loading);  // show progress indicator
            if (indicator != null) {
               indicator.setVisibility(View.VISIBLE);
            }
         }
      }
      
      @Override
      protected void onPostExecute(Boolean found)
      {
         Activity activity = getActivity();
         if (activity != null) {
            ImageButton button = (ImageButton)activity.findViewById(R.id.readerToolbar_play_jesus);
            if (button != null) {
               button.setVisibility(found ? View.VISIBLE : View.INVISIBLE);
               button.setEnabled(found);
            }
            View indicator = activity.findViewById(R.id.readerToolbar_play_jesus_loading);  // hide progress indicator
            if (indicator != null) {
               indicator.setVisibility(View.GONE);
            }
         }
      }
   }
   
   
   @Override
   public
   boolean onDown(MotionEvent event)
   {
      return false;
   }


   @Override
   public
   boolean onFling(MotionEvent downMotion, MotionEvent moveEvent, float velocityX, float velocityY)
   {
      boolean result = false;
      // The angle of the velocity vector decides the direction. Within 45 degrees of the
      // horizontal axis counts as horizontal. For example, vx -1500 and vy 300 give about 169
      // degrees, a horizontal fling to the next chapter.
      double degrees = Math.toDegrees(Math.atan2(velocityY, velocityX));
      boolean horizontal = ((degrees < 45) && (degrees > -45)) || 
                           (degrees > 135) ||
                           (degrees < -135);
      
      boolean loading = isLoadingPage;
      
      // Flings are ignored while a page loads. At least 1000 px/s horizontally changes chapter,
      // leftward meaning next. A downward fling of 1000 opens settings if the touch began at the
      // top of the page, and an upward one closes open settings.
      if (!loading) {
         if ((Math.abs(velocityX) >= 1000.0f) && (horizontal)) {
            boolean next = velocityX < 0.0f;
            changeChapter(next);
         } 
         else if (velocityY >= 1000.0f) {
            if ((allowTextSettingsPane) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
               showTextSettings();
               result = true;
            }
         } 
         else if (velocityY <= -1000.0f) {
            if ((textSettingsOpen()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
               hideTextSettings();
               result = true;
            }
         }
      }
      return result;
   }


   @Override
   public
   boolean onScroll(MotionEvent downMotion, MotionEvent moveEvent, float distanceX, float distanceY)
   {
      // Any scroll on the page or media tab closes an open video preview.
      if (isJesusFilmPreviewShowing()) {
         new ShowJFPreviewTask().execute(false);
      }
   
      return false;
   }

   
   @Override
   public
   void onLongPress(MotionEvent e) { }


   @Override
   public
   void onShowPress(MotionEvent e) { }


   @Override
   public
   boolean onSingleTapUp(MotionEvent e) 
   {
      return false;
   }

   
   @Override 
   public
   void onStartTrackingTouch(SeekBar seekBar) { }

   
   @Override 
   public
   void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) 
   {
      // Only updates made in code refresh the time labels. A drag takes effect when the touch is
      // released.
      if (!fromUser) {
         final int currentMax = seekBar.getMax();
         updateProgressBarValues(progress, currentMax);
      }
   }
   
   
   @Override 
   public
   void onStopTrackingTouch(SeekBar s) 
   {
      // Seeks to the released position and updates the labels at once rather than waiting for the
      // next progress update.
      final int currentMax = s.getMax();
      final int currentProgress = s.getProgress();
      seekTo(currentProgress);
      updateProgressBarValues(currentProgress, currentMax);
   }

   
   /*
    * MediaPlayerControl Methods
    */
   @Override 
   public
   boolean canPause() { 
      return true; 
   }


   @Override 
   public
   boolean canSeekBackward() 
   { 
      return false;
   }


   @Override 
   public
   boolean canSeekForward() 
   {
      return false; 
   }


   @Override 
   public
   int getAudioSessionId() 
   { 
      return 0; 
   }


   @Override 
   public
   int getBufferPercentage() 
   {
      // 0 when the service is unbound or the call fails.
      try {
         return (mAudioService != null) ? mAudioService.getBufferPercentage() : 0;
      } catch (RemoteException e) {
         e.printStackTrace();
      }
      return 0;
   }

   
   public
   void setSleepTimer(int minutes) 
   {
      if (mAudioService != null) {
         try {
            mAudioService.setSleepTimer(minutes);
         }
         catch (RemoteException e) { e.printStackTrace(); }
      }
   }


   public
   void setFontSize(int font_size)
   {
      if (pageVerses != null) {
         pageVerses.setFontSize(getActivity(), font_size);
      }
   }


   public
   void loadSavedFont()
   {
      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      int position = -1;
      try {
         position = defaultPrefs.getInt("font", -1);
      }
      catch (Exception e) {}

      // A saved position of 0 or more is applied. Otherwise a volume custom font is applied, and
      // with neither nothing changes.
      if (position >= 0) {
         setFont(position);
      } else if (customFont != null) {
         setFont("customfont");
      }
   }


   /**
    * Translates the position into a font name, applies it and saves the position for
    * loadSavedFont.
    */
   public
   void setFont(int position)
   {
      setFont(TextSettingsConstants.getFontNameFromPosition(getActivity(), position));
      SharedPreferences.Editor defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
      defaultPrefs.putInt("font", position);
      defaultPrefs.commit();
   }


   public
   void setFont(String fontFamily)
   {
      // A volume custom font takes precedence over any chosen family. The name is lowercased with
      // the default locale before being passed to the page's setFontFamily script.
      fontFamily = (customFont != null) ? "customfont" : fontFamily;

      if (pageVerses != null && fontFamily != null) {
         fontFamily = fontFamily.toLowerCase(Locale.getDefault());
         pageVerses.loadUrl("javascript:setFontFamily(\"" + fontFamily + "\");");
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            pageVerses.reload();
         }
      }
   }
   
   
   @Override 
   public
   int getCurrentPosition() 
   {
      // 0 when the service is unbound or the call fails.
      int position = 0;
      try {
         position = (mAudioService != null) ? mAudioService.getCurrentPosition() : 0;
      } catch (RemoteException e) {
         e.printStackTrace();
      }
      return position;
   }

   
   @Override 
   public
   int getDuration() 
   {
      // 0 when the service is unbound or the call fails, which leaves the seek bar's maximum at 0.
      int duration = 0;
      try {
         duration = (mAudioService != null) ? mAudioService.getDuration() : 0;
      } catch (RemoteException e) {
         e.printStackTrace();
      }
      return duration;
   }

   
   @Override 
   public
   boolean isPlaying() 
   {
      // False when unbound or when the call fails, so readPlayState reports STOP then.
      try {
         return (mAudioService != null) ? mAudioService.isPlaying() : false;
      } catch (RemoteException e) {
         e.printStackTrace();
      }
      return false;
   }

   
   @Override 
   public
   void pause() 
   {
      new PlayStateTask().execute(PlayState.PAUSE);
   }

   
   @Override 
   public
   void seekTo(int pos) 
   {
      try {
         if (mAudioService != null) {
            mAudioService.seekTo(pos);
         }
      } catch (RemoteException e) {
         e.printStackTrace();
      }
   }

   
   @Override 
   public
   void start() 
   {
      // Closes the video preview before playback starts.
      if (isJesusFilmPreviewShowing()) {
         new ShowJFPreviewTask().execute(false);
      }
      
      new PlayStateTask().execute(PlayState.PLAY);
   }

   
   /**
    * Binds AudioService, creating it if needed.
    */
   private 
   void bindAudioService() 
   {
      // Passes the current chapter in the intent when one is known, reuses one connection object
      // and creates the service if needed. onServiceConnected finishes the setup.
      Activity activity = getActivity();
      if (activity != null) {
         Intent intent = new Intent(activity, AudioService.class);
         if (currentChapter != null) {
            intent.putExtra("chapter", currentChapter.toJSONString());
         }
         if (mAudioConnection == null) {
            mAudioConnection = new AudioServiceConnection();
         }
         activity.bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
      }
   }
   

   private
   void unbindAudioService()
   {
      // The callback is unregistered before unbinding so the service stops calling into this
      // fragment. Errors from unbinding a connection that is not bound are swallowed, and the
      // field is cleared because a normal unbind does not call onServiceDisconnected.
      Activity activity = getActivity();
      if (activity != null) {
         if (mAudioService != null) {
            try {
               mAudioService.unregisterCallback();
            }
            catch (RemoteException e) { e.printStackTrace(); }
         }
         try {
            if (mAudioConnection != null) {
               activity.unbindService(mAudioConnection);
               mAudioConnection = null;
            }
         }
         catch (Exception e) {
            
         }
         mAudioService = null;
      }
   }
   
   
   private
   void bindDownloadService()
   {
      // Creates the service if needed. DownloadServiceConnection registers the progress callback
      // once bound.
      Activity activity = getActivity();
      if (activity != null) {
         Intent intent = new Intent(activity, DownloadService.class);
         if (mDownloadConnection == null) {
            mDownloadConnection = new DownloadServiceConnection();
         }
         activity.bindService(intent, mDownloadConnection, Context.BIND_AUTO_CREATE);
      }
   }
   
   
   private
   void unbindDownloadService()
   {
      // Mirrors unbindAudioService: the callback is removed, the service unbound with errors
      // swallowed, and the field cleared.
      Activity activity = getActivity();
      if (activity != null) {
         if (mDownloadService != null) {
            try {
               mDownloadService.unregisterCallback(mActivityCallback);
            }
            catch (RemoteException e) { e.printStackTrace(); }
         }
         try {
            if (mDownloadConnection != null) {
               activity.unbindService(mDownloadConnection);
               mDownloadConnection = null;
            }
         }
         catch (Exception e) {
            
         }
         mDownloadService = null;
      }
   }


   
   @Override
   public
   void onActivityResult(int request_code, int result_code, Intent data)
   {
      super.onActivityResult(request_code, result_code, data);
      
      // Browse result: the dam id is adjusted for the chosen book, and the chapter is looked up in
      // it or in its 8-character prefix. A changed chapter stops audio and clears the saved audio
      // position. The new chapter becomes the default and is loaded, and the next bind skips its
      // own reload. A result without book and chapter loads the returned dam id. A cancel also
      // skips that reload.
      if (request_code == 302) {   // browse
         if (result_code == Activity.RESULT_OK) {
            if (data != null) {
               String book_id = data.getStringExtra("book_id");
               String chapter_id = data.getStringExtra("chapter");
               if ((book_id != null) && (chapter_id != null)) {
                  String dam_id = getDamId();
                  Chapter new_chapter = null;

                  FragmentActivity activity = getActivity();
                  if ((activity != null) && (dam_id != null)) {
                     dam_id = DBContent.getCorrectDamId(activity, dam_id, book_id);

                     Book book = DBContent.getBook(activity, dam_id, book_id);
                     if (book != null) {
                        new_chapter = DBContent.getChapter(activity, book.dam_id, book_id, Integer.parseInt(chapter_id));
                     }
                     if (new_chapter == null) {
                        book = DBContent.getBook(activity, dam_id.substring(0, 8), book_id);
                        if (book != null) {
                           new_chapter = DBContent.getChapter(activity, book.dam_id, book_id, Integer.parseInt(chapter_id));
                        }
                     }
                  }
                  if ((new_chapter != null) && (dam_id != null)) {
                     Chapter old_chapter = getCurrentChapter();
                     
                     if ((old_chapter == null) || (!old_chapter.equals(new_chapter))) {
                        if (mAudioService != null) {
                           try {
                              mAudioService.stop();
                           }
                           catch (RemoteException e) { e.printStackTrace(); }
                        }
                        AudioService.clearSavedAudioPosition(activity);
                     }
                     if (new_chapter != null) {
                        if (mAudioService != null) {
                           try {
                              mAudioService.stop();
                           }
                           catch (RemoteException e) { e.printStackTrace(); }
                        }

                        GlobalResources.setDefaultChapter(activity, new_chapter);
                        loadDamId(dam_id, new_chapter.book_id, String.valueOf(new_chapter.chapter_id));
                        reloadOnBind = false;
                     }
                  }
               } else {
                  if (mAudioService != null) {
                     try {
                        mAudioService.stop();
                     }
                     catch (RemoteException e) { e.printStackTrace(); }
                  }
                  loadDamId(data.getStringExtra("dam_id"), null, null);
                  reloadOnBind = false;
               }
            }
         } else {
            reloadOnBind = false;
         }
      } else if (request_code == 703) {   // library
         // Library result: the sleep timer is saved, audio stopped and its saved position cleared
         // before the new volume loads from its first or saved chapter.
         if ((result_code == Activity.RESULT_OK) && (data != null)) {  // handle the new dam id
            String dam_id = data.getStringExtra("dam_id");
            if (dam_id != null) {
               saveSleepTimerRemaining();
               if (mAudioService != null) {
                  try {
                     mAudioService.stop();
                  }
                  catch (RemoteException e) { e.printStackTrace(); }
               }
               AudioService.clearSavedAudioPosition(getActivity());
               loadDamId(dam_id, null, null);
            }
         }
      } else if (request_code == 502) {
         if (result_code == Activity.RESULT_OK) {
            init();
         }
      } else if (request_code == 601) {   // note edited
         updateAnnotationsAfterInit();
         reloadOnBind = false;
      } else if (request_code == 802) {
         updateAnnotationsAfterInit();
      } else if (request_code == 1101) {
         updateAnnotationsAfterInit();
      } else if (request_code == 1502) {   // notebook
         if (data != null) {
            boolean notebook_verse_popup = data.getBooleanExtra("verse_popup", false);
            if (notebook_verse_popup) {
               int verse_id = data.getIntExtra("verse", -1);
               if ((verse_id > 0) && (pageVerses != null)) {
                  pageVerses.runJSCommand("javascript:verseclick(" + verse_id + ")");
               }
            }
         }
      }
   }


   @Override
   public
   void onNightModeSelected(int dayNightMode)
   {
      // Day and night apply at once. Automatic mode (2) is handled by the light listener that
      // setDayNightMode starts.
      setDayNightMode(dayNightMode);
      if (dayNightMode == 0) {
         setNightMode(false);
      } else if (dayNightMode == 1) {
         setNightMode(true);
      }
   }


   @Override
   public
   void onFontSizeChanged(int fontSize)
   {
      setFontSize(fontSize);
   }


   @Override
   public
   void onFontSelection(int position)
   {
      setFont(position);
   }


   @Override
   public
   void onSleepTimerChanged(int minutes) 
   {
      setSleepTimer(minutes);
   }
   
   
   @Override
   public
   void onSleepTimerSet(int minutes)
   {
      setSleepTimer(minutes);
   }


   @Override
   public
   void downloadFragmentOnCloseClicked()
   {
      showDownloadsFragment(false);
   }


   @Override
   public
   void startDownload(String... downloadDamId) 
   {
      FragmentActivity activity = getActivity();
      if ((downloadDamId != null) && (activity != null)) {
         // Hands the dam ids to DownloadService. Progress then arrives through the registered
         // callback.
         DownloadService.startDownload(activity, downloadDamId);
      }
   }
   
   
   @Override
   public 
   void fragmentInProgress(boolean isInProgress) 
   {
      this.isInProgress(isInProgress);
   }
   
   
   @Override
   public
   void onNightModeChanged(boolean isNightMode)
   {
      setNightMode(isNightMode);
   }


   /**
    * The current chapter sits in the middle of the three-slot window. Loading, shifting and
    * getCurrentChapter all assume this index is 1.
    */
   public int getCurrentTextChapterPosition() {
      return 1;
   }
}
