// Stand-in for the CWAC EndlessAdapter library (com.commonsware.cwac.endless): a small working
// replacement with only the members the app's paging adapters use.
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and adds one pending row at the end while more data may come. Showing that
 * row runs cacheInBackground() off the main thread, then appendCachedData() on the main thread.
 * The pending row stays only while cacheInBackground() returns true; an exception ends paging.
 */
public abstract class EndlessAdapter extends BaseAdapter {

    private final ListAdapter wrapped;
    private boolean keepOnAppending = true;
    private boolean loading = false;

    public EndlessAdapter(ListAdapter wrapped) {
        this.wrapped = wrapped;
    }

    /** Runs on a background thread; returns true while more data may follow. */
    protected abstract boolean cacheInBackground() throws Exception;

    /** Runs on the main thread after cacheInBackground() returned. */
    protected abstract void appendCachedData();

    /** The row shown at the end while the next page loads. */
    protected abstract View getPendingView(ViewGroup parent);

    public ListAdapter getWrappedAdapter() {
        return wrapped;
    }

    private boolean isPendingRow(int position) {
        return keepOnAppending && position == wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (keepOnAppending ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPendingRow(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPendingRow(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isPendingRow(position) ? wrapped.getViewTypeCount() : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPendingRow(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isPendingRow(position)) {
            if (!loading) {
                loading = true;
                new AppendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return getPendingView(parent);
        }
        return wrapped.getView(position, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
        if (wrapped instanceof BaseAdapter) {
            ((BaseAdapter) wrapped).notifyDataSetChanged();
        } else {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        wrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        wrapped.unregisterDataSetObserver(observer);
    }

    private class AppendTask extends AsyncTask<Void, Void, Exception> {
        private boolean more;

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                more = cacheInBackground();
                return null;
            } catch (Exception e) {
                return e;
            }
        }

        /**
         * Any exception stops paging here, with no hook. The library instead passes it to
         * onException(pendingView, e), which subclasses may override to keep appending.
         */
        @Override
        protected void onPostExecute(Exception error) {
            loading = false;
            if (error != null) {
                Log.w("EndlessAdapter", "paging stopped", error);
                keepOnAppending = false;
            } else {
                keepOnAppending = more;
                appendCachedData();
            }
            notifyDataSetChanged();
        }
    }
}
