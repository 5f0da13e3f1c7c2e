package com.caldevik.guokereader.ui.group.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.MainApplication;
import com.caldevik.common.page.PageManager;
import com.caldevik.guokereader.AppTest;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.GroupTopicPageData;
import com.caldevik.guokereader.ui.LoginActivity;
import com.caldevik.guokereader.ui.other.ImageViewer;
import com.caldevik.trd.SearchEditor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupPostTest extends AppTest {
    static final String COOKIE = "_32353_ukey=k3m9qa; _32353_access_token=c8023e93131e2a2cca09af611c9a277b0cf67d03";

    static ExManager ex() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getExManager();
    }

    static <T extends Activity> T open(Class<T> type, Intent extras) {
        return Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Every view under root, root first. */
    static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return all;
    }

    static String texts(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(dialog.getWindow().getDecorView())) {
            sb.append(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        }
        return sb.toString();
    }

    static void waitToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** Opens GroupViewer's option menu as its button does and picks an item; returns the join item's label. */
    static String groupMenu(Activity viewer, int item) {
        viewer.findViewById(R.id.option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        String join = popup.getMenu().findItem(R.id.action_join_group).getTitle().toString();
        if (item != 0) {
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        }
        return join;
    }

    /** Shows the group info dialog; returns the join item's label then. */
    static String info(Activity viewer) throws Exception {
        final Dialog last = ShadowDialog.getLatestDialog();
        groupMenu(viewer, R.id.action_group_info);
        waitFor(() -> ShadowDialog.getLatestDialog() != last && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        String t = texts(ShadowDialog.getLatestDialog());
        assertTrue(t.contains("观鸟俱乐部") && t.contains("一起记录身边的鸟儿") && t.matches("(?s).*\\d+ 成员.*"));
        return groupMenu(viewer, 0);
    }

    /** Opens a post as GroupMain does (no content given, so the topic is fetched) and waits for the topic. */
    static PostViewer openPost(String id, String title) throws Exception {
        PostViewer viewer = open(PostViewer.class, new Intent().putExtra("postId", id).putExtra("postTitle", title)
                .putExtra("groupId", "201").putExtra("groupTitle", "观鸟俱乐部"));
        final TextView content = (TextView) viewer.findViewById(R.id.content);
        waitFor(() -> content.getVisibility() == View.VISIBLE && content.length() > 0);
        return viewer;
    }

    /** Opens the post's option menu, then picks an item of R.menu.post_viewer. */
    static void postMenu(PostViewer viewer, int id) {
        View option = viewer.findViewById(R.id.action_option);
        option.performClick();
        android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(viewer, option);
        popup.inflate(R.menu.post_viewer);
        ((PostFragment) viewer.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** A group's posts 50 a page, its history record, and the option menu. */
    @Test
    public void groupPostsAndMenu() throws Exception {
        GroupViewer viewer = open(GroupViewer.class, new Intent().putExtra("groupName", "观鸟俱乐部").putExtra("groupId", 201));
        final ListView list = (ListView) viewer.findViewById(R.id.gr_list_view);
        // 60 posts: 50, then 10 on scrolling to the end, then no more.
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() == 60 + 2;
        });
        waitFor(() -> list.getLastVisiblePosition() == 61);
        assertEquals(62, list.getAdapter().getCount());
        assertTrue(History.load(ex().getDataManager(), History.TYPE_GROUP + ":201", History.TYPE_GROUP) != null);

        // Without a login nothing is sent; with a bad token the site refuses.
        groupMenu(viewer, R.id.action_join_group);
        groupMenu(viewer, R.id.action_group_info);
        assertNull(ShadowDialog.getLatestDialog());
        ex().getConfigureManager().setLoginInfo("k3m9qa", COOKIE.replace("c802", "0000"));
        groupMenu(viewer, R.id.action_join_group);
        waitToast("加入小组失败");
        assertEquals("加入小组", groupMenu(viewer, 0));

        // Group info sets the membership; join or leave flips it and group info agrees; then back again.
        ex().getConfigureManager().setLoginInfo("k3m9qa", COOKIE);
        String before = info(viewer);
        for (int i = 0; i < 2; i++) {
            String member = groupMenu(viewer, 0);
            groupMenu(viewer, R.id.action_join_group);
            waitToast(member.equals("加入小组") ? "已加入小组" : "已退出小组");
            assertNotEquals(member, groupMenu(viewer, 0));
            assertEquals(groupMenu(viewer, 0), info(viewer));
        }
        assertEquals(before, groupMenu(viewer, 0));
        // Leaving while the join is answered: the progress dialog closes, and the answer then has no screen to tell.
        ActivityController<GroupViewer> left = Robolectric.buildActivity(GroupViewer.class, viewer.getIntent()).setup();
        groupMenu(left.get(), R.id.action_join_group);
        Dialog progress = ShadowDialog.getLatestDialog();
        left.pause().stop().destroy();
        assertFalse(progress.isShowing());
        final long answered = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > answered);
        // A member opening the group is offered to leave it.
        final GroupViewer member = open(GroupViewer.class, new Intent().putExtra("groupName", "植物园").putExtra("groupId", 211));
        waitFor(() -> member.getString(R.string.action_exit_group).equals(groupMenu(member, 0)));

        groupMenu(viewer, R.id.action_star_group);
        assertEquals(1, History.load(ex().getDataManager(), History.TYPE_GROUP + ":201", History.TYPE_GROUP).collected);
        groupMenu(viewer, R.id.action_share_group);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.guokr.com/group/201"));
        groupMenu(viewer, R.id.action_group_source);
        assertEquals("http://www.guokr.com/group/201", shadowOf(viewer).getNextStartedActivity().getDataString());
    }

    /** Search as the group list opens it: empty input, suggestions, near and exact names, recent queries. */
    @Test
    public void groupSearch() throws Exception {
        GroupViewer viewer = open(GroupViewer.class, new Intent().putExtra("groupName", "").putExtra("groupId", -1));
        final SearchEditor editor = (SearchEditor) viewer.findViewById(R.id.editTextSearch);
        assertEquals(View.VISIBLE, editor.getVisibility());

        editor.setText(" ");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(viewer.getString(R.string.group_search_empty), ShadowToast.getTextOfLatestToast());

        editor.setText("星空");
        editor.tryFiltering();
        waitFor(() -> editor.getAdapter().getCount() == 1 && "星空下".equals(editor.getAdapter().getItem(0)));
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("【星空下】"));
        assertNull(shadowOf(viewer).getNextStartedActivity());

        editor.setText("摄影与光学");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(212, shadowOf(viewer).getNextStartedActivity().getIntExtra("groupId", 0));

        // Both queries are kept, newest first, between a header and a footer row.
        editor.setText("");
        waitFor(() -> {
            editor.tryFiltering();
            return editor.getAdapter().getCount() == 2 + 2;
        });
        assertEquals("摄影与光学", editor.getAdapter().getItem(1));
        assertEquals("星空", editor.getAdapter().getItem(2));
    }

    /** Topic header, replies 50 a page, share of the tapped reply, and the menu. */
    @Test
    public void postRepliesAndMenu() throws Exception {
        PostViewer viewer = openPost("300003", "分享一下我最近的观鸟记录");
        final ListView list = (ListView) viewer.findViewById(R.id.gr_list_view);
        // 56 replies: 50, then the rest on scrolling to the end (after 3 header rows).
        waitFor(() -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() >= 56 + 3;
        });
        GroupTopicPageData.TopicItem first = (GroupTopicPageData.TopicItem) list.getAdapter().getItem(3);
        list.performItemClick(null, 3, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(first.html));

        postMenu(viewer, R.id.action_fav);
        assertEquals(1, History.load(ex().getDataManager(), History.TYPE_GROUP_ITEM + ":201:300003",
                History.TYPE_GROUP_ITEM).collected);
        postMenu(viewer, R.id.action_font);
        View yes = null;
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            if (v instanceof ListView) {
                ((ListView) v).setItemChecked(0, true);
            } else if (v instanceof TextView && ((TextView) v).getText().toString().equals(viewer.getString(android.R.string.yes))) {
                yes = v;
            }
        }
        yes.performClick();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14 * 1.4f, viewer.getResources().getDisplayMetrics());
        assertEquals(px, ((TextView) viewer.findViewById(R.id.content)).getTextSize(), 0.5f);
        postMenu(viewer, R.id.action_share);
        share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.guokr.com/post/300003"));
        postMenu(viewer, R.id.action_web);
        assertEquals("http://www.guokr.com/post/300003", shadowOf(viewer).getNextStartedActivity().getDataString());
        postMenu(viewer, R.id.action_team);
        assertEquals(201, shadowOf(viewer).getNextStartedActivity().getIntExtra("groupId", 0));

        // A like is sent and its answer told; the same user cannot like a post twice.
        ex().getConfigureManager().setLoginInfo("k3m9qa", COOKIE);
        postMenu(viewer, R.id.action_plus);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        ShadowToast.reset();
        postMenu(viewer, R.id.action_plus);
        waitToast("点赞失败");
    }

    /** Reply from the post's menu: login first, then the token; an empty and a blank reply; a reply that then shows. */
    @Test
    public void replyToPost() throws Exception {
        PostViewer viewer = openPost("300020", "回复测试");
        postMenu(viewer, R.id.action_post);
        // Robolectric lists every start among those for a result, too.
        PostHelper helper = open(PostHelper.class, shadowOf(viewer).getNextStartedActivityForResult().intent);
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !ask.isShowing());
        Intent login = shadowOf(helper).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        ex().getConfigureManager().setLoginInfo("k3m9qa", COOKIE);
        shadowOf(helper).receiveResult(login, Activity.RESULT_CANCELED, null);
        final Field token = PostHelper.class.getDeclaredField("mToken");
        token.setAccessible(true);
        waitFor(() -> token.get(helper) != null);

        EditText edit = (EditText) helper.findViewById(R.id.edit_view_post_comment_comment);
        helper.onPostComment(null);
        assertTrue(edit.isEnabled());
        // A blank reply passes the app's check but not the site's.
        edit.setText(" ");
        helper.onPostComment(null);
        waitToast("发表评论失败");
        assertTrue(edit.isEnabled() && !helper.isFinishing());
        final String text = "回复测试 " + System.nanoTime();
        edit.setText(text);
        helper.onPostComment(null);
        waitToast("发表评论成功");
        assertTrue(helper.isFinishing());

        final ListView list = (ListView) openPost("300020", "回复测试").findViewById(R.id.gr_list_view);
        waitFor(() -> list.getAdapter().getCount() > 3 && ((GroupTopicPageData.TopicItem)
                list.getAdapter().getItem(list.getAdapter().getCount() - 1)).html.contains(text));

        // Without the page's token (a post the site lacks) a reply is reported as failed.
        PostHelper missing = open(PostHelper.class, new Intent().putExtra("id", "99999").putExtra("type", 1));
        ((EditText) missing.findViewById(R.id.edit_view_post_comment_comment)).setText(text);
        missing.onPostComment(null);
        // The missing token is told too, perhaps after the failure.
        waitFor(() -> ShadowToast.showedToast("发表评论失败"));
    }

    /** A post's images: a picture in the text loads; a tap opens ImageViewer, which downloads, keeps and shows it, then shows it from the kept file; the default image on failure, and an error page is not kept. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
    public void postImageOpensImageViewer() throws Exception {
        final String url = "http://img2.guokr.com/post/300001/photo-1.png";
        final TextView content = (TextView) openPost("300001", "关于观鸟，有什么入门建议？").findViewById(R.id.content);
        waitFor(() -> {
            ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
            return MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache())
                    .contains(((BitmapDrawable) images[0].getDrawable()).getBitmap());
        });
        ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)[0].onClick(content);
        Intent intent = shadowOf((Activity) content.getContext()).getNextStartedActivity();
        assertEquals(ImageViewer.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("image"));

        File kept = new File(PageManager.IMAGE_FOLDER, "img2.guokr.com/post/300001/photo-1.png");
        File notFound = new File(PageManager.IMAGE_FOLDER, "www.guokr.com/none.png");
        kept.delete();
        notFound.delete();
        // The stand-in's pictures are 120 px wide, the default image 96; the second open reads the kept file.
        for (String image : new String[] {url, url, "http://127.0.0.1:1/none.png", "http://www.guokr.com/none.png"}) {
            final View view = open(ImageViewer.class, intent.putExtra("image", image)).findViewById(R.id.show_webimage_imageview);
            waitFor(() -> view.getVisibility() == View.VISIBLE);
            assertEquals(image == url ? 120 : 96, ((BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap().getWidth());
        }
        assertTrue(kept.exists());
        assertFalse(notFound.exists());
    }
}
