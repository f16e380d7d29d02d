/*
 * Common base for the tab fragments. Every helper works through getActivity, so each one must be
 * called while the fragment is attached. navigateTo and showBack also assume the host is
 * MainActivity with an action bar. onDetach clears a private field of the support Fragment by
 * reflection.
 */
package com.dalrovel.russiac2c.tabs;

import android.content.pm.ActivityInfo;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.dalrovel.russiac2c.App;

import java.lang.reflect.Field;

/**
 * Base of the tab screens: navigation inside the current tab of MainActivity, and small helpers
 * for the title, the action bar, the status bar, the orientation and toasts.
 */
public class BaseFragment extends Fragment {

    /**
     * Pushes the fragment on the current tab's stack and shows it.
     */
    public void navigateTo(Fragment f) {
        ((MainActivity) getActivity()).navigateTo(f);
    }

    public void setTitle(int titleId) {
        getActivity().setTitle(titleId);
    }

    /**
     * Turns on the action bar's up arrow; MainActivity handles its press as Back.
     */
    public void showBack() {
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void showBar(boolean show) {
        if (show) {
            getActivity().getActionBar().show();
        } else {
            getActivity().getActionBar().hide();
        }
    }

    /**
     * FLAG_FULLSCREEN hides the status bar, and clearing the flag brings it back.
     */
    public void showStatusBar(boolean show) {
        if (show) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Holds the activity in portrait until unlockOrientation hands the choice back to the system.
     */
    public void lockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void unlockOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public void showToast(int textId) {
        App.showToast(textId);
    }

    public void showToast(String text) {
        App.showToast(text);
    }

    /**
     * support-v4 19.1 keeps a destroyed child fragment manager when a fragment is removed, so a
     * fragment with children (StatisticsFragment) shown again by its tab stack fails with "No
     * activity"; a new one is made the next time it is asked for.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field children = Fragment.class.getDeclaredField("mChildFragmentManager");
            children.setAccessible(true);
            // The field name must match the support library's private field exactly; if the field
            // is absent, getDeclaredField throws.
            children.set(this, null);
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, so a missing field crashes at detach
            // rather than passing silently.
            throw new IllegalStateException(e);
        }
    }
}
