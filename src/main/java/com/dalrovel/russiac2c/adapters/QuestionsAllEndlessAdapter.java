/*
 * Endless list wrapper that pages all questions, with no language filter, into a QuestionAdapter,
 * passing the row count as the offset and the stored user id. Paging ends once a page comes back
 * short or empty.
 */
package com.dalrovel.russiac2c.adapters;

import android.content.Context;
import android.widget.ListAdapter;

import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.Question;

import java.util.List;

public class QuestionsAllEndlessAdapter extends SimpleEndlessListAdapter<Question> {

	private List<Question> chunk;
	private int chunkSize;

	public QuestionsAllEndlessAdapter(Context context, ListAdapter wrapped, int size) {
		super(wrapped, context);
		chunkSize = size;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	protected boolean cacheInBackground() throws Exception {

		int count = getWrappedAdapter().getCount();

		// With chunkSize 15, counts of 0, 15 and 30 fetch the next page from that offset; a count
		// of 22 means the last page had only 7 rows, so loading stops.
		if (count % chunkSize != 0) {

			chunk = null;
		} else {

			List<Question> response = ServiceProvider
					.getInstance().getAllQuestions(count, chunkSize, Prefs.getUID());
			chunk = response;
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
