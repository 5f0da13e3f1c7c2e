/*
 * Exercises GuoKeManager, its RequestManager and the application's DataManager against the answers
 * the test environment serves, under AppTest's paused main looper. Each call gets a fresh Answer,
 * and each check waits on it with await, because answers arrive only while the looper is idled.
 * Saves mostly run off the calling thread, so tests also use waitFor until a row appears before
 * reading local storage.
 */
package com.caldevik.guokereader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.caldevik.common.page.ConfigureManager;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.GuoKeManager;
import com.caldevik.guokereader.data.page.DataManager;
import com.caldevik.guokereader.network.GuokeParser;
import com.caldevik.guokereader.network.RequestManager;
import com.caldevik.guokereader.ui.settings.SettingsActivity;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** GuoKeManager, its RequestManager and the DataManager saves, made as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class GuoKeManagerTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GuoKeManager gm = new GuoKeManager(app);
    private final DataManager dm = gm.getDataManager();
    private final RequestManager rm = gm.getRequestManager();
    private final ExManager ex = ((MainApplication) app).getExManager();
    private final DataManager store = ex.getDataManager();

    /** Site summaries from the site (saved), then the same ones from local storage, by site and page. */
    @Test
    public void summariesFromNetworkThenLocal() throws Exception {
        // Any object serves as the task; the check is only that the same reference comes back in
        // the answer.
        Object task = new Object();
        Answer a = new Answer();
        gm.getSiteSummaryFromNetwork("all", 1, a, task);
        assertSame(task, a.await().task);
        String net = a.ids();
        assertEquals(10, net.split(" ").length);
        // The test waits for the page's last id to be stored, taking that as the sign the network
        // save has reached local storage.
        final long last = Long.parseLong(net.substring(net.lastIndexOf(' ') + 1));
        waitFor(() -> Summary.queryEx(dm, last) != null);

        gm.getSiteSummaryFromLocal("all", 1, a = new Answer(), task);
        assertSame(task, a.await().task);
        assertEquals(net, a.ids());
        Summary first = (Summary) ((ArrayList<?>) a.extend).get(0);
        // Page 2 of "all" is empty, because only the ten summaries of page 1 were fetched.
        gm.getSiteSummaryFromLocal("all", 2, a = new Answer(), task);
        assertEquals("", a.await().ids());
        // The first summary is also the newest of its own site, so it must lead that site's
        // filtered list.
        gm.getSiteSummaryFromLocal(first.site_key, 1, a = new Answer(), task);
        assertTrue(a.await().ids().startsWith(first.id + ""));
        for (Object s : (ArrayList<?>) a.extend) assertEquals(first.site_key, ((Summary) s).site_key);
    }

    /** Content, comments and user info from the site and then from local storage; unknown ids fail. */
    @Test
    public void contentCommentsAndUserInfo() throws Exception {
        Answer a = new Answer();
        gm.getSiteContentFromNetwork(10001, a);
        assertEquals(10001, ((Content) a.await().extend).id);
        // The answer can come before the save finishes, so the local read waits for the row first.
        waitFor(() -> Content.queryEx(dm, 10001) != null);
        gm.getSiteContentFromLocal(10001, a = new Answer());
        assertEquals(10001, ((Content) a.await().extend).id);
        // An id the site does not know answers with result 1 and null data.
        gm.getSiteContentFromNetwork(99999, a = new Answer());
        assertEquals(1, a.await().result);
        assertNull(a.extend);

        // A row first stored from a comment takes the detailed reply; a later comment keeps it.
        Author brief = new Author();
        brief.ukey = "v2c6hs";
        Author.saveEx(dm, brief);
        gm.getUserInfo("v2c6hs", false, a = new Answer());
        assertEquals("夜观星象", ((Author) a.await().extend).nickname);
        // ex_date_created is filled only from the detailed reply, so its presence shows that save
        // has finished.
        waitFor(() -> Author.queryEx(dm, "v2c6hs").ex_date_created != null);
        Author.saveEx(dm, brief);
        // Although brief is saved over the row again, the answer still carries the detailed fields
        // kept from the earlier reply.
        gm.getUserInfo("v2c6hs", true, a = new Answer());
        assertEquals("夜观星象", ((Author) a.await().extend).nickname);
        assertEquals("2012-04-09T09:13", ((Author) a.extend).ex_date_created);

        // Page 2 starts at offset 10, so it holds min(10, total − 10) comments; with a total of
        // 14, it holds 4.
        gm.getSiteCommentsFromNetwork(10006, 2, a = new Answer());
        final Comment.CommentResult net = (Comment.CommentResult) a.await().extend;
        assertEquals(10, net.offset);
        assertTrue(net.total >= 14);
        assertEquals(Math.min(10, net.total - 10), net.result.size());
        // The network call's comments are read back as page 1 of local storage, so the local total
        // matches the fetched page's size.
        waitFor(() -> Comment.queryEx(dm, 10006, 1, 10).total == net.result.size());
        gm.getSiteCommentsFromLocal(10006, 1, a = new Answer());
        assertEquals(net.result.size(), ((Comment.CommentResult) a.await().extend).result.size());
    }

    /** An article's content, comments and author, asked at once, all answer though garbage is collected first. */
    @Test
    public void answersOutliveGarbageCollection() throws Exception {
        // All three requests are in flight before any wait, so awaitAfterGc collects garbage while
        // they are pending. The answers must still arrive, which checks that pending requests and
        // their callbacks stay reachable.
        Answer content = new Answer(), comments = new Answer(), author = new Answer();
        gm.getSiteContentFromNetwork(10003, content);
        gm.getSiteCommentsFromNetwork(10003, 1, comments);
        gm.getUserInfo("v2c6hs", false, author);
        assertEquals(10003, ((Content) content.awaitAfterGc().extend).id);
        assertEquals(RequestManager.RequestCallback.SUCCESS, comments.await().result);
        assertEquals("夜观星象", ((Author) author.await().extend).nickname);
    }

    /** clearData empties the tables when the app's managers are next made; showSettings opens Settings. */
    @Test
    public void clearDataAndShowSettings() throws Exception {
        Answer a = new Answer();
        gm.getSiteContentFromNetwork(10002, a);
        a.await();
        waitFor(() -> Content.queryEx(dm, 10002) != null);
        // clearData only sets the flag. The tables are emptied when a new ExManager is made, and
        // that also clears the flag.
        gm.clearData();
        assertTrue(gm.getConfigureManager().isClearFlag());
        new ExManager(app);
        assertNull(Content.queryEx(dm, 10002));
        assertFalse(gm.getConfigureManager().isClearFlag());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 7 is an arbitrary request code; the started intent must carry it unchanged.
        gm.showSettings(activity, 7);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
    }

    /**
     * Key-value pairs joined by "; ", with the second key ending in access_token, which is the
     * form ConfigureManager.getAccessToken searches for.
     */
    private static final String LOGIN = "_32353_ukey=k3m9qa; _32353_access_token=c8e1519e631691ec2366e4532f4a8045dd71870f";
    private static final String PAGE = "http://www.guokr.com/article/10042/";

    /** get, postComment and postPages answer through the String callbacks; the sync get/post pair too. */
    @Test
    public void asyncCallsAnswer() throws Exception {
        Answer a = new Answer();
        rm.get("http://apis.guokr.com/minisite/article/10002.json", a, "test", false);
        assertEquals(RequestManager.RequestCallback.SUCCESS, a.await().result);
        // extend carries the raw JSON text; the match uses the spacing of the served body.
        assertTrue(((String) a.extend).contains("\"id\": 10002"));
        rm.get("http://apis.guokr.com/minisite/article/99999.json", a = new Answer(), "test", false);
        assertEquals(RequestManager.RequestCallback.FAILURE, a.await().result);
        assertNull(a.extend);

        StringBuilder session = new StringBuilder();
        // The synchronous GET fills session with the sessionid cookie, and its HTML yields the
        // csrf token and captcha value that the posts need.
        String html = rm.getByDefaultHttpClient(PAGE, session, false);
        assertTrue(session.toString().matches("sessionid=\\w+"));
        String csrf = GuokeParser.parse_csrf_token(html);
        String rand = GuokeParser.parse_captcha_rand(html);
        // nanoTime makes each run's text unique, so the contains checks cannot match a comment
        // left by an earlier run.
        String text = "async comment " + System.nanoTime();
        // Without a login cookie the post fails; after setUserCookie(LOGIN), the same post
        // succeeds and echoes the text.
        rm.postComment(10042, text, "", csrf, rand, null, a = new Answer());
        assertEquals(RequestManager.RequestCallback.FAILURE, a.await().result);
        gm.getConfigureManager().setUserCookie(LOGIN);
        rm.postComment(10042, text, "", csrf, rand, "quoted", a = new Answer());
        assertEquals(RequestManager.RequestCallback.SUCCESS, a.await().result);
        assertTrue(((String) a.extend).contains(text));

        RequestParams params = new RequestParams();
        params.put("csrf_token", csrf);
        params.put("reply", text + " again");
        rm.postPages(PAGE, null, params, true, a = new Answer());
        // postPages answers with the HTTP status code, which is 200 here.
        assertEquals(200, a.await().result);
        assertTrue(((String) a.extend).contains(text + " again"));
        // A reply made of a single space is refused, and the call answers FAILURE.
        params.put("reply", " ");
        rm.postPages(PAGE, null, params, true, a = new Answer());
        assertEquals(RequestManager.RequestCallback.FAILURE, a.await().result);

        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("csrf_token", csrf));
        pairs.add(new BasicNameValuePair("reply", text + " sync"));
        // The synchronous post takes the session cookie string directly. With the last argument
        // false, the reply asks for a login instead.
        String answer = rm.postByDefaultHttpClient(PAGE, pairs, session.toString(), true);
        assertTrue(answer, answer.contains("\"ok\": true") && answer.contains(text + " sync"));
        assertTrue(rm.postByDefaultHttpClient(PAGE, pairs, session.toString(), false).contains("login required"));
    }

    /** getImageByURL downloads and stores an image, then answers from the stored file, offline too. */
    @Test
    public void imagesFromSiteThenStore() throws Exception {
        String url = "http://img2.guokr.com/article/10003/figure-1.png";
        File stored = new File(RequestManager.IMAGE_FOLDER + RequestManager.getLocalName(url));
        // Deleting first makes the first call start with no stored file, whatever earlier runs
        // left behind.
        stored.delete();
        Answer a = new Answer();
        // With the second argument true and no stored file, the call fails instead of downloading.
        // With false, it downloads and stores the image.
        rm.getImageByURL(url, true, a);
        assertEquals(RequestManager.RequestCallback.FAILURE, a.await().result);
        rm.getImageByURL(url, false, a = new Answer());
        assertEquals(RequestManager.RequestCallback.SUCCESS, a.await().result);
        assertTrue(a.extend instanceof Bitmap);
        assertTrue(stored.length() > 0);
        rm.getImageByURL(url, true, a = new Answer());
        assertEquals(RequestManager.RequestCallback.SUCCESS, a.await().result);
        assertTrue(a.extend instanceof Bitmap);
        // A URL the site does not serve fails even with downloads allowed.
        rm.getImageByURL("http://www.guokr.com/none/figure.png", false, a = new Answer());
        assertEquals(RequestManager.RequestCallback.FAILURE, a.await().result);
        // Offline, the stored image still answers.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rm.getImageByURL(url, true, a = new Answer());
        assertTrue(a.await().extend instanceof Bitmap);
    }

    /**
     * Lists one page of a site through the application's DataManager and returns the ids as a
     * space-separated string.
     */
    private String list(String site, int page) throws Exception {
        Answer a = new Answer();
        store.getArticleListBySite(site, page, a);
        return a.await().ids();
    }

    /** syncSave stores on the calling thread, asyncSave and updateStatus on their own; the lists honour them, GuoKeManager's too. */
    @Test
    public void savesAndListsBySiteAndViewType() throws Exception {
        ArrayList<Summary> summaries = new ArrayList<Summary>();
        // Thirteen summaries dated day by day in step with their id, so a larger id is newer;
        // every one except id 13 belongs to site fact.
        for (int i = 1; i <= 13; i++) {
            Summary s = new Summary();
            s.id = i;
            s.site_key = i == 13 ? "diy" : "fact";
            s.date_published = String.format("2015-01-%02dT08:00", i);
            s.author.ukey = s.author_ukey = "k3m9qa";
            summaries.add(s);
        }
        // Status rows are made for the summaries first, because the lists read status and summary
        // rows together.
        Status.fill(store, summaries);
        // syncSave has stored the rows by the time it returns, so the next assert needs no wait.
        store.syncSave(DataManager.TYPE_SUMMARY_LIST, summaries);
        assertNotNull(Summary.queryEx(store, 13));
        ArrayList<Comment> comments = new ArrayList<Comment>();
        for (int i = 1; i <= 2; i++) {
            Comment c = new Comment();
            c.id = i;
            c.content_id = 12;
            c.date_created = "2015-01-0" + i + "T09:00";
            c.author.ukey = c.author_ukey = "p8x2wd";
            comments.add(c);
        }
        store.syncSave(DataManager.TYPE_COMMENTS_LIST, comments);
        assertEquals(2, Comment.queryEx(store, 12, 1, 10).result.size());

        final Content content = new Content();
        content.id = 12;
        content.content = "text";
        // asyncSave stores on its own thread, hence the wait before the row is read.
        store.asyncSave(DataManager.TYPE_CONTENT, content);
        waitFor(() -> Content.queryEx(store, 12) != null);

        final Status starred = Status.queryEx(store, 3);
        starred.starred = 1;
        store.updateStatus(starred);
        final Status commented = Status.queryEx(store, 5);
        commented.postcomment = 1;
        store.updateStatus(commented);
        waitFor(() -> Status.queryEx(store, 3).starred == 1 && Status.queryEx(store, 5).postcomment == 1);

        // Ten per page, newest first. fact holds ids 1 to 12, so page 1 runs from 12 down to 3 and
        // page 2 holds 2 and 1; "all" adds 13 at the top.
        assertEquals("12 11 10 9 8 7 6 5 4 3", list("fact", 1));
        assertEquals("2 1", list("fact", 2));
        assertEquals("13 12 11 10 9 8 7 6 5 4", list("all", 1));
        // A status row whose summary row is not written yet is left out of the list.
        Status pending = new Status();
        pending.id = 14;
        pending.site_key = "diy";
        pending.date_published = "2015-01-14T08:00";
        Status.updateEx(store, pending);
        assertEquals("13", list("diy", 1));
        // The starred view keeps only id 3, the one status with starred set.
        ex.getConfigureManager().setViewType(ConfigureManager.VIEW_TYPE_STARRED);
        assertEquals("3", list("fact", 1));
        // VIEW_TYPE_MY keeps only rows with postcomment set, which is id 5 of fact; diy has none.
        ex.getConfigureManager().setViewType(ConfigureManager.VIEW_TYPE_MY);
        assertEquals("5", list("all", 1));
        assertEquals("", list("diy", 1));
        // Setting the view type through GuoKeManager's ConfigureManager filters its local
        // summaries the same way.
        gm.getConfigureManager().setViewType(ConfigureManager.VIEW_TYPE_STARRED);
        Answer a = new Answer();
        gm.getSiteSummaryFromLocal("fact", 1, a, null);
        assertEquals("3", a.await().ids());
    }
}
