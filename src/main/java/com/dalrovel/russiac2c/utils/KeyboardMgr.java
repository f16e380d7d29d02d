/*
 * Shows and hides the soft keyboard and reports keyboard visibility to registered listeners. init
 * must be called first: it fetches the InputMethodManager and attaches a layout listener to the
 * given view that infers the keyboard from the view being shorter than its root view. Listeners
 * are told true or false only when that state flips.
 */
package com.dalrovel.russiac2c.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public class KeyboardMgr {
	private static InputMethodManager inputMethodManager;
	private static View view;
	private static List<OnKeyboardChange> listeners = new ArrayList<OnKeyboardChange>();

	public static void showKeyboard(final View view) {
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void hideKeyboard(final View view) {
		if(view != null){
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public static void init(View v){
		inputMethodManager = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		view = v;
		// Treats a height difference of more than 100px between root view and view as a shown keyboard
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
	    {
			// Remembers the last reported state, so repeated layouts with an unchanged height
			// difference notify nobody.
			private boolean keyboardShow = false;
	        @Override 
	        public void onGlobalLayout()
	        {
	            if (view.getRootView().getHeight() - view.getHeight() > 100) { 
	            	if(!keyboardShow){
	            		keyboardShow = true;
		                onKeyboardChange(keyboardShow);	            		
	            	}
	            }
	            else {
	            	if(keyboardShow){
	            		keyboardShow = false;
	            		onKeyboardChange(keyboardShow);
	            	}
	            }
	        }
	    });
	}
	
	private static void onKeyboardChange(boolean res){
		// Null entries are skipped.
		for(int i = 0; i < listeners.size(); i++){
			OnKeyboardChange listener = listeners.get(i);
			if(listener != null){
				listener.onKeyboardChange(res);
			}
		}
	}
	
	public static interface OnKeyboardChange{
		public void onKeyboardChange(boolean res); 
	}
	
	public static void addListener(OnKeyboardChange listener){
		listeners.add(listener);
	}
	
	public static void removeListener(OnKeyboardChange listener){
		if(listener != null){
			// The listener gets a final false before removal, so it can reset to the hidden state.
			listener.onKeyboardChange(false);
		}
		listeners.remove(listener);
	}
	
}
