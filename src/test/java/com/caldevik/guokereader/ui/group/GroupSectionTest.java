/*
 * Robolectric tests of MainActivity's Group section. The helper page() selects the section,
 * switches its ViewPager with an action-bar button and waits until that page's list holds the
 * wanted rows. The tests then check the rows, paging, the rank-tag drop-down and the activities a
 * tap starts. The last test recreates the activity from saved state while Settings is open and
 * delivers the Settings result before resume.
 */
package com.caldevik.guokereader.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.page.GroupMainPageData.GroupItem;
import com.caldevik.guokereader.data.page.GroupRankPageData.RankItem;
import com.caldevik.guokereader.ui.GroupFragment;
import com.caldevik.guokereader.ui.MainActivity;
import com.caldevik.guokereader.ui.group.post.PostViewer;

import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Group section of MainActivity: hot posts (GroupMain) and the group list (GroupRank). */
@RunWith(RobolectricTestRunner.class)
public class GroupSectionTest extends AppTest {
    /**
     * Set by page() so the tests can click action-bar views and read the intents the activity
     * started; each call replaces it with a new activity.
     */
    MainActivity activity;

    /** Opens the Group section and returns the list of the pager's page, once it has rows. */
    ListView page(int n, int rows) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationDrawerItemSelected(MainActivity.FRAGMENT_TEAM_VIEWER);
        waitFor(() -> activity.getCurrentFragment() instanceof GroupFragment);
        final ViewPager pager = (ViewPager) activity.getCurrentFragment().getView().findViewById(R.id.pager);
        final Fragment page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(n);
        // n picks the page and its button: 0 is the hot-posts page with action_bar_hot_comment, 1
        // the group list with action_bar_all_group.
        activity.findViewById(n == 0 ? R.id.action_bar_hot_comment : R.id.action_bar_all_group).performClick();
        waitFor(() -> pager.getCurrentItem() == n && page.getView() != null);
        final ListView list = (ListView) page.getView().findViewById(R.id.gr_list_view);
        // Each list has two leading rows before the data, so 20 rows means waiting for a count of
        // 22, and data positions in the tests start at 2.
        waitFor(() -> list.getAdapter().getCount() == rows + 2);
        return list;
    }

    /** Hot posts with their pictures, 20 a page up to MAX_PAGE pages; a tap opens the post. */
    @Test
    public void hotPostsPageAndOpen() throws Exception {
        final ListView list = page(0, 20);
        int pictures = 0;
        // For each data row, the image view must be visible exactly when the item has images, and
        // at least one row must have one.
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            boolean has = ((GroupItem) list.getAdapter().getItem(i)).images != null;
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(has, row.findViewById(R.id.list_view_item_image).getVisibility() == View.VISIBLE);
            pictures += has ? 1 : 0;
        }
        assertTrue(pictures > 0);
        // Two leading rows plus MAX_PAGE full pages of 20; for example, a MAX_PAGE of 5 would give
        // 102.
        final int full = GroupMain.MAX_PAGE * 20 + 2;
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() == full;
        });
        // Scrolling to the last row again once the count is full must not load another page; the
        // count check after it confirms the list stays at full.
        list.setSelection(full - 1);
        waitFor(() -> list.getLastVisiblePosition() == full - 1);
        assertEquals(full, list.getAdapter().getCount());
        HashSet<String> ids = new HashSet<>();
        for (int i = 2; i < full; i++) {
            ids.add(((GroupItem) list.getAdapter().getItem(i)).id);
        }
        // As many distinct ids as data rows shows that no page was appended twice.
        assertEquals(full - 2, ids.size());

        GroupItem first = (GroupItem) list.getAdapter().getItem(2);
        list.performItemClick(null, 2, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostViewer.class.getName(), started.getComponent().getClassName());
        // The post viewer receives the row's post id and group id as string extras.
        assertEquals(first.id, started.getStringExtra("postId"));
        assertEquals(first.groupId, started.getStringExtra("groupId"));
    }

    /** A rank tag from the drop-down reloads the list and is kept; the fifth entry opens search; a tap opens the group. */
    @Test
    public void groupRankTagsSearchAndOpen() throws Exception {
        final ListView list = page(1, 10);
        activity.findViewById(R.id.action_bar_filter).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView().findViewById(R.id.listView);
        // The drop-down has five entries; index 3 is a rank tag and index 4, the fifth, starts
        // search.
        assertEquals(5, menu.getAdapter().getCount());
        menu.getAdapter().getView(3, null, menu).performClick();
        assertFalse(popup.isShowing());
        // The chosen tag index is stored under the rank_tag setting, and tapping it closes the
        // pop-up.
        assertEquals(3, ((MainApplication) RuntimeEnvironment.getApplication()).getExManager()
                .getConfigureManager().getIntSetting("rank_tag", 0));
        // "popular" comes 5 a page and loads more on scrolling.
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            // Twelve data rows plus the two leading ones; scrolling sits inside the condition, so
            // each check moves to the newest last row.
            return list.getAdapter().getCount() == 12 + 2;
        });
        RankItem first = (RankItem) list.getAdapter().getItem(2);
        assertEquals("1", first.rankNum);

        activity.findViewById(R.id.action_bar_filter).performClick();
        menu.getAdapter().getView(4, null, menu).performClick();
        // Search is started as a group screen with groupId -1.
        assertEquals(-1, shadowOf(activity).getNextStartedActivity().getIntExtra("groupId", 0));
        list.performItemClick(null, 2, 0);
        Intent group = shadowOf(activity).getNextStartedActivity();
        // RankItem holds groupId as a string while the started intent carries it as an int, so the
        // parsed value must match.
        assertEquals(Integer.parseInt(first.groupId), group.getIntExtra("groupId", 0));
        assertEquals(first.title, group.getStringExtra("groupName"));
    }

    /** Settings from the Group section: the activity, recreated while Settings was open, gets the reload before its pages exist. */
    @Test
    public void settingsReloadAfterRecreate() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView drawer = (ListView) controller.get().findViewById(R.id.navigation_drawer);
        drawer.performItemClick(null, MainActivity.FRAGMENT_TEAM_VIEWER, 0);
        drawer.performItemClick(null, MainActivity.FRAGMENT_SETTING, 0);
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Bundle state = new Bundle();
        // The first activity saves its state into the Bundle and is destroyed while Settings is
        // open; a new one is then built from that Bundle up to postCreate without resume.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).create(state).start().postCreate(state);
        // The Settings result is delivered with request code 1 before resume; after resume the
        // restored section must still be GroupFragment.
        shadowOf(controller.get()).receiveResult(settings, 1, null);
        assertTrue(controller.resume().get().getCurrentFragment() instanceof GroupFragment);
    }
}
