/*
 * Robolectric tests of the Statistics tab: the stage details, the compare screen's bars and the
 * about pictures, plus the formatting and seek-bar colouring beneath them. They share the base
 * class's fake server, whose statistics can be switched off, and its activity controller app.
 * close() switches the server back on and tears the activity down after each test. Stage data
 * loads in the background, so the tests wait for a known text before reading views. Helpers such
 * as stage() and rows() turn a screen into a list of strings that is compared as a whole.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalrovel.russiac2c.model.AllStatistic;
import com.dalrovel.russiac2c.model.Statistic;
import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.StatisticStatsCompareFragment;
import com.dalrovel.russiac2c.tabs.StatisticsFragment;
import com.dalrovel.russiac2c.utils.Formatter;
import com.dalrovel.russiac2c.utils.ServiceProvider;
import com.dalrovel.russiac2c.view.StageSeekBar;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Statistics tab: stages, compare and about, and the rules they rest on. */
public class StatisticsTest extends RaceAppTest {

    /**
     * Runs after every test, even one that failed. app is null when a test has already destroyed
     * the activity itself, as the unfinished-load test does, so the activity isn't torn down
     * twice.
     */
    @After
    public void close() {
        server.setStatDown(false);
        if (app != null) {
            app.pause().stop().destroy(); // the tab's fragments leave App's orientation listeners
        }
    }

    /** The app started as by the launcher, on the Statistics tab. */
    private MainActivity openStatistics() {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_statistic).performClick();
        // Lets the tab switch and whatever it posted to the main looper run before callers read
        // views.
        idle();
        return main;
    }

    private static void waitForText(final MainActivity main, final String text) {
        // Polls until the screen holds the text, because the stage statistics arrive from a
        // background load.
        waitFor(() -> screenTexts(main).contains(text));
    }

    private static List<String> stage(MainActivity main) {
        List<String> shown = new ArrayList<String>();
        // The order of these ids is the order of the expected lists in the tests.
        for (int id : new int[] { R.id.race_stat_tv_stage, R.id.race_stat_tv_city, R.id.race_stat_tv_dates,
                R.id.race_stat_tv_distance, R.id.race_stat_tv_speed, R.id.race_stat_tv_time,
                R.id.race_stat_tv_height_difference, R.id.race_stat_tv_energy, R.id.race_stat_tv_temperture,
                R.id.race_stat_tv_wind, R.id.race_stat_tv_humidity }) {
            shown.add(((TextView) main.findViewById(id)).getText().toString());
        }
        // getRating is a float, so a rating of 3.5 reads "difficulty 3.5" and a whole 3 would read
        // "difficulty 3.0".
        shown.add("difficulty " + ((RatingBar) main.findViewById(R.id.race_stat_rb_difficulty)).getRating());
        return shown;
    }

    private static String day(long seconds) {
        // Turns seconds into milliseconds and formats in the default locale and time zone; the
        // expected dates are built the same way rather than written out.
        return new SimpleDateFormat("dd MMMM").format(new Date(seconds * 1000));
    }

    @Test
    public void stagesShowTheServersStatisticsAndFollowTheBar() {
        // The start times are read from the same statistics the screen shows, so the dates need
        // not be fixed in the test.
        List<Statistic> stages = ServiceProvider.getInstance().getStatistic().response.stages;
        MainActivity main = openStatistics();
        waitForText(main, "Stage 3");
        // The screen opens on the third stage; distances and heights show two decimals, and the
        // time shows as hours, minutes and seconds.
        assertEquals(Arrays.asList("Stage 3", "Chita - Irkutsk", day(stages.get(2).start), "562.30 km",
                "28.76 km/h", "19:33:00", "5120.00 m", "15900 kcal", "12 °C", "tail wind, 3.1 m/s", "58 %",
                "difficulty 3.5"), stage(main));

        // a tap at the start of the stages bar picks the first stage
        View bar = main.findViewById(R.id.widget_stages_sb_helper);
        long t = SystemClock.uptimeMillis();
        // Down at x 0 in the vertical middle, then up 50 ms later with the same down time, so the
        // bar sees one tap at its very start.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
        idle();
        assertEquals(Arrays.asList("Stage 1", "Vladivostok - Khabarovsk", day(stages.get(0).start), "762.40 km",
                "27.04 km/h", "28:12:00", "4210.00 m", "21400 kcal", "19 °C", "head wind, 4.2 m/s", "71 %",
                "difficulty 2.5"), stage(main));
    }

    @Test
    public void withoutTheServersAnswerTheStagesHideAndCompareHasNoData() {
        // Switched off before the tab opens, so the very first load fails.
        server.setStatDown(true);
        final MainActivity main = openStatistics();
        // The failure is seen through the latest toast, which must become the no-internet text.
        waitFor(() -> main.getString(R.string.toast_err_inet).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(main.findViewById(R.id.race_stat_sv_stages).isShown());
        main.findViewById(R.id.race_btn_compare).performClick();
        idle();
        assertEquals(main.getString(R.string.toast_no_data), ShadowToast.getTextOfLatestToast());
        // With no data, compare stays on the stats fragment instead of opening its own.
        assertTrue(shown(main) instanceof StatisticsFragment);

        // with the server back, the stages load again when they are shown again
        server.setStatDown(false);
        // Going to About and back to the stats shows them again, which starts a fresh load now
        // that the server answers.
        main.findViewById(R.id.statistic_tv_about).performClick();
        idle();
        main.findViewById(R.id.statistic_tv_stats).performClick();
        waitForText(main, "Stage 3");
        assertTrue(main.findViewById(R.id.race_stat_sv_stages).isShown());
    }

    @Test
    public void aLoadStillRunningWhenTheScreenGoesEndsWithIt() {
        // The server is down so that, if the held load still reported, it would toast the
        // no-internet text that the last line rules out.
        server.setStatDown(true);
        MainActivity main = startApp();
        List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTask work is now collected instead of run, so the load stays unfinished while the
        // activity goes away.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        main.findViewById(R.id.tab_statistic).performClick();
        idle();
        // The newest dialog is the one the pending load opened.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        app.pause().stop().destroy();
        // Cleared so close() does not tear the activity down a second time.
        app = null;
        // Destroying the screen must dismiss its loading dialog.
        assertFalse(loading.isShowing());
        // The held load now runs to its end after the activity is gone.
        held.forEach(Runnable::run);
        idle();
        // Passes when no toast came or another one did; only the no-internet text from the gone
        // screen fails.
        assertNotEquals(main.getString(R.string.toast_err_inet), ShadowToast.getTextOfLatestToast());
    }

    /** Per stage row: number, value, then "grey" for a later stage, and the bar's width in % of the row. */
    private static List<String> rows(MainActivity main) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the bars grow in an animation
        // A later stage's number is drawn in this grey.
        int grey = main.getResources().getColor(R.color.stage_text_view_text_disabled);
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.race_stat_compare_ll_stages);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView number = (TextView) row.findViewById(R.id.item_stat_full_tv_num);
            View bar = row.findViewById(R.id.widget_stage_progress_tv_progress);
            // A hidden bar counts as width 0, so later stages without a bar read 0.
            int width = bar.getVisibility() == View.VISIBLE ? bar.getLayoutParams().width : 0;
            // The percentage is rounded against the width of the row's param view: a bar at 0.9148
            // of that width reads 91.
            shown.add(number.getText() + " " + ((TextView) row.findViewById(R.id.widget_stage_progress_tv_text)).getText()
                    + (number.getCurrentTextColor() == grey ? " grey " : " ")
                    + Math.round(100.0 * width / row.findViewById(R.id.item_stat_full_tv_param).getWidth()));
        }
        return shown;
    }

    @Test
    public void compareShowsOneStatisticOfAllStagesAsBars() {
        MainActivity main = openStatistics();
        waitForText(main, "Stage 3");
        main.findViewById(R.id.race_btn_compare).performClick();
        idle();
        // Once the stages have loaded, the compare button opens its own fragment.
        assertTrue(shown(main) instanceof StatisticStatsCompareFragment);
        // average speed, scaled to stage 2's 29.56 km/h; stages 4-8 are not run yet
        assertEquals(Arrays.asList("1 27.04 km/h 91", "2 29.56 km/h 100", "3 28.76 km/h 97", "4  grey 0",
                "5  grey 0", "6  grey 0", "7  grey 0", "8  grey 0"), rows(main));
        // The third row is the race's current stage, and its bar must use the enabled colour; the
        // background must be a plain ColorDrawable for the cast.
        ViewGroup third = (ViewGroup) ((ViewGroup) main.findViewById(R.id.race_stat_compare_ll_stages)).getChildAt(2);
        assertEquals(main.getResources().getColor(R.color.stage_text_view_bg_enabled), ((ColorDrawable)
                third.findViewById(R.id.widget_stage_progress_tv_progress).getBackground()).getColor());

        // next: distance; a later stage keeps its planned distance's bar, greyed without a value
        main.findViewById(R.id.race_stat_compare_btn_next).performClick();
        // Each bar is the stage's share of the largest value: 762.40 / 2098.70 = 0.363 gives 36
        // and 562.30 / 2098.70 = 0.268 gives 27. The empty value of a later stage leaves two
        // spaces before grey.
        assertEquals(Arrays.asList("1 762.40 km 36", "2 2098.70 km 100", "3 562.30 km 27", "4  grey 50",
                "5  grey 68", "6  grey 44", "7  grey 85", "8  grey 33"), rows(main));
        ViewPager pager = (ViewPager) main.findViewById(R.id.race_stat_compare_svp_param);
        // Hours don't wrap at 24, so stage 2 reads 71:00:00.
        pager.setCurrentItem(5); // time
        assertEquals("2 71:00:00 100", rows(main).get(1));
        // prev steps back one item, from 5 to 4.
        main.findViewById(R.id.race_stat_compare_btn_prev).performClick(); // energy
        assertEquals("1 21400 kcal 36", rows(main).get(0));
        // the screen turned off and on keeps the statistic chosen
        app.pause().resume();
        assertEquals(4, pager.getCurrentItem());
        assertEquals("1 21400 kcal 36", rows(main).get(0));

        // The home item leaves compare for the stage details, which show Stage 3 again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        idle();
        waitForText(main, "Stage 3");
    }

    /**
     * Changes the qualifiers and hands the new configuration first to the activity, then to the
     * Application. It then idles so layouts settle before the checks.
     */
    private void turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        app.configurationChange(config);
        app.get().getApplication().onConfigurationChanged(config); // as the system tells the Application
        idle();
    }

    @Test
    public void aboutShowsThePicturesAndGivesThemTheScreenInLandscape() {
        MainActivity main = openStatistics();
        main.findViewById(R.id.statistic_tv_about).performClick();
        idle();
        ViewPager pictures = (ViewPager) main.findViewById(R.id.statistic_about_svp_images);
        // Six pictures; the first is built from pic1.
        assertEquals(6, pictures.getAdapter().getCount());
        assertEquals(R.drawable.pic1,
                shadowOf(((ImageView) pictures.getChildAt(0)).getDrawable()).getCreatedFromResId());
        // The texts, page indicator and header must all hide in landscape and return in portrait.
        int[] parts = { R.id.statistic_about_tv_top, R.id.statistic_about_tv_bottom,
                R.id.statistic_about_cpi_images, R.id.statistic_rl_header };
        for (int id : parts) {
            assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
        }
        // Kept to check that portrait gives back the same picture height.
        int height = pictures.getHeight();

        // main and pictures are used across the turn, so these checks assume the activity is
        // reconfigured in place, not rebuilt.
        turn("+land");
        for (int id : parts) {
            assertFalse(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
        }
        assertFalse(main.getActionBar().isShowing());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // App.width() and App.height() must follow the turn, and the pictures fill exactly that
        // size.
        assertTrue(App.width() > App.height());
        assertEquals(App.width(), pictures.getWidth());
        assertEquals(App.height(), pictures.getHeight());

        turn("+port");
        for (int id : parts) {
            assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).isShown());
        }
        assertTrue(main.getActionBar().isShowing());
        // The full-screen flag is cleared again.
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(height, pictures.getHeight());
    }

    @Test
    public void formatterGivesTimeCityByLanguageAndWindDirection() {
        // 3725 s is 1 h 2 min 5 s; 90000 s is 25 h, so hours don't wrap at 24.
        assertEquals("01:02:05", Formatter.formatTime(3725));
        assertEquals("25:00:00", Formatter.formatTime(90000));

        Statistic stage = new Statistic();
        stage.from_to = "\u0427\u0438\u0442\u0430 - \u0418\u0440\u043a\u0443\u0442\u0441\u043a";
        stage.from_to_de = "Tschita - Irkutsk";
        stage.from_to_en = "Chita - Irkutsk";
        // Any other language, French here, falls back to the English name.
        String[][] byLanguage = { { "ru", stage.from_to }, { "de", stage.from_to_de },
                { "en", stage.from_to_en }, { "fr", stage.from_to_en } };
        for (String[] language : byLanguage) {
            RuntimeEnvironment.setQualifiers(language[0]);
            // init is repeated after each switch so Formatter sees the new language.
            Formatter.init(RuntimeEnvironment.getApplication());
            // The language code is the failure message.
            assertEquals(language[0], language[1], Formatter.city(stage));
        }

        stage.wind = 4.2;
        String[] byDirection = { "head", "head", "tail", "side" }; // 0 is none of them
        for (int direction = 0; direction < byDirection.length; direction++) {
            stage.wind_direction = direction;
            // The speed keeps its one decimal, and m/s follows the direction word.
            assertEquals(byDirection[direction] + " wind, 4.2 m/s", Formatter.wind(stage));
        }
    }

    /** The colours of the stage points drawn, from left to right. */
    private static List<Integer> colours(StageSeekBar bar) {
        // Keyed by each oval's centre x, so the values come out left to right whatever the drawing
        // order; two ovals at one x keep the later colour.
        final TreeMap<Float, Integer> byX = new TreeMap<Float, Integer>();
        // The 400 by 100 bitmap matches the bar's layout. Only calls to drawOval(RectF, Paint) are
        // recorded, and nothing is drawn.
        bar.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawOval(RectF oval, Paint paint) {
                byX.put(oval.centerX(), paint.getColor());
            }
        });
        return new ArrayList<Integer>(byX.values());
    }

    @Test
    public void stageSeekBarColoursStagesRunCurrentAndPending() {
        StageSeekBar bar = new StageSeekBar(RuntimeEnvironment.getApplication());
        AllStatistic race = new AllStatistic();
        race.stages = new ArrayList<Statistic>();
        // Five stages with empty statistics; only their count matters here.
        for (int i = 0; i < 5; i++) {
            race.stages.add(new Statistic());
        }
        // current_stage counts from 1, so 3 marks the third point as current.
        race.current_stage = 3;
        bar.setStats(race);
        // Max 4 gives the positions 0 to 4, one per stage.
        bar.setMax(4);
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 400, 100);
        Integer done = bar.getResources().getColor(R.color.stage_seek_bar_done);
        Integer current = bar.getResources().getColor(R.color.stage_seek_bar_current);
        Integer pending = bar.getResources().getColor(R.color.stage_seek_bar_pending);

        // wherever the picked stage is, the colours follow the race's current stage
        for (int picked = 0; picked <= 4; picked += 2) {
            bar.setProgress(picked);
            assertEquals(Arrays.asList(done, done, current, pending, pending), colours(bar));
        }
        race.current_stage = 1;
        // setStats is called again after each change, so the test doesn't rely on the bar
        // rereading the shared object.
        bar.setStats(race);
        assertEquals(Arrays.asList(current, pending, pending, pending, pending), colours(bar));
        race.current_stage = 5;
        bar.setStats(race);
        // At 5, every earlier stage is done and the last one is current.
        assertEquals(Arrays.asList(done, done, done, done, current), colours(bar));
    }
}
