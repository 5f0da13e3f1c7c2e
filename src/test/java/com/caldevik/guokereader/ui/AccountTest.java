/*
 * Drives the app's screens through Robolectric to check sign-in, history and favorites lists, and
 * settings. Tests seed History records through DataManager, build activities and tap rows the way
 * a user would. They then read state back through ConfigureManager and History.load, or from the
 * intents the activities start. Drawer sections are opened by clicking the navigation list and
 * waiting until the current fragment shows the wanted section and has a view. Settings are opened
 * as an activity started for a result, and tests pass a result code back to MainActivity by hand
 * so it reloads. Many checks wait with waitFor because lists and dialogs fill in asynchronously.
 */
package com.caldevik.guokereader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldevik.common.page.ConfigureManager;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.DataManager;
import com.caldevik.guokereader.ui.group.post.GroupViewer;
import com.caldevik.guokereader.ui.group.post.PostViewer;
import com.caldevik.guokereader.ui.scientific.ContentActivity;
import com.caldevik.guokereader.ui.settings.SettingsActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Looks the manager up from the application on each call instead of keeping it in a field.
     */
    private static ExManager ex() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getExManager();
    }

    /**
     * Waits on both the section_number argument and a created view, because the fragment swap and
     * its view creation happen after the click returns.
     */
    private static ListView openSection(MainActivity activity, int section) throws Exception {
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, section, 0);
        waitFor(() -> activity.getCurrentFragment().getArguments().getInt("section_number") == section
                && activity.getCurrentFragment().getView() != null);
        return (ListView) activity.getCurrentFragment().getView().findViewById(R.id.gr_list_view);
    }

    /** Taps row pos of a list (preferences or a dialog's choices) as the user would. */
    private static void tap(ListView list, int pos) {
        // Builds the row's view and passes it in, unlike the performItemClick(null, ...) calls
        // elsewhere, so a listener that reads the clicked view gets a real one.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, 0);
    }

    private static String summary(ListView prefs, int pos) {
        // String.valueOf turns a null summary into "null" instead of throwing.
        return String.valueOf(((android.preference.Preference) prefs.getAdapter().getItem(pos)).getSummary());
    }

    /**
     * The drawer's settings entry starts SettingsActivity for a result rather than swapping a
     * fragment. The test builds that activity from the captured intent and waits until all 8
     * preferences are in the list.
     */
    private static SettingsActivity openSettings(MainActivity main) throws Exception {
        ((ListView) main.findViewById(R.id.navigation_drawer)).performItemClick(null, MainActivity.FRAGMENT_SETTING, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        final ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        waitFor(() -> prefs.getAdapter() != null && prefs.getAdapter().getCount() == 8);
        return settings;
    }

    /** The resource ids a history list shows, sorted. */
    private static String listed(ListView list) {
        // The TreeSet sorts the ids, so the comparison does not depend on row order. Rows start
        // after the header views, which are not History items.
        java.util.TreeSet<String> ids = new java.util.TreeSet<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            ids.add(((History) list.getAdapter().getItem(i)).resourceId);
        }
        return String.join(" ", ids);
    }

    private static MaterialDialog dialog() {
        // Assumes the latest dialog is a MaterialDialog; any other kind throws ClassCastException
        // here.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The sign-in page hands its cookie to the app, which stores user key and cookie. */
    @Test
    public void loginStoresUserKeyAndCookie() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webView1);
        assertEquals(LoginActivity.LOGIN, shadowOf(web).getLastLoadedUrl());

        // The page's form, as the WebView would send it.
        HttpURLConnection c = (HttpURLConnection) new URL(LoginActivity.LOGIN).openConnection();
        // Redirects are not followed, so the 302 and its Set-Cookie headers stay visible to the
        // test.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("username=linjian&password=pass-linjian".getBytes("UTF-8"));
        }
        assertEquals(302, c.getResponseCode());
        // Puts the cookies into the WebView cookie store, where the app reads them once the
        // redirect is seen.
        for (String cookie : c.getHeaderFields().get("Set-Cookie")) {
            CookieManager.getInstance().setCookie("http://m.guokr.com/", cookie);
        }
        // Starting to load the redirect target is what makes the activity take the stored cookie
        // and finish.
        shadowOf(web).getWebViewClient().onPageStarted(web, c.getHeaderField("Location"), null);

        assertTrue(activity.isFinishing());
        ConfigureManager config = ex().getConfigureManager();
        assertEquals("k3m9qa", config.getUserKey());
        assertTrue(config.isUserLogin());
        assertEquals("c8e1519e631691ec2366e4532f4a8045dd71870f", config.getAccessToken());
    }

    /** Opening an article, a group and a post records them; History lists them newest first and opens them. */
    @Test
    public void historyListsAndOpensRecords() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView articles = (ListView) main.findViewById(R.id.gr_list_view);
        waitFor(() -> articles.getAdapter().getCount() > 2);
        long articleId = ((com.caldevik.guokereader.data.page.ScientificPageData.Summary) articles.getAdapter().getItem(2)).id;
        articles.performItemClick(null, 2, 0);
        shadowOf(main).getNextStartedActivity();
        // Without the pause, the records could share a timestamp and the newest-first order would
        // not be fixed.
        Thread.sleep(1100); // records are dated to the second
        ExManager.startGroupViewer(main, "group-title", "201");
        Robolectric.buildActivity(GroupViewer.class, shadowOf(main).getNextStartedActivity()).setup();
        Thread.sleep(1100);
        ExManager.startPostViewer(main, "300001", "post-title", "201", "group-title", "");
        Robolectric.buildActivity(PostViewer.class, shadowOf(main).getNextStartedActivity()).setup();

        ListView list = openSection(main, MainActivity.FRAGMENT_HISTORY);
        waitFor(() -> list.getAdapter().getCount() == list.getHeaderViewsCount() + 3);
        int first = list.getHeaderViewsCount();
        // Newest first: the post (type 1, group and post id), then the group (type 2), then the
        // article (type 0).
        String[] ids = {"1:201:300001", "2:201", "0:" + articleId};
        for (int i = 0; i < 3; i++) {
            History h = (History) list.getAdapter().getItem(first + i);
            assertEquals(ids[i], h.resourceId);
            // Records made moments ago show this relative label instead of a full date.
            assertEquals("刚刚", h.date);
        }
        list.performItemClick(null, first, 0);
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(PostViewer.class.getName(), post.getComponent().getClassName());
        assertEquals("300001", post.getStringExtra("postId"));
        assertEquals("201", post.getStringExtra("groupId"));
        list.performItemClick(null, first + 1, 0);
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupViewer.class.getName(), group.getComponent().getClassName());
        // The group viewer gets groupId as an int extra, while the post viewer got it as a String.
        assertEquals(201, group.getIntExtra("groupId", 0));
        list.performItemClick(null, first + 2, 0);
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(articleId, article.getLongArrayExtra("article_ids")[0]);
    }

    /** Favorites lists only collected records; a row's star toggles and saves, keeping the record's date. */
    @Test
    public void favoritesStarToggles() throws Exception {
        DataManager dm = ex().getDataManager();
        // The extra true marks the record as collected; the article record below has no such flag
        // and must not appear under favorites.
        History.create("group-title", "post-title", "1:201:300002", History.TYPE_GROUP_ITEM, true, dm);
        History.create("site", "article-title", "0:10002", History.TYPE_SITE_ITEM, dm);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openSection(main, MainActivity.FRAGMENT_FAV);
        int first = list.getHeaderViewsCount();
        waitFor(() -> list.getAdapter().getCount() == first + 1);
        assertEquals("1:201:300002", ((History) list.getAdapter().getItem(first)).resourceId);

        View star = list.getAdapter().getView(first, null, list).findViewById(R.id.list_view_item_collected);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        History saved = History.load(dm, "1:201:300002", History.TYPE_GROUP_ITEM);
        assertEquals(0, saved.collected);
        // After the toggle is saved, the stored date is still the full two-digit date-time, not
        // replaced by a relative label.
        assertTrue(saved.date, saved.date.matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        star.performClick();
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(1, History.load(dm, "1:201:300002", History.TYPE_GROUP_ITEM).collected);
    }

    /** The filter lists the favorites of the chosen kind and marks it; History shows no filter. */
    @Test
    public void favoritesFilterByKind() throws Exception {
        DataManager dm = ex().getDataManager();
        History.create("site", "article-title", "0:10004", History.TYPE_SITE_ITEM, true, dm);
        History.create("group-title", "", "2:201", History.TYPE_GROUP, true, dm);
        History.create("group-title", "post-title", "1:201:300003", History.TYPE_GROUP_ITEM, true, dm);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = openSection(main, MainActivity.FRAGMENT_FAV);
        // Indexed by filter choice: 0 all kinds, 1 site articles, 2 groups, 3 group posts.
        String[] kinds = {"0:10004 1:201:300003 2:201", "0:10004", "2:201", "1:201:300003"};
        waitFor(() -> listed(list).equals(kinds[0]));
        // Ends on choice 0, so the test also checks that returning to all kinds lists every
        // favorite again.
        for (int kind : new int[] {1, 2, 3, 0}) {
            main.findViewById(R.id.action_bar_filter).performClick();
            android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            assertEquals(main.getResources().getColor(R.color.mini_month_today_outline_color),
                    ((android.graphics.drawable.ColorDrawable) popup.getBackground()).getColor());
            ListView menu = (ListView) popup.getContentView();
            assertEquals(4, menu.getAdapter().getCount());
            menu.layout(0, 0, 480, 192); // as a device lays the shown list out
            tap(menu, kind);
            // The chosen row shows the selected mark.
            assertEquals(View.VISIBLE, menu.getAdapter().getView(kind, null, menu).findViewById(R.id.image_view_selected).getVisibility());
            waitFor(() -> listed(list).equals(kinds[kind]));
        }
        openSection(main, MainActivity.FRAGMENT_HISTORY);
        assertEquals(View.GONE, main.findViewById(R.id.action_bar_filter).getVisibility());
    }

    /** Choices store their index and summary; list mode gives result 2 and the section reloads in it (summaries, then cards); font type gives 1. */
    @Test
    public void settingsChoicesReloadSection() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView articles = (ListView) main.findViewById(R.id.gr_list_view);
        waitFor(() -> articles.getAdapter().getCount() > 2);
        // In the default picture mode, list rows hide the summary.
        assertEquals(View.GONE, articles.getAdapter().getView(2, null, articles)
                .findViewById(R.id.list_view_item_summary).getVisibility());
        SettingsActivity settings = openSettings(main);
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        ConfigureManager config = ex().getConfigureManager();

        assertEquals("图片模式", summary(prefs, 3));
        tap(prefs, 3);
        tap(dialog().getListView(), 1);
        // The chosen index is stored under setting_site_mode.
        assertEquals(1, config.getIntSetting("setting_site_mode", 0));
        assertEquals("摘要模式", summary(prefs, 3));
        assertEquals(2, shadowOf(settings).getResultCode());
        // Passes result 2 back to MainActivity as the returning settings screen would, which makes
        // it reload the article list in the new mode.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), 2, null);
        waitFor(() -> articles.getAdapter().getCount() > 2 && articles.getAdapter().getView(2, null, articles)
                .findViewById(R.id.list_view_item_summary).getVisibility() == View.VISIBLE);
        // Card mode shows on return, with image and summary.
        tap(prefs, 3);
        tap(dialog().getListView(), 2);
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), 2, null);
        // Card mode builds rows as FrameLayouts, so the row type shows when the reload has taken
        // effect.
        waitFor(() -> articles.getAdapter().getCount() > 2
                && articles.getAdapter().getView(2, null, articles) instanceof android.widget.FrameLayout);
        View card = articles.getAdapter().getView(2, null, articles);
        assertEquals(View.VISIBLE, card.findViewById(R.id.list_view_item_image).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.list_view_item_summary).getVisibility());

        assertEquals("系统字体", summary(prefs, 1));
        assertTrue(config.getUseSystemFont());
        tap(prefs, 1);
        tap(dialog().getListView(), 1);
        assertEquals("应用字体", summary(prefs, 1));
        assertFalse(config.getUseSystemFont());
        // The result code holds the latest change, so the font choice replaces the earlier result
        // 2 with 1.
        assertEquals(1, shadowOf(settings).getResultCode());
    }

    /** About, donation, clear cache (tables cleared at the next start) and check for update, also when the screen is left first. */
    @Test
    public void settingsActions() throws Exception {
        // Seeds a record so the clear-cache step has something to remove.
        History.create("site", "article-title", "0:10003", History.TYPE_SITE_ITEM, ex().getDataManager());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = openSettings(main);
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        ConfigureManager config = ex().getConfigureManager();

        tap(prefs, 7);
        assertEquals(settings.getString(R.string.setting_other_about_message), dialog().getContentView().getText().toString());
        tap(prefs, 6);
        // The donation dialog's negative button opens a view intent.
        dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        tap(prefs, 5);
        waitFor(() -> "已经是最新版了!".equals(dialog().getContentView().getText().toString()));

        assertFalse(config.isClearFlag());
        tap(prefs, 4);
        // Clearing only sets a flag and closes the dialog; the stored records are kept until the
        // next start.
        waitFor(() -> config.isClearFlag() && !dialog().isShowing());
        assertTrue(History.load(ex().getDataManager(), "0:10003", History.TYPE_SITE_ITEM) != null);
        // Building a new ExManager stands for the next start. That start clears the tables and
        // resets the flag.
        new ExManager(RuntimeEnvironment.getApplication());
        assertNull(History.load(ex().getDataManager(), "0:10003", History.TYPE_SITE_ITEM));
        assertFalse(config.isClearFlag());

        // Leaving the screen before the update check answers: the answer shows nothing.
        ActivityController<SettingsActivity> left = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView leftPrefs = (ListView) left.get().findViewById(android.R.id.list);
        waitFor(() -> leftPrefs.getAdapter() != null && leftPrefs.getAdapter().getCount() == 8);
        tap(leftPrefs, 5);
        MaterialDialog checking = dialog();
        // The screen is destroyed while the update check is still pending, and the looper is then
        // run for a second so the answer can arrive.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The latest dialog is still the checking one, so the late answer opened no new dialog.
        assertEquals(checking, dialog());
    }
}
