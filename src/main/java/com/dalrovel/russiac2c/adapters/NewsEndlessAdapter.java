/*
 * Endless list wrapper that pages news for a set of languages into a NewsAdapter, sending the row
 * count as the offset and the stored user id with each request. setLangs only affects later
 * requests; rows already loaded stay.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.News;

import java.util.List;

public class NewsEndlessAdapter extends SimpleEndlessListAdapter<News> {

	private List<News> chunk;
	private int chunkSize;
	private List<String> langs;

	public NewsEndlessAdapter(Context context, ListAdapter wrapped, int size,
			List<String> langs) {
		super(wrapped, context);
		chunkSize = size;
		this.langs = langs;
	}

	public void setLangs(List<String> langs) {
		this.langs = langs;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {

		int count = getWrappedAdapter().getCount();

		// Loading stops once a page comes back short: with chunkSize 10, a count of 10 asks for
		// the next 10 from offset 10, while 17 means the end was reached.
		if (count % chunkSize != 0) {

			chunk = null;
		} else {

			List<News> response = ServiceProvider
					.getInstance().getNews(langs, count, chunkSize, Prefs.getUID());
			chunk = response;
			return response != null && response.size() != 0;
		}

		return false;
	}

	@Override
	protected void appendCachedData() {
		super.appendCachedData();
		NewsAdapter adapter = (NewsAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			adapter.addData(chunk);
			notifyDataSetChanged();
		}
	}

}
