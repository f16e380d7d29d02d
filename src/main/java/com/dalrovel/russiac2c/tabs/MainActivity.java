/*
 * Hosts the tabs. Each button click calls showTab, which shows the top of that tab's fragment
 * stack in tab_content, or builds a fresh view in the scroll view for Team and Sponsors.
 * navigateTo pushes onto the current stack and onBackPressed pops it; both replace the content
 * through showFragment. The stacks and the current tab are handed to App on save and taken back
 * only when the activity is recreated. checkLogin adds the portal sign-in on top of
 * LoginActivity's service sign-in and stores the result in Prefs.
 */
package com.dalrovel.russiac2c.tabs;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.dalrovel.russiac2c.App;
import com.dalrovel.russiac2c.R;
import com.dalrovel.russiac2c.utils.AppHelper;
import com.dalrovel.russiac2c.utils.AppState;
import com.dalrovel.russiac2c.utils.KeyboardMgr;
import com.dalrovel.russiac2c.utils.Prefs;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.utils.response.LoginResponse;
import com.dalrovel.russiac2c.view.SponsorsView;
import com.dalrovel.russiac2c.view.TeamView;

import java.util.HashMap;
import java.util.Stack;

/**
 * The main screen: a row of tab buttons over one content area. The News, Questions, Map and
 * Statistics tabs each keep a stack of fragments; Team and Sponsors show a plain view.
 */
public class MainActivity extends LoginActivity implements View.OnClickListener {

    /**
     * Tab numbers double as indexes into TAB_BUTTONS and as the keys of stacks.
     */
    private static final int TAB_NEWS = 0;
    private static final int TAB_QUESTIONS = 1;
    private static final int TAB_MAP = 2;
    private static final int TAB_STATISTIC = 3;
    private static final int TAB_TEAM = 4;
    private static final int TAB_SPONSORS = 5;

    /**
     * Tab buttons, in the order of the tab numbers.
     */
    private static final int[] TAB_BUTTONS = { R.id.tab_news, R.id.tab_questions, R.id.tab_map,
            R.id.tab_statistic, R.id.tab_team, R.id.tab_sponsors };

    /**
     * Only the four fragment tabs have an entry here. A missing key (Team, Sponsors) is how
     * showTab knows to show a view instead.
     */
    private HashMap<Integer, Stack<Fragment>> stacks;
    private int currentTab;
    /**
     * The fragment last put in the content area, or null while a view tab is shown.
     */
    private Fragment shown;
    /**
     * content holds the fragment tabs and scroll holds the view tabs; showTab leaves exactly one
     * of them visible.
     */
    private View content;
    private ScrollView scroll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        KeyboardMgr.init(findViewById(R.id.main_root));
        content = findViewById(R.id.tab_content);
        scroll = (ScrollView) findViewById(R.id.tab_scroll);
        for (int id : TAB_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }

        // Only a recreated activity takes the saved stacks back; a new start begins on News.
        AppState state = savedInstanceState != null ? App.restore() : null;
        // A restored state without stacks falls back to a fresh set, starting on News.
        if (state != null && state.getStacks() != null) {
            stacks = state.getStacks();
            currentTab = state.getCurrentTab();
        } else {
            stacks = new HashMap<Integer, Stack<Fragment>>();
            stacks.put(TAB_NEWS, stackOf(new NewsFragment()));
            stacks.put(TAB_QUESTIONS, stackOf(new QuestionsFragment()));
            stacks.put(TAB_MAP, stackOf(new MapFragment()));
            stacks.put(TAB_STATISTIC, stackOf(new StatisticsFragment()));
            currentTab = TAB_NEWS;
        }
        showTab(currentTab);
    }

    private static Stack<Fragment> stackOf(Fragment root) {
        Stack<Fragment> stack = new Stack<Fragment>();
        stack.push(root);
        return stack;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        App.save(stacks, currentTab);
    }

    @Override
    public void onClick(View v) {
        for (int tab = 0; tab < TAB_BUTTONS.length; tab++) {
            // A click on the tab already shown is ignored, so the shown fragment is not replaced
            // again.
            if (TAB_BUTTONS[tab] == v.getId() && tab != currentTab) {
                showTab(tab);
            }
        }
    }

    private void showTab(int tab) {
        currentTab = tab;
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            Button button = (Button) findViewById(TAB_BUTTONS[i]);
            button.setSelected(i == tab);
            button.setTypeface(null, i == tab ? Typeface.BOLD : Typeface.NORMAL);
        }

        // The title comes from the button's label; a fragment can change it afterwards with
        // setTitle.
        setTitle(((Button) findViewById(TAB_BUTTONS[tab])).getText());
        // Drops any Team or Sponsors view left from before, for both kinds of tab.
        scroll.removeAllViews();
        Stack<Fragment> stack = stacks.get(tab);
        if (stack != null) {
            scroll.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            showFragment(stack.peek());
        } else {
            // Removed by hand because a view tab does not replace tab_content; without this step
            // the old fragment would stay attached behind the hidden area.
            if (shown != null) {
                getSupportFragmentManager().beginTransaction().remove(shown).commit();
                shown = null;
            }
            getActionBar().setDisplayHomeAsUpEnabled(false);
            // A new TeamView or SponsorsView is built on every visit, and scrollTo(0, 0) starts it
            // at the top.
            scroll.addView(tab == TAB_TEAM ? new TeamView(this) : new SponsorsView(this));
            scroll.scrollTo(0, 0);
            content.setVisibility(View.GONE);
            scroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The up arrow is turned off here; a fragment that wants it calls showBack when its view is
     * made.
     */
    private void showFragment(Fragment f) {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        // replace drops whatever fragment was in tab_content. The fragment object stays on its
        // stack and is shown again later, which is why BaseFragment.onDetach resets its child
        // manager.
        getSupportFragmentManager().beginTransaction().replace(R.id.tab_content, f).commit();
        shown = f;
    }

    /**
     * Pushes the fragment on the current tab's stack and shows it.
     */
    public void navigateTo(Fragment f) {
        // Precondition: the current tab must be a fragment tab, since Team and Sponsors have no
        // stack.
        stacks.get(currentTab).push(f);
        showFragment(f);
    }

    /**
     * Goes one fragment back in the current tab; at a tab's first fragment the activity leaves.
     */
    @Override
    public void onBackPressed() {
        Stack<Fragment> stack = stacks.get(currentTab);
        // Example: a News stack of [NewsFragment, detail] pops back to NewsFragment. At size 1, or
        // on a view tab with no stack, Back goes to the activity and leaves.
        if (stack != null && stack.size() > 1) {
            stack.pop();
            showFragment(stack.peek());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow turned on by showBack is handled as Back, popping one fragment.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls back at once for a signed-in user. Otherwise the user picks a service, the portal
     * signs them in with its token, and the user is kept in Prefs before the call back.
     */
    public void checkLogin(final OnLoginListener listener) {
        int uid = Prefs.getUID();
        // A uid of 0 is taken as not signed in.
        if (uid != 0) {
            listener.onLogin(uid);
            return;
        }
        showLoginDialog(new OnGetTokenListener() {

            @Override
            public void onLogin(final String service, final String token, final String secret) {
                // Copied now, on the main thread, so that a later sign-in changing serviceUserId
                // cannot affect this request.
                final String userId = serviceUserId;
                AppHelper.showLoadingDialog(MainActivity.this);
                new AsyncTask<Void, Void, LoginResponse>() {

                    @Override
                    protected LoginResponse doInBackground(Void... params) {
                        return ServiceProvider.getInstance().login(service, token, secret, userId);
                    }

                    @Override
                    protected void onPostExecute(LoginResponse response) {
                        super.onPostExecute(response);
                        AppHelper.hideLoadingDialog();
                        // On a null response or an error the listener is never called, so the
                        // caller's action is dropped.
                        if (response == null) {
                            App.showToast(R.string.toast_err_inet);
                        } else if (response.error != null) {
                            App.showToast(response.error.message);
                        } else {
                            // The uid, the admin flag (1 means admin), the service and the service
                            // id are all stored before the listener runs, so the listener already
                            // sees the user as signed in.
                            Prefs.setUID(response.response.uid);
                            Prefs.setAdmin(response.response.admin == 1);
                            Prefs.setUserService(service);
                            Prefs.setUserServiceID(response.response.serviceId);
                            listener.onLogin(response.response.uid);
                        }
                    }
                }.execute();
            }
        });
    }
}
