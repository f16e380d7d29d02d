/*
 * Shows one news item as a header above a pull-to-refresh list of its comments, and lets the user
 * post a comment or share the item. The item comes in as a serializable argument set by create.
 * Comments load through a CommentsEndlessAdapter that wraps a CommentNewsAdapter. reload clears
 * the inner adapter and builds a fresh endless adapter, so both pull-to-refresh and a successful
 * post start again from the first page. Posting and sharing first pass through the activity's
 * login flow, then call ServiceProvider in an AsyncTask behind a loading dialog.
 */
package com.dalrovel.russiac2c.tabs;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.adapters.CommentNewsAdapter;
import com.dalrovel.russiac2c.adapters.CommentsEndlessAdapter;
import com.dalrovel.russiac2c.adapters.SimpleEndlessListAdapter;
import com.dalrovel.russiac2c.interfaces.OnSendCommentListener;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.KeyboardMgr;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.BaseResponse;
import com.dalrovel.russiac2c.utils.response.News;
import com.dalrovel.russiac2c.view.NewsView;

public class NewsDetailFragment extends BaseFragment implements View.OnClickListener, OnSendCommentListener, LoginActivity.OnGetTokenListener {
    /**
     * Rebuilt by every reload; while it is set, a recreated view reuses it instead of loading
     * again.
     */
    protected CommentsEndlessAdapter feaComments;
    EditText txtComment;
    private News item;
    /**
     * Page size handed to each new endless adapter.
     */
    int count = 20;
    int offset = 0;

    private CommentNewsAdapter adapterComment;
    PullToRefreshListView listComments;

    View view;
    View titleNews;

    /**
     * The news item travels in the arguments bundle under "news", which onCreateView reads back.
     */
    public static NewsDetailFragment create(News item) {
        NewsDetailFragment f = new NewsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("news", item);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        item = (News) getArguments().getSerializable("news");

        view = inflater.inflate(R.layout.news_detail, null);

        view.findViewById(R.id.btn_send_comment).setOnClickListener(this);

        txtComment = (EditText) view.findViewById(R.id.comment);

        // The header is a NewsView of the item. Only video items get an image click listener,
        // which opens the YouTube watch page for item.video; other items get null.
        titleNews = new NewsView(getActivity(), item, null);
        titleNews.findViewById(R.id.newsItemImage).setOnClickListener(item.isVideo() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri
                                .parse("http://www.youtube.com/watch?v=" + item.video)));
            }
        } : null);

        showBack();

        listComments = (PullToRefreshListView) view.findViewById(R.id.listView);
        listComments.getRefreshableView().addHeaderView(titleNews);
        // The refresh indicator is closed after 500 ms even if loading is still running; onLoaded
        // in reload closes it as well.
        listComments.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
                if (listComments != null) {
                    listComments.postDelayed(new Runnable() {
                        public void run() {
                            listComments.onRefreshComplete();
                        }
                    }, 500);
                }
            }
        });

        // On first creation the inner adapter is built and the first page requested. On later view
        // creation the existing endless adapter is reattached.
        if (feaComments == null) {
            adapterComment = new CommentNewsAdapter(getActivity());
            reload();
        }
        listComments.setAdapter(feaComments);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.share_news, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        if (item.getItemId() == R.id.action_share) {
            ((LoginActivity) getActivity()).showLoginDialog(this);
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_comment:
                sendComment();
                break;
        }
    }

    /**
     * Kept in a field so sendCommentFacebook posts the same text after the server call finishes.
     */
    String text;

    @Override
    public void sendComment() {
        text = txtComment.getText().toString();
        // Only an exactly empty field is rejected; whitespace-only text is sent.
        if (text.equals("")) {
            AppHelper.toast(getActivity(), "Enter text");
            return;
        }
        ((MainActivity) getActivity()).checkLogin(new LoginActivity.OnLoginListener() {
            @Override
            public void onLogin(final int uid) {
                AppHelper.showLoadingDialog(getActivity());
                new AsyncTask<Void, Void, BaseResponse>() {
                    @Override
                    protected BaseResponse doInBackground(Void... params) {
                        return ServiceProvider.getInstance().addComments(Prefs.getUID(), item.post_id, text);
                    }

                    @Override
                    protected void onPostExecute(BaseResponse baseResponse) {
                        super.onPostExecute(baseResponse);
                        AppHelper.hideLoadingDialog();
                        // A null response just closes the dialog. An error response shows its
                        // message. A success mirrors the comment to Facebook, bumps the header's
                        // comment count, reloads comments from the start, and clears the input.
                        if (baseResponse != null) {
                            if (baseResponse.error != null) {
                                Toast.makeText(getActivity(), baseResponse.error.message, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            sendCommentFacebook();

                            item.comment_count++;
                            NewsView.setCommentsBtn(getActivity(), titleNews, item);
                            adapterComment.clear();
                            adapterComment.notifyDataSetChanged();
                            offset = 0;
                            reload();

                            txtComment.setText("");
                            KeyboardMgr.hideKeyboard(txtComment);
                        }

                    }
                }.execute();
            }
        });
    }

    /**
     * Mirrors the comment only when the item has a non-empty facebook_id, the stored login service
     * is Facebook, and the fragment is still attached.
     */
    private void sendCommentFacebook() {
        final String postId = item.facebook_id;
        if (postId != null && !postId.equals("") && Prefs.getUserService().equals(ServiceProvider.SERVICE_FACEBOOK) &&
                getActivity() != null) {
            ((LoginActivity) getActivity()).checkFacebookSession(new Session.StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    if (exception == null) {
                        final String graphPath = postId + "/comments";
                        final Bundle params = new Bundle();
                        params.putString("message", text);
                        Log.i("Comment_POST", graphPath);
                        // executeBatchAndWait blocks, so the Graph API POST to "<postId>/comments"
                        // runs on its own thread; its result is only logged.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                Request commentRequest = new Request(Session.getActiveSession(),
                                        graphPath, params, HttpMethod.POST, new Request.Callback() {
                                    public void onCompleted(Response response) {
                                        Log.i("Comment_POST", response.toString());
                                    }
                                });
                                Request.executeBatchAndWait(commentRequest);
                            }
                        });
                        thread.start();
                    }
                }
            });
        }
    }

    private void reload() {
        // Clearing and notifying first empties the visible list before the new adapter starts
        // fetching.
        adapterComment.clear();
        adapterComment.notifyDataSetChanged();
        feaComments = new CommentsEndlessAdapter(getActivity(), adapterComment, item.post_id, count);
        feaComments.setOnLoaded(new SimpleEndlessListAdapter.OnLoaded() {
            @Override
            public void onLoaded() {
                if (listComments != null) {
                    listComments.onRefreshComplete();
                }
            }
        });
        listComments.setAdapter(feaComments);
    }

    @Override
    public void onLogin(final String service, final String token, final String secret) {
        AppHelper.showLoadingDialog(getActivity());
        new AsyncTask<Void, Void, BaseResponse>() {
            @Override
            protected BaseResponse doInBackground(Void... params) {
                return ServiceProvider.getInstance().shareNews(service, token, secret, item.post_id);
            }

            @Override
            protected void onPostExecute(BaseResponse baseResponse) {
                super.onPostExecute(baseResponse);
                AppHelper.hideLoadingDialog();
                if (baseResponse != null) {
                    if (baseResponse.error != null) {
                        Toast.makeText(getActivity(), baseResponse.error.message, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Toast.makeText(getActivity(), R.string.share_success, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
