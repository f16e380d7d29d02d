/*
 * Shows the send_post layout with only its message field in use, and sends that text through
 * addQuestion in a background AsyncTask when the send item is chosen. A loading dialog covers the
 * call. On success a toast is shown and Back pops the form off the tab stack. A missing response
 * or a server error leaves the form open with a toast.
 */
package com.dalrovel.russiac2c.tabs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.KeyboardMgr;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.BaseResponse;

/**
 * Form for a question: only the message field of the post form. The send menu item sends it and
 * goes back.
 */
public class AskQuestionFragment extends BaseFragment {

    private EditText txtMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.send_post, null);
        txtMessage = (EditText) root.findViewById(R.id.message);

        showBack();
        // Needed so that onCreateOptionsMenu runs and adds the send item.
        setHasOptionsMenu(true);
        setTitle(R.string.title_questions);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            sendQuestion();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The keyboard follows visibility: shown on resume and hidden on pause, before the next
        // screen appears.
        KeyboardMgr.showKeyboard(txtMessage);
        super.onResume();
    }

    @Override
    public void onPause() {
        KeyboardMgr.hideKeyboard(txtMessage);
        super.onPause();
    }

    private void sendQuestion() {
        // Declared final so the anonymous task can capture it.
        final String text = txtMessage.getText().toString();
        // Only an exactly empty string is refused; spaces alone are sent.
        if (text.equals("")) {
            showToast(R.string.send_text_empty);
            return;
        }

        AppHelper.showLoadingDialog(getActivity());
        new AsyncTask<Void, Void, BaseResponse>() {

            @Override
            protected BaseResponse doInBackground(Void... params) {
                // The user id is read from Prefs on the worker thread, and no login check happens
                // here.
                return ServiceProvider.getInstance().addQuestion(Prefs.getUID(), text);
            }

            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                AppHelper.hideLoadingDialog();
                // A null response means no reply at all and is reported as a network error; the
                // text stays in the form for a retry.
                if (response == null) {
                    showToast(R.string.toast_err_inet);
                } else if (response.error != null) {
                    showToast(response.error.message);
                } else {
                    showToast(R.string.add_question_success);
                    getActivity().onBackPressed();
                }
            }
        }.execute();
    }
}
