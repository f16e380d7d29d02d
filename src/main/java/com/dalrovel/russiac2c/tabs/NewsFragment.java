/*
 * Shows a paged, pull-to-refresh news list filtered by the languages picked in a LangView header,
 * and opens a detail screen on tap. A NewsAdapter holds the rows, and a NewsEndlessAdapter fills
 * it page by page. reload() empties the rows and builds a fresh endless adapter with the current
 * page size and languages. Pull-to-refresh, a language change, a successful delete and returning
 * after a sent news item all end in reload(). Admins signed in through Facebook also get a
 * send-news menu item and long-press deletion, which calls the server on a background task.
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
import com.dalrovel.russiac2c.adapters.NewsAdapter;
import com.dalrovel.russiac2c.adapters.NewsEndlessAdapter;
import com.dalrovel.russiac2c.adapters.SimpleEndlessListAdapter;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.BaseResponse;
import com.dalrovel.russiac2c.utils.response.News;
import com.dalrovel.russiac2c.view.LangView;

import java.util.ArrayList;
import java.util.List;

public class NewsFragment extends BaseFragment implements AdapterView.OnItemClickListener, LangView.OnChangeLang,AdapterView.OnItemLongClickListener {
    /**
     * Endless wrapper around adapter. A null value means the list must be rebuilt the next time
     * the view is created.
     */
    protected  NewsEndlessAdapter feaNews;
    protected  NewsAdapter adapter;
    protected ArrayList<News> responseObj;
    protected View root;
    /**
     * Page size handed to each new endless adapter.
     */
    int count = 20;

    protected View progress;
    protected PullToRefreshListView listNews;
    LangView langView;
        /**
         * Languages currently chosen in the header, passed to every endless adapter built by
         * reload().
         */
        List<String> langs;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        responseObj = new ArrayList<News>();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.list, null);
        progress = root.findViewById(R.id.progress);

        listNews = (PullToRefreshListView) root.findViewById(R.id.PullToRefreshListView);
        listNews.setOnItemClickListener(this);
        // Pulling the list down rebuilds it from the first page; the spinner stops in the onLoaded
        // callback set in reload().
        listNews.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                reload();
            }
        });

        // LangView reports a new selection through onChange, and its initial selection seeds langs
        // before the first reload().
        langView=new LangView(getActivity(),this);
        langs=langView.getLangs();
        listNews.getRefreshableView().addHeaderView(langView);

        // A first creation, or a reset after sending news, starts a fresh load. Otherwise the
        // existing endless adapter and its loaded rows are reattached, for example when coming
        // back from a detail screen.
        if (feaNews == null) {
            adapter = new NewsAdapter(getActivity());
            reload();
        } else
            listNews.setAdapter(feaNews);

        setTitle(R.string.title_news);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.news, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == R.id.action_send_news) {
           SendNewsFragment f= new SendNewsFragment();
            // Dropping the endless adapter makes onCreateView reload the list when this screen's
            // view is created again, so the sent item can appear.
            f.setOnSendNews(new SendNewsFragment.OnSendNews() {
                @Override
                public void onSendNews() {
                    feaNews=null;
                }
            });
            navigateTo(f);
            consumed = true;
        } else consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // the first two rows are list headers
        if (pos < 2) {
            return;
        } else {
            // With two header rows, tapped position 2 maps to the first loaded item at index 0.
            News news = adapter.getData().get(pos - 2);
            navigateTo(NewsDetailFragment.create(news));
        }
    }



    @Override
    public void onResume() {
        // The send menu and long-press delete are enabled only for an admin whose user service
        // equals the Facebook service constant; other users keep plain tap navigation.
        if(Prefs.isAdmin() && Prefs.getUserService().equals(ServiceProvider.SERVICE_FACEBOOK)) {
            setHasOptionsMenu(true);
            listNews.getRefreshableView().setOnItemLongClickListener(this);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onChange(List<String> langs) {
        this.langs=langs;
        // The current adapter gets the new languages too, though reload() replaces it right after
        // with one built from this.langs.
        feaNews.setLangs(langs);
        reload();
    }

    private void reload() {
        // Emptying and notifying the shared NewsAdapter removes the old rows before the new
        // endless adapter starts again from page one.
        adapter.clear();
        adapter.notifyDataSetChanged();

        feaNews = new NewsEndlessAdapter(getActivity(), adapter, count,langs);
        // onLoaded ends the pull-to-refresh animation once a page arrives, whether or not the load
        // came from a pull.
        feaNews.setOnLoaded( new SimpleEndlessListAdapter.OnLoaded() {
             @Override
            public void onLoaded() {
                if (listNews != null) {
                    listNews.onRefreshComplete();
                }
            }
        });

        if (listNews != null ) {
            listNews.setAdapter(feaNews);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        // Header rows return false so the long press is not consumed; data rows use the same
        // two-row offset as onItemClick.
        if(pos < 2)
            return false;
        News news = adapter.getData().get(pos - 2);
        showDeleteDialog(news);
        return true;
    }

    private void showDeleteDialog(final News news) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.delete_news_message)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteNews(news);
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

    private void deleteNews(final News news) {
        // The loading dialog is hidden in onPostExecute on every outcome while the screen is there.
        AppHelper.showLoadingDialog(getActivity());
        new AsyncTask<Void, Void, BaseResponse>(){
            @Override
            protected BaseResponse doInBackground(Void... params) {
                // Runs off the main thread; the post is identified by its post_id.
                return ServiceProvider.getInstance().deleteNews(news.post_id);
            }
            @Override
            protected void onPostExecute(BaseResponse response) {
                super.onPostExecute(response);
                // A screen left while the request ran has no activity to show the result in.
                if (getActivity() == null) return;
                AppHelper.hideLoadingDialog();
                // A null response only hides the loading dialog and shows no message. A server
                // error shows its message, and success reloads the list from page one so the
                // deleted item disappears.
                if(response != null) {
                    if(response.error != null)
                        Toast.makeText(getActivity(), response.error.message, Toast.LENGTH_SHORT).show();
                    else {
                        Toast.makeText(getActivity(), R.string.delete_news_success, Toast.LENGTH_SHORT).show();
                        reload();
                    }
                }
            }
        }.execute();
    }
}
