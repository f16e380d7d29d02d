/*
 * Holds the fragment back stack of each tab, keyed by tab id, together with the selected tab, so
 * navigation state can be saved and restored as one object.
 */
package com.dalrovel.russiac2c.utils;

import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Stack;

public class AppState {
	
	private HashMap<Integer,Stack<Fragment>> stacks = null; 
	private Integer currentTab = 0;
	
	public AppState(HashMap<Integer, Stack<Fragment>> stacks, Integer currentTab) {
		super();
		this.stacks = stacks;
		this.currentTab = currentTab;
	}
	public HashMap<Integer, Stack<Fragment>> getStacks() {
		return stacks;
	}
	public void setStacks(HashMap<Integer, Stack<Fragment>> stacks) {
		this.stacks = stacks;
	}
	public Integer getCurrentTab() {
		return currentTab;
	}
	public void setCurrentTab(Integer mCurrentTab) {
		this.currentTab = mCurrentTab;
	}

}
