/*
 * Shows a pull-to-refresh list of questions with an ask button row above it; the button runs the
 * host's login check and then opens AskQuestionFragment. Paging is done by a
 * QuestionsEndlessAdapter wrapped around one shared QuestionAdapter. A pull gesture, a language
 * change and a successful delete all go through reload, which empties the inner adapter and
 * attaches a fresh wrapper. For admins, checked on each resume, an options menu leads to the full
 * list, and a long press on a row offers deletion, which runs on a background task.
 */
package com.dalrovel.russiac2c.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.adapters.QuestionAdapter;
import com.dalrovel.russiac2c.adapters.QuestionsEndlessAdapter;
import com.dalrovel.russiac2c.adapters.SimpleEndlessListAdapter;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.BaseResponse;
import com.dalrovel.russiac2c.utils.response.Question;
import com.dalrovel.russiac2c.view.LangView;

import java.util.ArrayList;
import java.util.List;

public class QuestionsFragment extends BaseFragment implements LangView.OnChangeLang, AdapterView.OnItemLongClickListener {

	protected View root;
	protected View progress;
	protected PullToRefreshListView listView;
	/**
	 * The wrapper now attached to the list; reload swaps in a new one each time, so the old
	 * instance is dropped.
	 */
	protected QuestionsEndlessAdapter feaQuestions;
	/**
	 * Holds the loaded questions and is handed to every wrapper; it is created once per fragment
	 * instance, not per view.
	 */
	protected QuestionAdapter adapter;
	protected ArrayList<Question> responseObj;
	/**
	 * Stays null until onChange runs; after that, reload uses this choice instead of its three
	 * default codes.
	 */
	protected List<String> langs;

	/**
	 * Count given to every QuestionsEndlessAdapter that reload builds.
	 */
	int count = 20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		responseObj = new ArrayList<Question>();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.list, null);
		progress = root.findViewById(R.id.progress);
		listView = (PullToRefreshListView) root.findViewById(R.id.PullToRefreshListView);
		// A pull restarts paging from scratch; the onLoaded callback set in reload ends the
		// refresh spinner.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reload();
			}
		});

		View btn_question = View.inflate(getActivity(), R.layout.btn_ask_question, null);
		btn_question.findViewById(R.id.btn_ask).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).checkLogin(new LoginActivity.OnLoginListener() {
					
					@Override
					public void onLogin(int uid) {
						navigateTo(new AskQuestionFragment());
					}
				});
			}
		});
		// The header becomes a list row ahead of the questions, which is why onItemLongClick
		// subtracts 2 from the position.
		listView.getRefreshableView().addHeaderView(btn_question);
		
		// This is true only on the first view creation, so a recreated view keeps the questions
		// already loaded and starts no new request.
		if (adapter == null) {
			adapter = new QuestionAdapter(getActivity());
			reload();
		}
		// Attaches the wrapper that reload built, whether now or on an earlier view creation.
		listView.setAdapter(feaQuestions);

		setTitle(R.string.title_questions);
		return root;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.questions, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_questions) {
			navigateTo(new QuestionsAllFragment());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Menu and long press are enabled only for admins; because the check runs on every resume,
		// a change in Prefs takes effect on the next resume.
		if (Prefs.isAdmin()) {
			setHasOptionsMenu(true);
			listView.getRefreshableView().setOnItemLongClickListener(this);
		}
	}

	@Override
	public void onChange(List<String> langs) {
		// Updates the current wrapper, then stores the choice so the wrapper that reload builds
		// gets the same languages.
		feaQuestions.setLangs(langs);
		this.langs = langs;
		reload();
	}
	
	/**
	 * Empties the list right away, then builds a new endless adapter that starts paging from the
	 * beginning. The languages are ru, en and de until onChange passes a choice, then that choice.
	 */
	public void reload() {
		adapter.clear();
		adapter.notifyDataSetChanged();
		List<String> langs = new ArrayList<String>();
		langs.add("ru");
		langs.add("en");
		langs.add("de");
		if (this.langs != null) {
			langs = this.langs;
		}
		feaQuestions = new QuestionsEndlessAdapter(getActivity(), adapter, count, langs);
		feaQuestions.setOnLoaded(new SimpleEndlessListAdapter.OnLoaded() {

			@Override
			public void onLoaded() {

				if (listView != null) {
					listView.onRefreshComplete();
				}
			}
		});
		
		listView.setAdapter(feaQuestions);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// the first two rows are the pull-to-refresh header and the ask button
		if (position >= 2) {
			// Maps a list row to an adapter index, e.g. position 2 is question 0 and position 5 is
			// question 3.
			final Question question = (Question) adapter.getItem(position - 2);
			showDeleteDialog(question);
		}
		// Returning false leaves the long press unconsumed, so the list's own long-press handling
		// can still run.
		return false;
	}

	private void showDeleteDialog(final Question question) {
		new AlertDialog.Builder(getActivity())
				.setMessage(R.string.delete_question_message)
				.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteQuestion(question);
					}
				})
				.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create()
				.show();
	}
	
	private void deleteQuestion(final Question question) {
		// The loading dialog stays up until onPostExecute hides it.
		AppHelper.showLoadingDialog(getActivity());
		new AsyncTask<Void, Void, BaseResponse>() {

			@Override
			protected BaseResponse doInBackground(Void... params) {
				return ServiceProvider.getInstance().deleteQuestion(question.id);
			}
			
			@Override
			protected void onPostExecute(BaseResponse response) {
				super.onPostExecute(response);
				
				// A screen left while the request ran has no activity to show the result in.
				if (getActivity() == null) return;
				AppHelper.hideLoadingDialog();
				
				// A null response only hides the dialog and shows no message.
				if (response != null) {
					if (response.error != null) {
						Toast.makeText(getActivity(), response.error.message, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), R.string.delete_question_success, Toast.LENGTH_SHORT).show();
						// Fetches the list again so the deleted question drops out.
						reload();
					}
				}
			}
		}.execute();
	}
}
