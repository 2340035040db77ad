/*
 * Base class for the app's fragments that forwards title, options menu, event and page-view
 * tracking, drawer, screen-size and progress requests to the host activity. Each forward checks or
 * casts the activity type. Failures, such as a missing activity or one of another type, are
 * swallowed and give no effect or a default value. reinflateView swaps the fragment's layout in
 * place and hands the new views to setupView.
 */
package com.mitemex.android.bibleis.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitemex.android.bibleis.activity.BaseActivity;
import com.mitemex.android.bibleis.activity.NavigationActivity;

public abstract class BaseFragment extends Fragment {


    /**
     * Requires that the fragment's view already exists and is a ViewGroup. inflate with a root
     * attaches the layout to it and returns the root, so setupView receives the fragment's root
     * view, not the inflated layout's top view.
     */
    protected void reinflateView(int id) {
        ViewGroup view = (ViewGroup) this.getView();
        view.removeAllViewsInLayout();
        View reinflatedView = LayoutInflater.from(this.getActivity()).inflate(id, view);
        setupView(reinflatedView);
    }

    protected void setupView(View view) {
        // Subclasses override
    }

    protected void trackEvent(String category, String action, int value){
        FragmentActivity activity = this.getActivity();
        // Events are dropped silently when the host is not a BaseActivity.
        if(activity instanceof BaseActivity)
        {
            ((BaseActivity) activity).trackEvent(category, action, value);
        }
    }

    protected void trackPageView(String path, String... variables){
        FragmentActivity activity = this.getActivity();
        if(activity instanceof BaseActivity)
        {
            ((BaseActivity) activity).trackPageView(path, variables);
        }
    }

    protected boolean isDrawerOpen()
    {
        FragmentActivity activity = this.getActivity();
        if (activity instanceof NavigationActivity) {
            return ((NavigationActivity) activity).isDrawerOpen();
        }
        // With no navigation drawer, the drawer counts as closed.
        return false;
    }

    protected void supportInvalidateOptionsMenu()
    {
	    try
	    {
		    this.getActivity().invalidateOptionsMenu();
	    }
	    catch (Exception ex)
	    {
	    	// This will fail if the UI is not created.
	    }
    }

    protected void setTitle(CharSequence title)
    {
        try
        {
            this.getActivity().setTitle(title);
        }
        catch (Exception ex)
        {
            // This will fail if the UI is not created.
        }
    }

    protected void setTitle(int resId)
    {
        try
        {
            this.getActivity().setTitle(resId);
        }
        catch (Exception ex)
        {
            // This will fail if the UI is not created.
        }
    }

    protected int getScreenWidth(){
        int screenWidth = 0;
        try
        {
            // Returns 0 when there is no activity or it is not a BaseActivity, because the cast or
            // call throws and the exception is ignored.
            screenWidth = ((BaseActivity) getActivity()).getScreenWidth();
        } catch (Exception e){

        }
        return screenWidth;
    }

    protected int getScreenHeight(){
        int screenHeight = 0;
        try
        {
            screenHeight = ((BaseActivity) getActivity()).getScreenHeight();
        } catch (Exception e){

        }
        return screenHeight;
    }


	public void isInProgress(boolean inProgress){
        try{
           ((BaseActivity)getActivity()).isInProgress(inProgress);
        } catch (Exception e){

        }
    }

    /**
     * The base version always returns false; subclasses may override it.
     */
    public boolean handleBackPress() {
        return false;
    }


}
