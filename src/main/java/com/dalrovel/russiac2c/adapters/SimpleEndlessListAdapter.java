/*
 * Base for the paging wrappers: it keeps a context for inflating one progress row that shows while
 * a page loads, and lets callers register a callback. Subclasses override cacheInBackground to
 * fetch data and appendCachedData to add rows. They call super first, which fires the callback
 * before their own rows are added.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.dalrovel.russiac2c.R;

public abstract class SimpleEndlessListAdapter<T> extends EndlessAdapter {

    protected Context context;
    protected View pbLoading;
    protected OnLoaded onLoaded;

    protected SimpleEndlessListAdapter(ListAdapter wrapped, Context context) {
        super(wrapped);
        this.context = context;
    }

    public interface OnLoaded {
        void onLoaded();
    }

    @Override
    protected boolean cacheInBackground() throws Exception {
        // The default of false means a subclass that does not override this never loads more.
        return false;
    }

    @Override
    protected void appendCachedData() {

        if (onLoaded != null) {
            onLoaded.onLoaded();
        }
    }

    @Override
    protected View getPendingView(ViewGroup parent) {

        // The progress view is inflated once and reused for every pending row.
        if (pbLoading == null) {

            pbLoading = View.inflate(context, R.layout.item_progress, null);
        }

        return pbLoading;
    }

    public OnLoaded getOnLoaded() {
        return onLoaded;
    }

    public void setOnLoaded(OnLoaded onLoaded) {
        this.onLoaded = onLoaded;
    }
}
