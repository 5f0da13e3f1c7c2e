/*
 * Tests PageManager against the site, using the same application-wide ExManager that the app uses.
 * Page requests run through the request helper, which sets the param's source, hands an Answer to
 * PageManager.request and blocks until the answer arrives. Where a page type stores what it
 * fetched, the test first fetches from the site. It then waits until the stored copy appears and
 * asks again from local storage. Later tests call PageManager's lower-level methods directly: a
 * sign-in stores a cookie in ConfigureManager, and the calls after it rely on that cookie.
 */
package com.caldevik.guokereader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.data.page.GroupExplorePageData;
import com.caldevik.guokereader.data.page.GroupMainPageData;
import com.caldevik.guokereader.data.page.GroupPostsPageData;
import com.caldevik.guokereader.data.page.GroupRankPageData;
import com.caldevik.guokereader.data.page.GroupTopicPageData;
import com.caldevik.guokereader.data.page.HistoryPageData;
import com.caldevik.guokereader.data.page.ScientificCommentPageData;
import com.caldevik.guokereader.data.page.ScientificContentPageData;
import com.caldevik.guokereader.data.page.ScientificPageData;
import com.caldevik.guokereader.network.GuokeParser;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PageManagerTest extends AppTest {

    private final ExManager ex = ((MainApplication) RuntimeEnvironment.getApplication()).getExManager();
    private final PageManager pm = ex.getPageManager();

    /**
     * Sets the param's from field (1 for the site, 2 for local storage, as the tests use it)
     * before sending, then blocks on the Answer and returns it holding both the result code and
     * the extend payload.
     */
    private Answer request(RequestBaseParam param, int from) throws Exception {
        param.from = from;
        Answer a = new Answer();
        pm.request(param, a);
        return a.await();
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * assigns the result, not inside this method.
     */
    @SuppressWarnings("unchecked")
    private <T> T data(RequestBaseParam param, int from) throws Exception {
        return (T) request(param, from).extend;
    }

    /** Every page type from the site, then again from local storage where the type keeps one. */
    @Test
    public void requestsEveryPageType() throws Exception {
        final ScientificPageData.RequestParam sp = new ScientificPageData.RequestParam();
        sp.what = "subject";
        sp.key = "physics";
        ScientificPageData articles = data(sp, 1);
        assertFalse(articles.result.isEmpty());
        for (ScientificPageData.Summary s : articles.result) assertEquals("physics", s.subject_key);
        // The local copy is saved after the site answer is delivered, so the local request must
        // wait until getFromLocal finds it; otherwise it could run before the save and fail.
        waitFor(() -> new ScientificPageData().getFromLocal(pm, sp) != null);
        assertEquals(articles.result.size(), ((ScientificPageData) data(sp, 2)).result.size());

        final ScientificContentPageData.RequestParam cp = new ScientificContentPageData.RequestParam();
        cp.id = "10001";
        assertEquals(10001L, (long) ((ScientificContentPageData) data(cp, 1)).content.getResult().getId());
        waitFor(() -> Content.queryEx(ex.getDataManager(), 10001) != null);
        assertEquals(10001L, (long) ((ScientificContentPageData) data(cp, 2)).content.getResult().getId());

        final ScientificCommentPageData.RequestParam cm = new ScientificCommentPageData.RequestParam();
        cm.articleId = 10006;
        final Comment.CommentResult comments = ((ScientificCommentPageData) data(cm, 1)).result;
        // A total equal to the list size means the whole comment list came back in one request.
        assertTrue(comments.result.size() >= 14);
        assertEquals(comments.total, comments.result.size());
        waitFor(() -> Comment.queryEx(ex.getDataManager(), 10006, 1, 999).total == comments.total);
        assertEquals(comments.total, ((ScientificCommentPageData) data(cm, 2)).result.result.size());

        final GroupMainPageData.RequestParam gm = new GroupMainPageData.RequestParam();
        assertEquals(20, ((GroupMainPageData) data(gm, 1)).items.size());
        waitFor(() -> new GroupMainPageData().getFromLocal(pm, gm) != null);
        assertEquals(20, ((GroupMainPageData) data(gm, 2)).items.size());

        GroupExplorePageData.RequestParam ge = new GroupExplorePageData.RequestParam();
        ge.type = "digest";
        GroupExplorePageData explore = data(ge, 1);
        assertEquals(6, explore.groups.size());
        assertFalse(explore.explores.isEmpty());
        for (GroupExplorePageData.ExploreItem e : explore.explores) assertTrue(e.best);

        GroupRankPageData.RequestParam gr = new GroupRankPageData.RequestParam();
        gr.type = "popular";
        // With 5 ranks a page, page 2 starts at rank (2 - 1) * 5 + 1 = 6, which the next asserts
        // check.
        gr.page = 2;
        GroupRankPageData ranks = data(gr, 1);
        assertEquals(5, ranks.ranks.size());
        assertEquals("6", ranks.ranks.get(0).rankNum);

        GroupTopicPageData.RequestParam gt = new GroupTopicPageData.RequestParam();
        gt.topicId = "300003";
        gt.page = 2;
        GroupTopicPageData replies = data(gt, 1);
        // Page 2 holds whatever is left after a first page of 50 replies.
        assertEquals(replies.total - 50, replies.result.size());

        GroupPostsPageData.RequestParam gp = new GroupPostsPageData.RequestParam();
        gp.groupId = "201";
        GroupPostsPageData posts = data(gp, 1);
        // 60 posts in all, but the first page holds only 50.
        assertEquals(60, posts.total);
        assertEquals(50, posts.result.size());

        // Read from local storage (from = 2); the history store holds nothing yet in this test.
        HistoryPageData history = data(new HistoryPageData.RequestParam(History.TYPE_SITE_ITEM), 2);
        assertTrue(history.historyList.isEmpty());

        // Types that keep nothing answer LOAD_FAILED from local; an unknown post (404) fails to load too.
        Answer none = request(new GroupPostsPageData.RequestParam(), 2);
        assertEquals(PageManager.IRequest.RESULT_LOAD_FAILED, none.result);
        assertNull(none.extend);
        // Reuses the topic param with an id the site does not know.
        gt.topicId = "999999";
        assertEquals(PageManager.IRequest.RESULT_LOAD_FAILED, request(gt, 1).result);
    }

    /** dumpAllGroups writes /mnt/sdcard/ranks_N.txt for each popular page, up to page 13. */
    @Test
    public void dumpAllGroupsWritesRankFiles() throws Exception {
        // Deleting old files first means the exists check only sees files this run wrote; ranks_14
        // is included so the last assert can show that no file past page 13 is written.
        for (int i = 1; i <= 14; i++) new File("/mnt/sdcard/ranks_" + i + ".txt").delete();
        new GroupRankPageData().dumpAllGroups(pm, 1);
        final File last = new File("/mnt/sdcard/ranks_13.txt");
        waitFor(() -> last.exists() && Files.readAllLines(last.toPath()).size() == 12);
        // Each file holds every rank parsed so far: 5 a page, 12 groups in all.
        assertEquals(5, Files.readAllLines(new File("/mnt/sdcard/ranks_1.txt").toPath()).size());
        // Cumulative, so the file for page 2 holds 5 + 5 lines.
        assertEquals(10, Files.readAllLines(new File("/mnt/sdcard/ranks_2.txt").toPath()).size());
        assertFalse(new File("/mnt/sdcard/ranks_14.txt").exists());
    }

    /** PageManager's own calls: sign-in by postSync, then async (getPages, getPagesEx, get, postPages) and sync calls. */
    @Test
    public void ownCallsAnswer() throws Exception {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-Type", "application/x-www-form-urlencoded");
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("username", "stargazer");
        form.put("password", "pass-stargazer");
        // The sign-in answers with a 302 redirect, and the session cookies arrive in its
        // Set-Cookie headers.
        HttpResponse signIn = pm.postSync("https://m.guokr.com/sso/mobile/", header, form);
        assertEquals(302, signIn.getStatusLine().getStatusCode());
        StringBuilder cookie = new StringBuilder();
        // Keeps only the name=value part before the first ';' of each cookie and joins them with
        // "; ", as a Cookie request header expects.
        for (Header h : signIn.getHeaders("Set-Cookie")) cookie.append(h.getValue().split(";")[0]).append("; ");
        // With the cookie stored in ConfigureManager, calls whose cookie flag is true can send it
        // without the caller passing headers.
        ex.getConfigureManager().setLoginInfo("v2c6hs", cookie.toString());

        String info = "http://www.guokr.com/apis/group/group.json?retrieve_type=by_id&group_id=";
        // getPages sends the cookie when asked, and the caller's headers.
        Answer a = new Answer();
        pm.getPages(info + "212", null, true, a);
        assertTrue(((String) a.await().extend).contains("\"is_member\": true"));
        header.put("Cookie", cookie.toString());
        // Here the cookie flag is false, so the membership must come from the Cookie header the
        // caller passes.
        pm.getPages(info + "212", header, false, a = new Answer());
        assertTrue(((String) a.await().extend).contains("\"is_member\": true"));
        pm.getPagesEx(info + "212", null, true, a = new Answer());
        assertEquals(PageManager.RequestCallback.SUCCESS, a.await().result);
        assertTrue(((String) a.extend).contains("\"is_member\": true"));
        // The unknown group id makes the request fail; the failure answer carries no body.
        pm.get(info + "999", a = new Answer(), "test", false);
        assertEquals(PageManager.RequestCallback.FAILURE, a.await().result);
        assertNull(a.extend);

        String page = "http://www.guokr.com/article/10041/";
        assertTrue(EntityUtils.toString(pm.getsync(page).getEntity()).contains("g_csrf_token"));
        // A gzip body decodes whole, also where a character's bytes fall into two reads.
        String chinese = new String(new char[3000]).replace("\0", "果");
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(chinese.getBytes("UTF-8"));
        gzip.close();
        assertEquals(chinese, PageManager.gzipStreamToString(new ByteArrayInputStream(zipped.toByteArray())));
        StringBuilder session = new StringBuilder();
        // With the flag true, the session cookie from the response is appended to the builder,
        // which is then sent with the post.
        String csrf = GuokeParser.parse_csrf_token(pm.getByDefaultHttpClient(page, session, true));
        assertTrue(session.toString().startsWith("sessionid="));
        // A page that sets no cookie still gives its body.
        StringBuilder none = new StringBuilder();
        assertTrue(pm.getByDefaultHttpClient("http://www.guokr.com/", none, false).contains("首页"));
        assertEquals("", none.toString());
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        pairs.add(new BasicNameValuePair("csrf_token", csrf));
        // nanoTime makes the reply text unique, so the contains check cannot match a comment left
        // by an earlier run.
        String text = "sync comment " + System.nanoTime();
        pairs.add(new BasicNameValuePair("reply", text));
        String posted = pm.postByDefaultHttpClient(page, pairs, session.toString(), true);
        assertTrue(posted, posted.contains(text) && posted.contains("\"ok\": true"));
        // The same post without sending the session is refused.
        assertTrue(pm.postByDefaultHttpClient(page, pairs, session.toString(), false).contains("login required"));

        RequestParams params = new RequestParams();
        params.put("csrf_token", csrf);
        params.put("reply", text + " async");
        pm.postPages(page, null, params, true, a = new Answer());
        // postPages reports the HTTP status code as its result here, rather than a SUCCESS/FAILURE
        // constant.
        assertEquals(200, a.await().result);
        assertTrue(((String) a.extend).contains(text + " async"));
    }

    /** getPagesEx and postPages, asked at once, both answer though garbage is collected first. */
    @Test
    public void answersOutliveGarbageCollection() throws Exception {
        // Both Answers are only referenced by these locals while the requests run; awaitAfterGc
        // runs a collection before waiting, so the test shows each request still reaches its
        // callback afterwards.
        Answer got = new Answer(), posted = new Answer();
        pm.getPagesEx("http://www.guokr.com/group/", null, false, got);
        pm.postPages("http://www.guokr.com/article/10041/", null, new RequestParams(), false, posted);
        assertEquals(PageManager.RequestCallback.SUCCESS, got.awaitAfterGc().result);
        // Not signed in, so the failure is what answers.
        assertEquals(PageManager.RequestCallback.FAILURE, posted.await().result);
    }
}
