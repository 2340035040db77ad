/*
 * Android settings panel for the reader's theme (day, night, auto), font (sans-serif or serif),
 * font size and sleep timer. Choices are saved in the default SharedPreferences under "font",
 * "fontSize" and "sleep_timer_time", and forwarded to an InterfaceListener that onAttach resolves
 * from the parent fragment or the host activity. The sleep timer uses two seek bars that swap
 * visibility: a coarse picker in ten-minute steps while no timer runs, and an active bar whose
 * progress is the remaining seconds. The host pushes the countdown through updateTime, which is
 * ignored while the user drags the active bar. Most callbacks use the listener without a null
 * check, so they depend on onAttach having run first.
 */
package com.mitemex.android.bibleis.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitemex.android.bibleis.R;
import com.mitemex.android.bibleis.utils.TextSettingsConstants;
import com.mitemex.android.bibleis.widgets.CustomSeekBar;
import com.mitemex.android.bibleis.widgets.DottedSeekBar;

public class FontFragment extends BaseFragment implements OnClickListener
{
    /**
     * Extra touch padding in pixels on each side of the three seek bars' hit rectangles, converted
     * from 30dp in onCreateView.
     */
    private int m_touch_delegate_size;
    /**
     * Coarse sleep timer picker inside sleepTimerLayout; its progress counts ten-minute steps, not
     * seconds.
     */
    private DottedSeekBar seekSleepTimer;
    private DottedSeekBar seekFontSize;
    /**
     * Container of the coarse picker; it is made visible when seekSleepTimerActive is hidden and
     * hidden when it is shown, so only one of the two appears.
     */
    private RelativeLayout sleepTimerLayout;
    private RadioButton button_sans_serif;
    private RadioButton button_serif;
    private RadioButton button_day;
    private RadioButton button_night;
    private RadioButton button_auto;
    /**
     * One toast is kept and reused, so successive time labels replace its text instead of stacking
     * new toasts.
     */
    private Toast m_sleep_timer_toast;
    /**
     * Null shows the built-in font radio group; a non-null name shows the custom font row with
     * that name instead.
     */
    private String m_custom_font_name = null;
    /**
     * Set when the user drags the active bar; the next non-user change that lands on a whole ten
     * minutes shows the toast once and clears it.
     */
    boolean m_show_toast = false;
    /**
     * Selects the "...Settings" variants of the analytics event names.
     */
    private boolean m_from_text_settings = false;
    /**
     * False while the user drags the active timer bar, so updateTime does not move the thumb under
     * the finger.
     */
    private boolean doUpdate = true;
    InterfaceListener interfaceListener;
    /**
     * Active timer bar; its progress is the remaining time in seconds.
     */
    private CustomSeekBar seekSleepTimerActive;
    public static FontFragment newInstance()
    {
        FontFragment f = new FontFragment();
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fragment_font, container, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Editor editor = prefs.edit();
        // Clears the stored timer each time the view is built, so a fresh panel starts with no
        // timer saved.
        editor.putInt("sleep_timer_time", 0);
        editor.commit();
        
        // Converts 30dp to pixels; for example a display density of 2.0 gives 60 pixels.
        m_touch_delegate_size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
        sleepTimerLayout = (RelativeLayout) v.findViewById(R.id.sleep_timer_layout);
        
        RadioGroup dayGroup = (RadioGroup) v.findViewById(R.id.color_group);
        dayGroup.setVisibility(View.VISIBLE);
        RadioGroup serifGroup = (RadioGroup) v.findViewById(R.id.font_group);
        serifGroup.setVisibility(View.VISIBLE);

        button_day = (RadioButton) v.findViewById(R.id.day_button);
        button_day.setOnClickListener(this);
        button_night = (RadioButton) v.findViewById(R.id.night_button);
        button_night.setOnClickListener(this);
        button_auto = (RadioButton) v.findViewById(R.id.auto_button);
        button_auto.setOnClickListener(this);

        button_sans_serif = (RadioButton) v.findViewById(R.id.sans_serif_button);
        button_sans_serif.setOnClickListener(this);
        button_serif = (RadioButton) v.findViewById(R.id.serif_button);
        button_serif.setOnClickListener(this);
        
        seekSleepTimerActive = (CustomSeekBar) v.findViewById(R.id.sleep_timer_seek_bar);
        addTouchDelegate(seekSleepTimerActive, m_touch_delegate_size, m_touch_delegate_size,
        		m_touch_delegate_size, m_touch_delegate_size);
        seekSleepTimerActive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Starts at -1 so the first change can never count as an extension of the timer.
            private int m_last_progress = -1;
            // Decoded once; each change then gets a fresh mutable ARGB_8888 copy of it, so this
            // code never alters the cached bitmap.
            private Bitmap m_scrubber_pill;
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Releasing the bar re-enables host updates, reports the chosen seconds and
                // cancels any toast.
                doUpdate = true;
            	interfaceListener.onSleepTimerSet(seekBar.getProgress());
                sleepTimerToast(null);
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                doUpdate = false;
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Zero or one second counts as finished: the stored time is cleared, the coarse
                // picker is reset and shown, and the active bar is hidden. The "0:00" toast
                // appears only when the user drags to exactly 0 while the active bar is visible.
                if ( progress <= 1 ) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    Editor editor = prefs.edit();
                    editor.putInt("sleep_timer_time", 0);
                    editor.commit();
                    seekSleepTimer.setProgress(0);
                    if ( fromUser && progress == 0 && seekSleepTimerActive.getVisibility() == View.VISIBLE ) {
                        sleepTimerToast("0:00");
                    }
                    sleepTimerLayout.setVisibility(View.VISIBLE);
                    seekSleepTimerActive.setVisibility(View.INVISIBLE);
                } else {
                    //set thumb
                    String timeDisplay = null;
                    Resources resources = getResources();
                    if ( m_scrubber_pill == null ) {
                        m_scrubber_pill = BitmapFactory.decodeResource(resources, R.drawable.scrubber_pill);
                    }
                    Bitmap bmp = m_scrubber_pill.copy(Bitmap.Config.ARGB_8888, true);
    
                    // Worked example: progress 754 gives 12 minutes and "34", so "12:34"; progress
                    // 605 gives "5", padded to "10:05".
                    int minutes = progress / 60;
                    String seconds = String.valueOf(progress % 60);
                    timeDisplay = minutes + ":" + (seconds.length() == 1 ? "0" + seconds : seconds);
                    if ( seekBar instanceof CustomSeekBar ) {
                        CustomSeekBar customSeekBar = (CustomSeekBar) seekBar;
                        customSeekBar.setThumb(resources, bmp, timeDisplay);
                    }
                    if ( fromUser ) {
                        // Snaps the dragged value to the nearest 600 seconds (ten minutes): 1,850
                        // gives round(3.08) = 3, so 1,800.
                        seekBar.setProgress(Math.round(progress / 600f) * 600);
                        m_show_toast = true;
                        // Counts as an extension only when the dragged value exceeds the previous
                        // value seen by this listener.
                        if ( m_last_progress >= 0 && progress > m_last_progress ) {
                            trackEvent("SleepTimerExtendedInApp", "",
                                    progress);
                        }
                    } else if ( m_show_toast && progress % 600 == 0 ) {
                        // Reached only for non-user changes, such as the countdown from
                        // updateTime, after a drag; the toast is shown once on a ten-minute
                        // boundary.
                        if ( seekSleepTimerActive.getVisibility() == View.VISIBLE ) {
                            sleepTimerToast(timeDisplay);
                        }
                        m_show_toast = false;
                    }
                }
                // Records every value, including ones handled by the zero branch.
                m_last_progress = progress;
            }
        });
        
        seekFontSize = (DottedSeekBar) v.findViewById(R.id.font_seek_bar);
        addTouchDelegate(seekFontSize, m_touch_delegate_size, m_touch_delegate_size,
                m_touch_delegate_size, m_touch_delegate_size);
        // Before Honeycomb the font size bar shows four dot positions; later versions show five.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            seekFontSize.setDots( new int[] { 0, 1, 2, 3});
        }
        else
        {
            seekFontSize.setDots( new int[] { 0, 1, 2, 3, 4});
        }
        // Each dot spans 10 progress units, so the stored position 2 maps to progress 20.
        seekFontSize.setGranularity(10);
        // Runs before the listener below is attached, so the initial position does not report
        // onFontSizeChanged.
        setupFontSize();
        seekFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if ( seekBar instanceof DottedSeekBar )
                {
                    DottedSeekBar customSeekBar = (DottedSeekBar) seekBar;
                    int granularity = customSeekBar.getGranularity();
                    int progress = seekBar.getProgress();
                    if (granularity > 1 )
                    {
                        // Example: progress 27 gives round(2.7) = 3, so the bar snaps to 30 and
                        // position 3 is saved as "fontSize".
                        progress = Math.round((float)progress/granularity);
                    }
                    seekBar.setProgress(progress * granularity);
                    
                    FragmentActivity activity = getActivity();
                    if ( activity != null ) {
                        String font_name = TextSettingsConstants.getCurrentFontName(activity);
                        // Analytics receives the real size for the dot position, not the position
                        // itself.
                        int size = TextSettingsConstants.getFontSizeFromPosition(activity, progress);
        	            String event_name = m_from_text_settings ? "ChangeReaderFontSizeSettings" : 
        	                                                       "ChangeReaderFontSize";
        	            trackEvent(event_name,font_name,size);
        	            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        	            Editor editor = pref.edit(); 
        	            editor.putInt("fontSize", progress);
        	            editor.commit();
                    }
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if ( seekBar instanceof DottedSeekBar )
                {
                    // Converts the live progress to a dot position, so the listener receives
                    // positions rather than raw progress; a mid-drag value of 24 reports 2.
                    progress = seekBar.getProgress();
                    DottedSeekBar customSeekBar = (DottedSeekBar) seekBar;
                    int granularity = customSeekBar.getGranularity();

                    if (granularity > 1 )
                    {
                        progress = Math.round((float)progress/granularity);
                    }
                    interfaceListener.onFontSizeChanged(progress);
                }
            }
        });

        
        seekSleepTimer = (DottedSeekBar) v.findViewById(R.id.seek_sleep_timer);
        // Starts with the clear thumb image, which shows no time label.
        seekSleepTimer.setThumb(getResources(), R.drawable.scrubber_thumb_clear);
        addTouchDelegate(seekSleepTimer, m_touch_delegate_size, m_touch_delegate_size,
        		m_touch_delegate_size, m_touch_delegate_size);
        // Seven dots labelled 0 to 60 minutes, matching progress values 0 to 6.
        seekSleepTimer.setDots( new int[] { 0, 1, 2, 3, 4, 5, 6 });
        seekSleepTimer.setArrayNumber( new int[] { 0, 10, 20, 30, 40, 50, 60 });
        seekSleepTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                sleepTimerToast(null);
                int progress = seekBar.getProgress();
                // Releasing at zero changes nothing, so no timer is started.
                if (progress > 0 )
                {
                	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                	Editor editor = prefs.edit();
                	// Example: progress 3 gives 3 × 10 × 60 = 1,800 seconds. This value is stored,
                	// sent to the listener and loaded into the active bar, which then replaces the
                	// coarse picker.
                	int time = progress * 10 * 60;
                	editor.putInt("sleep_timer_time", time);
                	editor.commit();
                	interfaceListener.onSleepTimerChanged(time);
        			setSeekSleep(time);
                    sleepTimerLayout.setVisibility(View.INVISIBLE);
                    seekSleepTimerActive.setVisibility(View.VISIBLE);
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                
            }
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                Bitmap bitmap = null;
                String text = null;
                Resources resources = getResources();
                // At zero the clear thumb returns with no text; non-user changes above zero pass a
                // null bitmap and null text to setThumb.
                if ( progress == 0 ) {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.scrubber_thumb_clear);
                    if ( sleepTimerLayout.getVisibility() == View.VISIBLE ) {
                        sleepTimerToast("0:00");
                    }
                } else if ( fromUser ) {
                    bitmap = BitmapFactory.decodeResource(resources, R.drawable.scrubber_pill);
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    
                    // Example: progress 4 gives the label "40:00".
                    text = String.valueOf( progress * 10 ) + ":00";
                    if ( sleepTimerLayout.getVisibility() == View.VISIBLE ) {
                        sleepTimerToast(text);
                    }
                }
                if ( seekBar instanceof CustomSeekBar )
                {
                    CustomSeekBar customSeekBar = (CustomSeekBar) seekBar;
                    customSeekBar.setThumb(resources, bitmap, text);
                }
                // Tracked on every change, including programmatic ones.
                trackEvent("SleepTimerChangedValue", "",
                        progress);
            }
        });
        
        return v;
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
    	// By now getView() returns the inflated view, so a custom font name set before the view
    	// existed is applied here.
    	updateFontDisplay();
        super.onActivityCreated(savedInstanceState);
    }

    public void fromTextSettings(boolean fromTextSettings) {
        m_from_text_settings = fromTextSettings;
    }

	/**
	 * Syncs the controls from the preferences; the null checks let it run before onCreateView. A
	 * failing getInt leaves -1, which skips that control. setChecked does not fire the buttons'
	 * click listener, so loading resends no font or theme events. Setting the font size progress
	 * does reach the seek bar listener, however.
	 */
	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int night = -1;
		
		try {
			night = prefs.getInt("dayNightMode", -1);
		} catch (Exception e) {
		}
		
		if (night >= 0 && button_day != null && button_night != null && button_auto != null) {
			switch (night) {
			case 0:
				button_day.setChecked(true);
				break;
			case 1:
				button_night.setChecked(true);
				break;
			case 2:
				button_auto.setChecked(true);
				break;
			default:
				break;
			}
		}

		int font = -1;
		try {
			font = prefs.getInt("font", -1);
		} catch (Exception e) {
		}
		
		if (font >= 0 && button_sans_serif != null && button_serif != null) {
			switch (font) {
			case 0:
				button_sans_serif.setChecked(true);
				break;
			case 1:
				button_serif.setChecked(true);
				break;
			default:
				break;
			}
		}

		int fontSize = -1;
		try {
			fontSize = prefs.getInt("fontSize", -1);
		} catch (Exception e) {
		}
		
		if (fontSize >= 0 && seekFontSize != null) {
			// The preference holds a dot position, so it is scaled by the granularity: position 3
			// becomes progress 30.
			seekFontSize.setProgress(fontSize * seekFontSize.getGranularity());
		}
		if (seekSleepTimer != null) {
		    // Posted to the view's message queue so fixThumb runs after the current pass instead
		    // of immediately.
		    seekSleepTimer.post(new Runnable() {
                
                public void run() {
                    seekSleepTimer.fixThumb();
                }
            });
		}
	}
	
	/**
	 * A null text cancels the toast. Otherwise the toast is built once, centred 40dp below the top
	 * with a medium text size, and later calls only replace its text. If the default toast view
	 * does not have the expected shape, the adjustment is skipped and the toast still shows.
	 */
	public void sleepTimerToast(String text)
    {
        if ( text == null )
        {
            if ( m_sleep_timer_toast != null )
            {
                m_sleep_timer_toast.cancel();
            }
        }
        else 
        {
            if ( m_sleep_timer_toast == null )
            {
                Resources resources = getResources();
                int y = Math.round ( TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics()));
                m_sleep_timer_toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
                m_sleep_timer_toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, y);
                try 
                {
                    LinearLayout toastView = (LinearLayout) m_sleep_timer_toast.getView();
                    TextView textView = (TextView) toastView.getChildAt(0);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_size_medium));
                }
                catch (Exception e)
                {
                    
                }
            }
            else
            {
                try {
                    LinearLayout toastView = (LinearLayout) m_sleep_timer_toast.getView();
                    TextView textView = (TextView) toastView.getChildAt(0);
                    textView.setText(text);
                }
                catch (Exception e)
                {
                    
                }
            }
            m_sleep_timer_toast.show();
        }
    }

    /**
     * Font size arrives as a dot position. onSleepTimerSet carries the active bar's seconds on
     * release, and onSleepTimerChanged the seconds picked on the coarse bar. Font index 0 is
     * sans-serif and 1 is serif; mode 0 is day, 1 is night and 2 is auto.
     */
    public interface InterfaceListener
    {
        public void onFontSizeChanged(int fontSize);
        public void onSleepTimerSet(int seconds);
        public void onSleepTimerChanged(int seconds);
        public void onFontSelection(int index);
        public void onNightModeSelected(int index);
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // A listening parent fragment takes precedence over the activity.
        Fragment parent = getParentFragment();
        if ( parent instanceof InterfaceListener )
        {
            interfaceListener = (InterfaceListener) parent;
        }
        else if ( activity instanceof InterfaceListener )
        {
            interfaceListener = (InterfaceListener) activity;
        }
        else 
        {
            String text = (parent != null) ? parent.toString() : activity.toString();
            // Thrown when neither the parent fragment nor the activity implements the interface,
            // so a missing listener fails at attach time.
            throw new ClassCastException(text + " must implement InterfaceListner");
        }

    }

    /**
     * Applies at once if the view exists; otherwise onActivityCreated applies it later.
     */
    public void setCustomFontName(String custom_font_name)
    {
        m_custom_font_name = custom_font_name;
        updateFontDisplay();
    }
    
    private void updateFontDisplay()
    {
        View v = getView();
        if ( v != null ) {
            RelativeLayout customFont = (RelativeLayout) v.findViewById(R.id.fonts_custom);
            RadioGroup fontGroup = (RadioGroup) v.findViewById(R.id.font_group);
            TextView fontName = (TextView) v.findViewById(R.id.font_name);
            if ( fontGroup != null && customFont != null && fontName != null ) {
                if (m_custom_font_name != null && fontName != null)
                {
                    customFont.setVisibility(View.VISIBLE);
                    fontGroup.setVisibility(View.INVISIBLE);
                    fontName.setText(m_custom_font_name);
                }
                else
                {
                    customFont.setVisibility(View.GONE);
                    fontGroup.setVisibility(View.VISIBLE);
                }
            }
        }
    }
    
    /**
     * Needs seekFontSize to be assigned already. An absent preference gives position 2, which with
     * granularity 10 becomes progress 20.
     */
    public void setupFontSize() {
        SharedPreferences defaultPrefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        
        int fontSize = 2;

        try {
            fontSize = defaultPrefs.getInt("fontSize", 2);
        } catch (Exception e) {
        }
        int g = seekFontSize.getGranularity();

        if (g > 1) {
            fontSize = fontSize * g;
        }
        seekFontSize.setProgress(fontSize);
    }

	/**
	 * Posted so the hit rectangle is read after layout has sized the view. A parent keeps a single
	 * TouchDelegate, so a later call for a sibling in the same parent replaces the earlier one.
	 */
	private void addTouchDelegate(final View view, final int top, final int bottom, final int left, final int right)
    {
        final View parent = (View) view.getParent();
        
        parent.post( new Runnable()
        {
            public void run()
            {
                Rect rect = new Rect();
                view.getHitRect(rect);
                rect.top -= top;    // increase top hit area
                rect.bottom += bottom; // increase bottom hit area
                rect.left -= left; // increase left hit area
                rect.right += right; // increase right hit area
                parent.setTouchDelegate(new TouchDelegate(rect, view));
            }
        });
    }
	/**
	 * Receives the remaining seconds from the host and is skipped while the user drags. A positive
	 * time brings the active bar forward if it is hidden.
	 */
	public void updateTime(int time) {
	    if ( seekSleepTimerActive != null && doUpdate ) {
	        if ( time > 0  && seekSleepTimerActive.getVisibility() != View.VISIBLE ) {
	            sleepTimerLayout.setVisibility(View.INVISIBLE);
                seekSleepTimerActive.setVisibility(View.VISIBLE);	        
            }
	        seekSleepTimerActive.setProgress(time);
	    }
	}
	
	/**
	 * Unlike updateTime, this ignores doUpdate and leaves visibility unchanged.
	 */
	public void setSeekSleep(int time)
	{
	    if ( seekSleepTimerActive != null ) 
	    {
	        seekSleepTimerActive.setProgress(time);
	    }
	}
	
	/**
	 * Saves the font index before the analytics event and then notifies the listener; the event
	 * pairs the font name with the current size.
	 */
	public void fontSelected(int font) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Editor editor = prefs.edit();
        editor.putInt("font", font);
        editor.commit();
        
        FragmentActivity activity = getActivity();
        if ( activity != null ) {
            String font_name = TextSettingsConstants.getFontNameFromPosition(activity, font);
            int size = TextSettingsConstants.getCurrentFontSize(activity);

            String event_name = m_from_text_settings ? "ChangeReaderFontSettings" : 
                                                       "ChangeReaderFont";
            trackEvent(event_name, font_name, size);
        }

        interfaceListener.onFontSelection(font);
    }

    /**
     * An unknown mode skips the analytics event but is still forwarded. The "dayNightMode"
     * preference read by loadSettings is not written here.
     */
    private void nightModeSelected(int mode) {
        String mode_string = null;
        switch ( mode ) {
        case 0:
            mode_string = "Day";
            break;
        case 1:
            mode_string = "Night";
            break;
        case 2:
            mode_string = "Auto";
            break;
        }
        if ( mode_string != null )
        {
            String event_name = m_from_text_settings ? "ChangeDisplayThemeSettings" : 
                                                       "ChangeDisplayTheme";
            trackEvent(event_name,mode_string,0);
        }

        interfaceListener.onNightModeSelected(mode);
    }
	
	/**
	 * Maps each radio button to the same indices that loadSettings reads back from the
	 * preferences.
	 */
	@Override
	public void onClick(View v)
	{
	    int id = v.getId();
	    switch ( id ) {
	    case R.id.sans_serif_button:
	        fontSelected(0);
	        break;
	    case R.id.serif_button:
	        fontSelected(1);
	        break;
	    case R.id.day_button:
	        nightModeSelected(0);
	        break;
	    case R.id.night_button:
	        nightModeSelected(1);
	        break;
	    case R.id.auto_button:
	        nightModeSelected(2);
	        break;
	    }
	}
	
}
