package com.dalrovel.russiac2c;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.MapFragment;
import com.dalrovel.russiac2c.tabs.NewsFragment;
import com.dalrovel.russiac2c.tabs.QuestionsFragment;
import com.dalrovel.russiac2c.tabs.StatisticsFragment;
import com.dalrovel.russiac2c.view.SponsorsView;
import com.dalrovel.russiac2c.view.TeamView;

import org.junit.Test;

import java.util.concurrent.Callable;

public class AppStartTest extends RaceAppTest {

    @Test
    public void startsOnNewsAndOpensEachTab() {
        final MainActivity main = startApp();
        assertTrue(shown(main) instanceof NewsFragment);
        final String newest = server.posts().get(server.posts().size() - 1).title;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screenTexts(main).contains(newest);
            }
        });

        main.findViewById(R.id.tab_questions).performClick();
        idle();
        assertTrue(shown(main) instanceof QuestionsFragment);
        main.findViewById(R.id.tab_map).performClick();
        idle();
        assertTrue(shown(main) instanceof MapFragment);
        main.findViewById(R.id.tab_statistic).performClick();
        idle();
        assertTrue(shown(main) instanceof StatisticsFragment);

        ViewGroup scroll = (ViewGroup) main.findViewById(R.id.tab_scroll);
        main.findViewById(R.id.tab_team).performClick();
        assertTrue(scroll.getChildAt(0) instanceof TeamView);
        main.findViewById(R.id.tab_sponsors).performClick();
        assertTrue(scroll.getChildAt(0) instanceof SponsorsView);

        main.findViewById(R.id.tab_news).performClick();
        idle();
        assertTrue(shown(main) instanceof NewsFragment);
    }
}
