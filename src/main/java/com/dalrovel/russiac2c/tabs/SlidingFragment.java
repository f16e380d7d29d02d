/*
 * A fragment that only inflates the sliding layout, keeps it in root and returns it as its view.
 */
package com.dalrovel.russiac2c.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrovel.russiac2c.R;

public class SlidingFragment extends BaseFragment {

	protected View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.sliding, null);

		return root;
	}
}
