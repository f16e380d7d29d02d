/*
 * Robolectric test that starts the app through startApp and walks it as a user would. It waits for
 * the newest stub-server post to show, opens it, then taps each tab and checks which fragment is
 * shown. It also checks that Team and Sponsors swap the single child of one shared ScrollView and
 * reset its scroll, and that going back to News keeps the open post under the News title.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ScrollView;

import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.MapFragment;
import com.dalrovel.russiac2c.tabs.NewsDetailFragment;
import com.dalrovel.russiac2c.tabs.NewsFragment;
import com.dalrovel.russiac2c.tabs.QuestionsFragment;
import com.dalrovel.russiac2c.tabs.StatisticsFragment;
import com.dalrovel.russiac2c.view.SponsorsView;
import com.dalrovel.russiac2c.view.TeamView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class AppStartTest extends RaceAppTest {

    @Test
    public void startsOnNewsAndOpensEachTab() {
        final MainActivity main = startApp();
        assertTrue(shown(main) instanceof NewsFragment);
        // The last post the server holds is taken as the newest. Its title appearing on screen
        // means the first page has loaded.
        final String newest = server.posts().get(server.posts().size() - 1).title;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screenTexts(main).contains(newest);
            }
        });
        ((ListView) main.findViewById(android.R.id.list)).performItemClick(null, 2, 2); // the newest post
        idle();
        assertTrue(shown(main) instanceof NewsDetailFragment);

        main.findViewById(R.id.tab_questions).performClick();
        idle();
        assertTrue(shown(main) instanceof QuestionsFragment);
        main.findViewById(R.id.tab_map).performClick();
        idle();
        assertTrue(shown(main) instanceof MapFragment);
        main.findViewById(R.id.tab_statistic).performClick();
        idle();
        assertTrue(shown(main) instanceof StatisticsFragment);

        ScrollView scroll = (ScrollView) main.findViewById(R.id.tab_scroll);
        main.findViewById(R.id.tab_team).performClick();
        // Team and Sponsors are not fragments: the click swaps the scroll view's child at once, so
        // no idle is needed before checking.
        assertTrue(scroll.getChildAt(0) instanceof TeamView);
        assertEquals(main.getString(R.string.tab_team), main.getTitle());
        // Lets the TeamView measure, so getHeight is non-zero and the scroll can actually move.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // lays it out
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight()); // to the end
        assertTrue(scroll.getScrollY() > 0);
        main.findViewById(R.id.tab_sponsors).performClick();
        assertTrue(scroll.getChildAt(0) instanceof SponsorsView);
        assertEquals(0, scroll.getScrollY());

        // the post has no title of its own: it shows under its tab's
        main.findViewById(R.id.tab_news).performClick();
        idle();
        assertTrue(shown(main) instanceof NewsDetailFragment);
        assertEquals(main.getString(R.string.title_news), main.getTitle());
    }
}
