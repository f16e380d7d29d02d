/*
 * Endless list wrapper that pages questions for a set of languages into a QuestionAdapter, sending
 * the row count as the offset and the stored user id. setLangs only affects later requests; rows
 * already loaded are kept.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.Question;

import java.util.List;

public class QuestionsEndlessAdapter extends SimpleEndlessListAdapter<Question> {

	private List<Question> chunk;
	private int chunkSize;
	private List<String> langs;

	public QuestionsEndlessAdapter(Context context, ListAdapter wrapped, int size,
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

		// A count that is not a multiple of chunkSize means the previous page was short, and
		// clearing chunk makes appendCachedData add nothing.
		if (count % chunkSize != 0) {

			chunk = null;
		} else {

			List<Question> response = ServiceProvider
					.getInstance().getQuestions(langs, count, chunkSize, Prefs.getUID());
			chunk = response;
			// Returning true lets the base adapter keep asking for more; a null or empty reply
			// stops it.
			return response != null && response.size() != 0;
		}

		return false;
	}

	@Override
	protected void appendCachedData() {
		super.appendCachedData();
		QuestionAdapter adapter = (QuestionAdapter) getWrappedAdapter();
		if (chunk != null && chunk.size() > 0) {
			adapter.addData(chunk);
			notifyDataSetChanged();
		}
	}

}
