/*
 * Lists all questions in a paged, pull-to-refresh list with a back button. A tap opens an answer
 * screen, and a long press deletes a question after confirmation. A QuestionAdapter holds the
 * rows, and a QuestionsAllEndlessAdapter rebuilt by reload() loads them page by page.
 * Pull-to-refresh, a successful delete and a reset after sending an answer all bring the list back
 * to its first page.
 */
package com.dalrovel.russiac2c.tabs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.adapters.QuestionAdapter;
import com.dalrovel.russiac2c.adapters.QuestionsAllEndlessAdapter;
import com.dalrovel.russiac2c.adapters.SimpleEndlessListAdapter;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.BaseResponse;
import com.dalrovel.russiac2c.utils.response.Question;

import java.util.ArrayList;

public class QuestionsAllFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Endless wrapper around adapter. It is set to null after an answer is sent, so the next
     * onCreateView reloads.
     */
    protected QuestionsAllEndlessAdapter feaQuestions;
    protected QuestionAdapter adapter;

    protected ArrayList<Question> responseObj;

    protected View root;


    /**
     * Page size for each new endless adapter.
     */
    int count = 20;


    protected View progress;
    protected PullToRefreshListView listView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        responseObj = new ArrayList<Question>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.list, null);
        progress = root.findViewById(R.id.progress);

        listView = (PullToRefreshListView) root.findViewById(R.id.PullToRefreshListView);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }
        });


        // Only a first creation or a reset reloads; otherwise the existing endless adapter, with
        // its loaded pages, is set again on the inner list view.
        if (feaQuestions == null) {
            adapter = new QuestionAdapter(getActivity());
            reload();
        }
        listView.getRefreshableView().setAdapter(feaQuestions);
        listView.getRefreshableView().setOnItemClickListener(this);
        listView.getRefreshableView().setOnItemLongClickListener(this);
        setTitle(R.string.title_questions);
        showBack();
        return root;
    }

    public void reload() {
        adapter.clear();
        adapter.notifyDataSetChanged();


        // Each call builds a new endless adapter over the same QuestionAdapter, so paging restarts
        // from the first page.
        feaQuestions = new QuestionsAllEndlessAdapter(getActivity(), adapter, count);
         feaQuestions.setOnLoaded( new SimpleEndlessListAdapter.OnLoaded() {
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is not a data row; the rest are shifted by one, so position 1 is item 0.
        if (position == 0) return;

        Question q = (Question) adapter.getItem(position - 1);
        AnswerFragment f=AnswerFragment.create(q);
        // Clearing feaQuestions makes the list reload when this screen's view is created again
        // after answering.
        f.setOnSendAnswer( new AnswerFragment.OnSendAnswer() {
            @Override
            public void onSendAnswer() {
                   feaQuestions=null;
            }
        });
        navigateTo(f);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 returns false, leaving the long press unconsumed; other rows use the same
        // one-row offset as onItemClick.
        if(position == 0)
            return false;
        final Question question = (Question) adapter.getItem(position - 1);
        showDeleteDialog(question);
        return true;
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
        AppHelper.showLoadingDialog(getActivity());
        new AsyncTask<Void, Void, BaseResponse>(){
            @Override
            protected BaseResponse doInBackground(Void... params) {
                // Runs off the main thread and deletes by the question's id.
                return ServiceProvider.getInstance().deleteQuestion(question.id);
            }
            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // A screen left while the request ran has no activity to show the result in.
                if (getActivity() == null) return;
                AppHelper.hideLoadingDialog();
                // A null response just hides the loading dialog. An error shows the server
                // message, and success reloads from the first page so the deleted question
                // disappears.
                if(response != null) {
                    if(response.error != null)
                        Toast.makeText(getActivity(), response.error.message, Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(getActivity(), R.string.delete_question_success, Toast.LENGTH_SHORT).show();
                        reload();
                    }
                }
            }
        }.execute();
    }


}
