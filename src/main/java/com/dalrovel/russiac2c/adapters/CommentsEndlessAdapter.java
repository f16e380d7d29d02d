/*
 * Endless list wrapper that pages the comments of one post into a CommentNewsAdapter.
 * cacheInBackground runs off the main thread and fetches the next chunk, using the wrapped
 * adapter's row count as the offset. appendCachedData then runs on the main thread to add that
 * chunk and refresh the list.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.Comment;

import java.util.List;

public class CommentsEndlessAdapter extends
        SimpleEndlessListAdapter<Comment> {

    private List<Comment> chunk;
    private int chunkSize;
    int post_id;

    public CommentsEndlessAdapter(Context context, ListAdapter wrapped, int post_id,
            int size) {
        super(wrapped, context);
        chunkSize = size;
        this.post_id = post_id;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    protected boolean cacheInBackground() throws Exception {

        int count = getWrappedAdapter().getCount();

        // A count that is not a multiple of chunkSize means the last page came back short, so
        // there is nothing more to load. For example, with chunkSize 20 a count of 35 stops here,
        // while 40 requests rows from offset 40.
        if (count % chunkSize != 0) {

            chunk = null;
        } else {

            List<Comment> response = ServiceProvider
                    .getInstance().getComments(post_id, count, chunkSize);
            chunk = response;
            // A null or empty reply also returns false, which ends further loading.
            return response != null && response.size() != 0;
        }

        return false;
    }

    @Override
    protected void appendCachedData() {
        super.appendCachedData();
        CommentNewsAdapter adapter = (CommentNewsAdapter) getWrappedAdapter();
        if (chunk != null && chunk.size() > 0) {
            adapter.addData(chunk);
            notifyDataSetChanged();
        }
    }

}
