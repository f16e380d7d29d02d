/*
 * Robolectric tests that drive the app's splash, team and sponsor screens and compare what the
 * views show with the app's string resources. The splash test checks that the crash handler is
 * already the default before any activity is built, then that the splash puts a SlidingFragment
 * straight into the content container. The team test builds its expected lists itself: three heads
 * in a fixed order, then every other organizer string found by reflection and sorted by surname.
 * It reads both lists back through people(), which also checks each row's avatar and info. The
 * sponsors test clicks each logo and pairs it with the site it must open.
 */
package com.dalrovel.russiac2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovel.russiac2c.tabs.MainActivity;
import com.dalrovel.russiac2c.tabs.SlidingFragment;
import com.dalrovel.russiac2c.utils.CustomExceptionHandler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StartTeamSponsorsTest extends RaceAppTest {

    @Test
    public void splashShowsSlidingLayoutWithCrashHandlerInstalled() {
        // Checked before the splash is built here, so the handler cannot come from
        // SplashScreenActivity itself.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // findFragmentById with android.R.id.content only finds a fragment whose container is the
        // activity's root content view.
        Fragment f = splash.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(f instanceof SlidingFragment);
        assertEquals(Arrays.asList(splash.getString(R.string.app_name), splash.getString(R.string.sliding_subtitle)),
                texts(f.getView()));
    }

    @Test
    public void teamShowsHeadsInOrderThenOthersBySurname() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_team).performClick();
        // The heads are organizers 1, 2 and 9, and the head group must keep this order, not an
        // alphabetical one.
        List<String> heads = Arrays.asList(main.getString(R.string.organizer_name1),
                main.getString(R.string.organizer_name2), main.getString(R.string.organizer_name9));
        assertEquals(heads, people(main.findViewById(R.id.headTeam)));
        // The info lines are literal English text rather than resources, so this passes only with
        // the default English strings.
        assertEquals(Arrays.asList("Race director", "Co-founder, partners", "Sports director"),
                infos(main.findViewById(R.id.headTeam)));

        List<String> others = new ArrayList<String>();
        // Every R.string field whose name starts with organizer_name is collected, so a new
        // organizer string is expected in the team list without changing this test, though the
        // count of 21 below then changes.
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("organizer_name")) {
                // getInt(null) reads the static resource id, which getString turns into the name.
                others.add(main.getString(field.getInt(null)));
            }
        }
        // removeAll drops by equal text, so any other organizer whose name matches a head's is
        // dropped too.
        others.removeAll(heads);
        Collections.sort(others, new Comparator<String>() {
            public int compare(String a, String b) {
                // The key is the text after the last space, compared ignoring case: a name like
                // "First Last" sorts under "Last", and a name with no space gives lastIndexOf -1
                // and is keyed by the whole name. Collections.sort is stable, so equal surnames
                // keep the order getFields() gave.
                return a.substring(a.lastIndexOf(' ') + 1).compareToIgnoreCase(b.substring(b.lastIndexOf(' ') + 1));
            }
        });
        // Exactly 21 organizers outside the heads; adding or removing an organizer_name string
        // changes this.
        assertEquals(21, others.size());
        assertEquals(others, people(main.findViewById(R.id.team)));
    }

    /** The names of the rows, checking that each shows a picture and some info. */
    private static List<String> people(android.view.View group) {
        List<String> names = new ArrayList<String>();
        // The group must be a ViewGroup whose every child is a row ViewGroup holding avatar, info
        // and name views; a row missing one of them fails with a NullPointerException.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            ViewGroup row = (ViewGroup) ((ViewGroup) group).getChildAt(i);
            // isShown needs the row and all its ancestors to be visible, so a hidden team section
            // fails here.
            assertTrue(row.isShown());
            assertNotNull(((ImageView) row.findViewById(R.id.avatar)).getDrawable());
            assertTrue(((TextView) row.findViewById(R.id.info)).getText().length() > 0);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static List<String> infos(android.view.View group) {
        List<String> infos = new ArrayList<String>();
        // Unlike people(), nothing is checked; the info texts come back in child order.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            infos.add(((TextView) ((ViewGroup) group).getChildAt(i).findViewById(R.id.info)).getText().toString());
        }
        return infos;
    }

    @Test
    public void eachSponsorLogoOpensItsSite() {
        MainActivity main = startApp();
        main.findViewById(R.id.tab_sponsors).performClick();
        // logos and sites are parallel arrays: logos[i] must open sites[i]. The loop runs over
        // logos, so a site without a logo is never checked.
        int[] logos = { R.id.sap, R.id.wv, R.id.alpe, R.id.vittel, R.id.shenker, R.id.azimut,
                R.id.krasnie_holmy, R.id.alp_gruop, R.id.pinarello, R.id.rt, R.id.dalrovel };
        String[] sites = { "http://www.sap.com", "http://www.vw.com", "http://www.alpeconsulting.com/",
                "http://www.vittel.com/", "http://www.dbschenker.com/", "http://azimuthotels.com/",
                "http://www.swissotel.com/hotels/moscow/", "http://www.alp.ru/", "http://www.pinarello.com/",
                "http://rt.com/", "http://www.appstudio.example/" };
        for (int i = 0; i < logos.length; i++) {
            assertTrue(main.findViewById(logos[i]).isShown());
            // performClick returns true only when the logo has a click listener.
            assertTrue(main.findViewById(logos[i]).performClick());
            // Takes the oldest intent started and not yet read; if the click started none, this is
            // null and the next line throws.
            Intent site = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            // The whole URI string is compared, so a trailing slash must match exactly.
            assertEquals(sites[i], site.getDataString());
        }
    }
}
