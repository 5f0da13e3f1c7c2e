/*
 * Robolectric tests of the science-article flow. They cover the MainActivity list with its paging,
 * pull to refresh and filter pop-up, then ContentActivity for reading, comments, menu actions and
 * image blocking, and PostCommentView for login, safe code and posting. Network state is changed
 * through the shadow ConnectivityManager, so later activities must rely on stored list pages,
 * articles and comments. Helpers build ContentActivity from an id array and a current index, wait
 * for its ContentViewer, and read the HTML last given to its WebView. Settings and login go
 * through the application's ExManager configure manager, which the tests also read back.
 */
package com.caldevik.guokereader.ui.scientific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.Comment;
import com.caldevik.guokereader.data.Content;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.ScientificPageData.Channel;
import com.caldevik.guokereader.data.page.ScientificPageData.Summary;
import com.caldevik.guokereader.ui.LoginActivity;
import com.caldevik.guokereader.ui.MainActivity;
import com.caldevik.guokereader.ui.PostCommentView;
import com.caldevik.trd.PullToRefreshListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The article list, its filter, reading, comments, actions and commenting. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesTest extends AppTest {

    /**
     * Access token placed in the login cookie; the last test replaces it with 0000 to get a
     * refused post.
     */
    private static final String TOKEN = "c8023e93131e2a2cca09af611c9a277b0cf67d03";

    private static ExManager ex() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getExManager();
    }

    /**
     * Passing null leaves no active network, which offline() uses; imagesOnWifiOnly passes a
     * connected Wi-Fi NetworkInfo instead.
     */
    private static void network(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    private static void offline() {
        network(null);
    }

    /**
     * Waits for two leading rows plus a first page of 20, a count of 22, and for rows laid out as
     * children, since tests read getChildAt(2).
     */
    private static PullToRefreshListView startList(MainActivity activity) throws Exception {
        final PullToRefreshListView list = (PullToRefreshListView) activity.findViewById(R.id.gr_list_view);
        waitFor(() -> list.getAdapter().getCount() == 22 && list.getChildCount() > 2);
        return list;
    }

    private static Summary row(ListView list, int position) {
        return (Summary) list.getAdapter().getItem(position);
    }

    /**
     * ContentActivity takes parallel arrays of article ids and starred flags, all false here, and
     * current_id as an index into the ids rather than an id.
     */
    private static ContentActivity open(int current, long... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class);
        intent.putExtra("article_ids", ids);
        intent.putExtra("article_starreds", new boolean[ids.length]);
        intent.putExtra("current_id", current);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    private static ContentViewer viewer(ContentActivity activity) throws Exception {
        waitFor(() -> activity.getContentViewer() != null);
        return activity.getContentViewer();
    }

    /**
     * Returns the empty string until the WebView has been given data, so callers can use contains
     * in a wait condition even before the viewer exists.
     */
    private static String page(ContentViewer viewer) {
        return viewer == null || shadowOf(viewer.mWebView).getLastLoadDataWithBaseURL() == null ? ""
                : shadowOf(viewer.mWebView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * The comment list sits in the fragment at layout_frament inside ContentActivity, with one
     * leading row before the comments.
     */
    private static ListView comments(ContentActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.layout_frament)
                .getView().findViewById(R.id.gr_list_view);
    }

    /**
     * Shares are started as chooser intents, and the inner send intent is carried as the
     * EXTRA_INTENT extra.
     */
    private static Intent chosen(Intent chooser) {
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Site page 1 (cached), the list mode, dates, paging to the last page, pull to refresh, tap opens the article. */
    @Test
    public void listPagesRefreshesAndOpens() throws Exception {
        // setting_site_mode 1 selects the row layout checked below: the summary is shown and the
        // image is hidden.
        ex().getConfigureManager().setIntSetting("setting_site_mode", 1);
        // Fingers, not keys: the list keeps its (unselectable) pull header at the top.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final PullToRefreshListView list = startList(activity);
        // Mode 1: summary, no image.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.list_view_item_summary).getVisibility());
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.list_view_item_image).getVisibility());
        // The author line must end with a bar followed by a date in the form yyyy-MM-dd HH:mm.
        assertTrue(((TextView) list.getChildAt(2).findViewById(R.id.list_view_item_author)).getText().toString()
                .matches(".* \\| \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // A pull at the top reloads page 1.
        final Summary shown = row(list, 2);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then move and up at y 2000, all with one timestamp, make a long downward
        // drag at the top of the list.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
        // This is an identity comparison: after the reload, row 2 must be a different Summary
        // object and the count back at 22.
        waitFor(() -> row(list, 2) != shown && list.getAdapter().getCount() == 22);

        // The stand-in holds 48 articles: pages of 20, 20 and 8, no row twice, then no more requests.
        list.setSelection(21);
        // Selecting the last row, 21 and then 41, loads the next page, so counts go 22, 42, then
        // 50, which is 2 + 48.
        waitFor(() -> list.getAdapter().getCount() == 42);
        list.setSelection(41);
        waitFor(() -> list.getAdapter().getCount() == 50);
        java.util.Set<Long> ids = new java.util.HashSet<>();
        for (int i = 2; i < 50; i++) {
            ids.add(row(list, i).id);
        }
        assertEquals(48, ids.size());
        // The log is cleared first, so any onScrollToEnd line ScientificViewer logs after the
        // final selection means a further request was attempted.
        ShadowLog.clear();
        list.setSelection(49);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScientificViewer")) {
            assertFalse(item.msg, item.msg.startsWith("onScrollToEnd"));
        }

        Summary tapped = row(list, 25);
        list.performItemClick(null, 25, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
        // Row 25 is article index 23 after the two leading rows, and the whole loaded list of 48
        // ids is passed with it.
        assertEquals(23, intent.getIntExtra("current_id", -1));
        assertEquals(tapped.id, intent.getLongArrayExtra("article_ids")[23]);
        assertEquals(48, intent.getLongArrayExtra("article_ids").length);

        // Page 1 was cached: offline, the next start shows it.
        final String first = row(list, 2).title;
        // Page 1 is stored under the setting ScientificPageDatasubject with key "key"; the test
        // waits until that text holds the first title before going offline.
        waitFor(() -> ex().getConfigureManager().getStringSetting("ScientificPageDatasubject", "key", "")
                .contains(first));
        offline();
        // A new MainActivity without a network must still reach 22 rows from the stored page and
        // show the same first title.
        ListView again = startList(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(first, row(again, 2).title);
    }

    /** The filter picks a channel (the list reloads with it) and a subject without articles. */
    @Test
    public void filterByChannelAndSubject() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = startList(activity);
        final long before = row(list, 2).id;

        activity.findViewById(R.id.action_bar_filter).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.gridView);
        // layoutType is clicked before grid item 0, the hot channel, is picked, and the pick
        // closes the pop-up.
        popup.getContentView().findViewById(R.id.layoutType).performClick();
        grid.getAdapter().getView(0, null, grid).performClick(); // 热点: hot
        assertFalse(popup.isShowing());
        // The reload is detected by a different first id; after it, every row must list the hot
        // channel.
        waitFor(() -> list.getAdapter().getCount() > 2 && row(list, 2).id != before);
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            boolean hot = false;
            for (Channel c : row(list, i).channels) {
                hot |= c.key.equals("hot");
            }
            assertTrue(hot);
        }

        activity.findViewById(R.id.action_bar_filter).performClick();
        // layoutNumber is clicked before grid item 6 is picked; the empty result leaves only the
        // two leading rows and shows empty_view.
        popup.getContentView().findViewById(R.id.layoutNumber).performClick();
        grid.getAdapter().getView(6, null, grid).performClick(); // 数学: math, no articles
        final View empty = activity.findViewById(R.id.empty_view);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getAdapter().getCount());
    }

    /** The tapped article renders, is recorded, the neighbour loads on a swipe, the cache serves offline. */
    @Test
    public void readSwipeAndCache() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = startList(main);
        final Summary a = row(list, 2), b = row(list, 3);
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        final ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // Rendering is confirmed by the title appearing in the WebView data, and a history record
        // keyed by type and article id must exist for it.
        waitFor(() -> page(activity.getContentViewer()).contains(a.title));
        String key = History.TYPE_SITE_ITEM + ":";
        assertNotNull(History.load(ex().getDataManager(), key + a.id, History.TYPE_SITE_ITEM));

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // Paging to item 1 shows the next article of the id array, b, which must render and be
        // recorded too.
        waitFor(() -> page(activity.getContentViewer()).contains(b.title));
        assertNotNull(History.load(ex().getDataManager(), key + b.id, History.TYPE_SITE_ITEM));

        // The test waits until Content.queryEx finds the stored article, and only then cuts the
        // network and reopens with the same intent.
        waitFor(() -> Content.queryEx(ex().getDataManager(), a.id) != null);
        offline();
        final ContentActivity cached = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        waitFor(() -> page(cached.getContentViewer()).contains(a.title));
    }

    /** Comments load (local, then the site), the panel title counts them, a tap offers share. */
    @Test
    public void commentsCountAndShare() throws Exception {
        // Ids 10006 and 10005 with index 0: the first article's comments show, and paging to item
        // 1 later moves to 10005.
        ContentActivity activity = open(0, 10006, 10005);
        final ListView list = comments(activity);
        final TextView title = (TextView) activity.findViewById(R.id.comment_viewer_textview);
        // The title counts the adapter rows minus the one leading row.
        waitFor(() -> list.getAdapter().getCount() > 14 && title.getText().toString()
                .equals((list.getAdapter().getCount() - 1) + " 条评论"));

        Comment first = (Comment) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the comment's option dialog is share, and the shared text must contain the
        // author's nickname.
        dialog.getListView().performItemClick(null, 0, 0);
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first.author.nickname));

        final int count = list.getAdapter().getCount() - 1;
        // Waits until as many stored comments as were shown can be queried, so the offline reopen
        // can show them all.
        waitFor(() -> Comment.queryEx(ex().getDataManager(), 10006, 1, 99999L).result.size() == count);
        offline();
        final ListView local = comments(open(0, 10006));
        waitFor(() -> local.getAdapter().getCount() == count + 1);

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1); // the next article's comments load
        // This is checked right after paging without waiting, so the progress view is seen while
        // the next article's comments are still loading.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_viewer_progress).getVisibility());
    }

    /** Star/unstar, share, reload, font size, source page and the author card. */
    @Test
    public void articleActions() throws Exception {
        final ContentActivity activity = open(0, 10003);
        // An <h1> in the WebView data means the article body has been rendered.
        waitFor(() -> page(activity.getContentViewer()).contains("<h1>"));
        final ContentViewer viewer = activity.getContentViewer();
        View star = activity.findViewById(R.id.comment_viewer_starred);

        star.performClick();
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // Starring stores collected 1 on the history record and adds the article to ALL_COLLECTED;
        // unstarring empties that list again.
        History h = History.load(ex().getDataManager(), History.TYPE_SITE_ITEM + ":10003", History.TYPE_SITE_ITEM);
        assertEquals(1, h.collected);
        assertEquals(1, History.load(ex().getDataManager(), History.ALL_COLLECTED, 1, 20).size());
        star.performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        assertEquals(0, History.load(ex().getDataManager(), History.ALL_COLLECTED, 1, 20).size());

        activity.findViewById(R.id.comment_viewer_shared).performClick();
        // The shared text must include the content stored on the history record h, which was read
        // before unstarring.
        assertTrue(chosen(shadowOf(activity).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT)
                .contains(h.content));

        activity.findViewById(R.id.comment_viewer_option).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The last loaded data object is kept, so the reload is detected as a new load even if the
        // HTML is the same.
        final Object shown = shadowOf(viewer.mWebView).getLastLoadDataWithBaseURL();
        activity.onMenuItemClick(menu.getMenu().findItem(R.id.action_reload));
        waitFor(() -> shadowOf(viewer.mWebView).getLastLoadDataWithBaseURL() != shown);

        activity.onMenuItemClick(menu.getMenu().findItem(R.id.action_font_size));
        MaterialDialog sizes = (MaterialDialog) ShadowDialog.getLatestDialog();
        final ListView items = sizes.getListView();
        waitFor(() -> items.getChildCount() > 0);
        items.performItemClick(items.getChildAt(0), 0, 0);
        // Item 0 stores setting_font_size 0 (the read default is 2) and re-renders the page with a
        // 25px font.
        assertEquals(0, ex().getConfigureManager().getIntSetting("setting_font_size", 2));
        assertTrue(page(viewer).contains("font-size:  25px"));
        assertTrue(page(viewer).contains("b {color: #"));

        activity.onMenuItemClick(menu.getMenu().findItem(R.id.action_load_src));
        // The source page is opened as a view intent whose data is the article's URL on the site.
        assertEquals("http://www.guokr.com/article/10003",
                shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.onMenuItemClick(menu.getMenu().findItem(R.id.action_author_info));
        Dialog card = ShadowAlertDialog.getLatestAlertDialog();
        final View progress = card.findViewById(R.id.user_card_progress);
        // The author card is filled once its progress view is gone; the account name must be
        // non-empty and the following count digits only.
        waitFor(() -> progress.getVisibility() == View.GONE);
        assertTrue(((TextView) card.findViewById(R.id.user_card_account_name)).getText().length() > 0);
        assertTrue(((TextView) card.findViewById(R.id.user_card_followings)).getText().toString().matches("\\d+"));
    }

    /** The setting "images on Wi-Fi only": the article blocks network images off Wi-Fi and loads them on Wi-Fi. */
    @Test
    public void imagesOnWifiOnly() throws Exception {
        ex().getConfigureManager().setIntSetting("setting_download_image", 0);
        // With setting_download_image 0 and no Wi-Fi, network images are blocked; after a
        // connected Wi-Fi network is set, a newly opened viewer allows them.
        assertTrue(viewer(open(0, 10003)).mWebView.getSettings().getBlockNetworkImage());
        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(viewer(open(0, 10003)).mWebView.getSettings().getBlockNetworkImage());
    }

    /** The menu opens commenting on the article; logging in from there, the safe code shows; an empty comment is skipped; posts, reports failures. */
    @Test
    public void postComment() throws Exception {
        final ContentActivity activity = open(0, 10010);
        // Waiting for the title is needed because the comment screen shows it as Re: followed by
        // the title.
        waitFor(() -> viewer(activity).getTitle() != null);
        activity.findViewById(R.id.comment_viewer_option).performClick();
        activity.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_post_comment));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostCommentView.class.getName(), intent.getComponent().getClassName());
        // PostCommentView receives the article id as a long extra.
        assertEquals(10010, intent.getLongExtra("id", 0));

        final PostCommentView post = Robolectric.buildActivity(PostCommentView.class, intent).setup().get();
        assertEquals("Re:" + activity.getContentViewer().getTitle(),
                ((TextView) post.findViewById(R.id.text_view_post_comment_title)).getText().toString());
        // Without a login, the comment screen first asks to log in, and its positive button starts
        // LoginActivity.
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ask.isShowing());
        Intent login = shadowOf(post).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        ex().getConfigureManager().setLoginInfo("k3m9qa", "_32353_ukey=k3m9qa; _32353_access_token=" + TOKEN);
        // The cookie is set before the result is delivered, so the screen finds a login when the
        // result arrives and then shows the safe code.
        shadowOf(post).receiveResult(login, Activity.RESULT_OK, null);
        waitFor(() -> post.findViewById(R.id.image_view_post_comment_safe_code).getVisibility() == View.VISIBLE
                && post.findViewById(R.id.progress_bar_post_comment_code).getVisibility() == View.GONE);
        // An empty comment is not posted, and the screen stays open.
        post.onPostComment(null);
        assertFalse(post.isFinishing());
        final String text = "nice " + System.nanoTime();
        ((EditText) post.findViewById(R.id.edit_view_post_comment_comment)).setText(text);
        ((EditText) post.findViewById(R.id.edit_view_post_comment_safe_code)).setText("k7w2");
        post.onPostComment(null);
        // Success finishes the screen with the success toast; reopening the article must then list
        // the new comment, found by its nanoTime suffix.
        waitFor(post::isFinishing);
        assertEquals("发表评论成功", ShadowToast.getTextOfLatestToast());

        final ListView list = comments(open(0, 10010));
        waitFor(() -> {
            for (int i = 1; i < list.getAdapter().getCount(); i++) {
                if (((Comment) list.getAdapter().getItem(i)).content.contains(text)) return true;
            }
            return false;
        });

        // With a bad token the safe code still shows, but the site refuses the post, leaving the
        // screen open and the input enabled.
        ex().getConfigureManager().setLoginInfo("k3m9qa", "_32353_ukey=k3m9qa; _32353_access_token=0000");
        // Passing HTML quotes it, and the quote travels as the quto_cm_html extra.
        activity.onPostComment("<p>quoted</p>");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("<p>quoted</p>", intent.getStringExtra("quto_cm_html"));
        final PostCommentView refused = Robolectric.buildActivity(PostCommentView.class, intent).setup().get();
        waitFor(() -> refused.findViewById(R.id.image_view_post_comment_safe_code).getVisibility() == View.VISIBLE);
        final EditText edit = (EditText) refused.findViewById(R.id.edit_view_post_comment_comment);
        edit.setText("refused " + System.nanoTime());
        refused.onPostComment(null);
        waitFor(() -> "发表评论失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
        assertTrue(edit.isEnabled());

        // A page without a token (an article the site lacks) shows the failure instead of fetching again and again.
        final PostCommentView missing = Robolectric.buildActivity(PostCommentView.class, intent.putExtra("id", 99999L)).setup().get();
        // The quoting intent is reused with id 99999; the code-fetch failure toast must appear,
        // and the code progress bar must end up hidden.
        waitFor(() -> "获取验证码失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, missing.findViewById(R.id.progress_bar_post_comment_code).getVisibility());
    }
}
