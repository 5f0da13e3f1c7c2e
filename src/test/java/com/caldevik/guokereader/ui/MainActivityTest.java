/*
 * Robolectric test of MainActivity's navigation drawer. The activity starts on ScientificViewer,
 * then the drawer is opened and the history and settings entries are clicked by position. The
 * chosen section is stored under Guoke.CONFIG_SELECT_POS, so a fresh activity reopens it. The
 * settings entry starts SettingsActivity for a result and leaves the shown fragment unchanged.
 */
package com.caldevik.guokereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.Guoke;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.ui.scientific.ScientificViewer;
import com.caldevik.guokereader.ui.settings.HistoryViewer;
import com.caldevik.guokereader.ui.settings.SettingsActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    /** The drawer switches sections, keeps the last one and sends Settings to its activity. */
    @Test
    public void drawerSwitchesAndKeepsSections() throws Exception {
        // setup() runs create, start, postCreate, resume and visible, so the default fragment is
        // already attached when it is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getCurrentFragment() instanceof ScientificViewer);

        activity.showNavigationDrawer();
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        waitFor(() -> drawer.isDrawerOpen(Gravity.START));

        ListView sections = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The drawer list holds five entries, and MainActivity's FRAGMENT_* constants serve as
        // their positions in it.
        assertEquals(5, sections.getCount());
        sections.performItemClick(null, MainActivity.FRAGMENT_HISTORY, 0);
        // The fragment change may be posted to the main looper; idling it for 100 ms lets the
        // change run before the fragment is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.getCurrentFragment() instanceof HistoryViewer);

        sections.performItemClick(null, MainActivity.FRAGMENT_SETTING, 0);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.getCurrentFragment() instanceof HistoryViewer);

        // The next start opens the section chosen last.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals(MainActivity.FRAGMENT_HISTORY,
                app.getExManager().getConfigureManager().getIntSetting(Guoke.CONFIG_SELECT_POS, 0));
        // A second activity in the same application reads the stored position rather than the
        // default 0, so it opens on HistoryViewer.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.getCurrentFragment() instanceof HistoryViewer);
    }
}
