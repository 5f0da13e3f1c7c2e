/*
 * Shows one group's posts as a paged, pull-to-load list, and offers a popup menu to join or leave
 * the group, share it, star it, open its web page or view its details. PullViewer drives the
 * paging: createRequestParam builds each page request, getData copies each answer's offset, row
 * count and total into fields, and isLastPage reads them to decide whether to stop. init must run
 * before the fragment's UI is set up, because a group id of 0 or less makes onInitUI do nothing
 * and turns off the first load. Network answers come back on async-http handlers that update
 * mIsMember, which onOption reads to pick the join or leave title.
 */
package com.caldevik.guokereader.ui.group.post;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.GroupPostsPageData;

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.Header;

class GroupFragment extends PullViewer implements PopupMenu.OnMenuItemClickListener {
    /**
     * One of these lines is picked at random as the text of the history record for this group,
     * both on each visit and when it is first starred.
     */
    private static final String HINT_STRING[] = {
            "这小组似乎还不错 o(一︿一+)o",
            "难得愉悦一下 o(￣▽￣)ｄ",
            "ㄟ( ▔, ▔ )ㄏ 没人发现我访问过这个小组吧",
            "呵嘿呵嘿 Ψ(￣∀￣)Ψ",
            "我去，给跪 ○|￣|_"
    };

    /**
     * Stays 0 until init runs; any value of 0 or less skips all setup in onInitUI and turns off
     * the first load.
     */
    private int mGroupId = 0;
    private String mGroupName = "";
    private boolean mShowAccount = true;

    /**
     * Paging counters from the latest answer, read by isLastPage; createRequestParam zeroes all
     * three when page 1 is requested.
     */
    private long mOffset;
    private long mTotal;
    private long mRow;

    private ProgressDialog mProgressDialog;
    /**
     * Starts false and becomes true only after a group-info answer or a successful join says so;
     * the menu title depends on it.
     */
    private boolean mIsMember = false;
    /** async-http keeps a handler only weakly once the answer is read, so it is held here until it runs. */
    private AsyncHttpResponseHandler mHandler;

    public void init(int groupId, String groupName) {
        mGroupId = groupId;
        mGroupName = groupName;
    }

    @Override
    public void onDestroy() {
        // The dialog only exists when onInitUI ran with a positive group id, so it may be null
        // here.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onInitUI(View view, Bundle savedInstanceState) {
        if (mGroupId > 0) {
            setAutoHideActionBarEnable();
            setAutoLoadingEnable();
            setProgressColor(getResources().getColor(R.color.group_color), R.drawable.progress2);
            // One dialog is reused by join, leave and group-info requests; each handler dismisses
            // it.
            mProgressDialog = new ProgressDialog(getActivity());

            // Load preference...
            mShowAccount = mExManager.getConfigureManager().getBooleanSetting("group_show_icon", true);
            String accessToken = mExManager.getConfigureManager().getAccessToken();
            // Without a token the membership request is skipped, so the menu keeps offering to
            // join.
            if (accessToken == null || accessToken.length() == 0) {
                mIsMember = false;
            } else {
                // The group info tells whether the user is a member, which the menu offers to
                // leave instead of join.
                getGroupInfo(accessToken, mHandler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        GroupPostsPageData.GroupInfo info = new GroupPostsPageData.GroupInfo();
                        try {
                            info.fromStream(new String(responseBody, "UTF-8"));
                            mIsMember = info.is_member;
                        } catch (Exception e) {
                            // A body that fails to parse leaves mIsMember at its previous value,
                            // false on a fresh screen.
                            debug("onInitUI", "exception " + e);
                        }
                    }

                    // A failed request is ignored, which likewise leaves the user treated as a
                    // non-member.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
            }

            // The remainder can be negative, so abs maps it to 0..4: nextInt() = -7 gives -7 % 5 =
            // -2, then index 2.
            int index = Math.abs(new Random().nextInt() % HINT_STRING.length);
            // Records the visit under the key "TYPE_GROUP:id", the same key onOption and
            // onCollected use to find the record again.
            History.create(mGroupName, HINT_STRING[index], History.TYPE_GROUP + ":" + String.valueOf(mGroupId), History.TYPE_GROUP,
                    mExManager.getDataManager());
        }
    }

    @Override
    protected boolean isLastPage() {
        // The list stops when offline or when the rows seen reach the total: offset 20 plus 20
        // rows against a total of 40 means no page follows.
        if (!mExManager.getConfigureManager().getNetworkConnected()
                || ((mOffset + mRow) >= mTotal)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public RequestBaseParam createRequestParam(int page) {
        GroupPostsPageData.RequestParam param =
                new GroupPostsPageData.RequestParam();
        param.page = page;
        param.groupId = String.valueOf(mGroupId);
        // The "from" field is fixed at 1 for every page of this list.
        param.from = 1;

        // Reloading from page 1 clears the counters from any earlier load, so isLastPage does not
        // judge by old numbers.
        if (page == 1) {
            mOffset = 0;
            mRow = 0;
            mTotal = 0;
        }

        return param;
    }

    @Override
    public ArrayList getData(RequestBaseParam param, IPageData pageData) {
        ArrayList<GroupPostsPageData.PostItem> result = null;

        if (pageData != null) {
            // The page data is taken to be the group-posts type; the row count comes from the size
            // of its result list.
            GroupPostsPageData pg = (GroupPostsPageData) pageData;
            mTotal = pg.total;
            mRow = pg.result.size();
            mOffset = pg.offset;
            result = pg.result;
        } else {
            // With no page data, the row count is cleared but the offset and total stay, and null
            // is returned as the page's items.
            mRow = 0;
        }

        return result;
    }

    @Override
    public int getListLayout() {
        return R.layout.list_view_item_group_item;
    }

    @Override
    public void onItemClick(View view, int position) {

        // List positions run two ahead of adapter indices, so position 2 opens the first post.
        GroupPostsPageData.PostItem item = (GroupPostsPageData.PostItem)mAdapter.getItem(
                position - 2);

        // The whole item goes to the post viewer as JSON, along with its id, title and the group's
        // id and name.
        String itemJson = new Gson().toJson(item);

        ExManager.startPostViewer(getActivity(), String.valueOf(item.id), item.title,
                String.valueOf(mGroupId), mGroupName, itemJson);
    }

    @Override
    public boolean getDoInitLoading() {
        // Only a real group (id above 0) loads its first page on open.
        return (mGroupId > 0);
    }

    @Override
    public boolean onlyFromLocal() {
        return false;
    }

    @Override
    public Object getListHolder(View convertView) {
        // The views are looked up once per row view and kept in the holder that updateListLayout
        // receives.
        ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView)convertView.findViewById(R.id.list_view_item_name);
        holder.tvContent = (TextView)convertView.findViewById(R.id.board_list_view_item_content);
        holder.tvTime = (TextView)convertView.findViewById(R.id.board_list_view_item_time);
        holder.tvComments = (TextView)convertView.findViewById(R.id.board_list_view_item_comment);

        holder.imLastPost = (ImageView)convertView.findViewById(R.id.board_last_post_icon);
        holder.tvLastPostName = (TextView)convertView.findViewById(R.id.board_last_post_name);
        holder.tvLastPostTime = (TextView)convertView.findViewById(R.id.board_last_post_time);

        holder.imAccount = (SimpleDraweeView)convertView.findViewById(R.id.image_account);
        return holder;
    }

    @Override
    public void updateListLayout(View convertView, Object viewHolder, Object data) {
        ViewHolder holder = (ViewHolder)viewHolder;
        GroupPostsPageData.PostItem item =
                (GroupPostsPageData.PostItem)data;

        updateUI(holder.tvName, item.author.nickname);
        updateUI(holder.tvContent, item.title);
        updateUI(holder.tvTime, item.date_created);
        updateUI(holder.tvComments, String.valueOf(item.replies_count));

        // The last-post views are always hidden.
        holder.imLastPost.setVisibility(View.GONE);
        holder.tvLastPostName.setVisibility(View.GONE);
        holder.tvLastPostTime.setVisibility(View.GONE);

        // Whether avatars appear comes from the "group_show_icon" setting read in onInitUI, which
        // defaults to showing them.
        if (mShowAccount) {
            holder.imAccount.setVisibility(View.VISIBLE);
            if (item.author != null) {
                if (item.author.avatar_normal != null) {
                    UIUtils.loadImage(holder.imAccount, item.author.avatar_normal);
                }
            }
        } else {
            holder.imAccount.setVisibility(View.GONE);
        }
    }

    static class ViewHolder {
        public ImageView imLastPost;
        public TextView tvComments;
        public TextView tvName;
        public TextView tvContent;
        public TextView tvTime;
        public TextView tvLastPostName;
        public TextView tvLastPostTime;
        public SimpleDraweeView imAccount;
    }

    /**
     * The popup is built anew on each tap, so its titles reflect the current membership and
     * starred state.
     */
    public void onOption(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.group_viewer, menu);
        MenuItem item = menu.findItem(R.id.action_join_group);

        if (!mIsMember) {
            item.setTitle(R.string.action_join_group);
        } else {
            item.setTitle(R.string.action_exit_group);
        }

        // The star title comes from the stored history record for this group; a missing record
        // counts as not starred.
        item = menu.findItem(R.id.action_star_group);
        History history = History.load(mExManager.getDataManager(),
                History.TYPE_GROUP + ":" + String.valueOf(mGroupId), History.TYPE_GROUP);

        if (history != null && history.collected == 1) {
            item.setTitle("取消收藏");
        } else {
            item.setTitle("收藏小组");
        }

        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_join_group:
                onJoinOrExit();
                break;
            case R.id.action_share_group:
                onShared();
                break;
            case R.id.action_star_group:
                onCollected();
                break;
            case R.id.action_group_source:
                onShowSrc();
                break;
            case R.id.action_group_info:
                onGroupInfo();
                break;
            default:
                break;
        }

        // Returning false leaves the click unmarked as handled after the action has run.
        return false;
    }

    private void onCollected() {
        debug("Menu", "onCollected()");
        // Stays as the starred message unless an existing starred record is being unstarred.
        int res = R.string.collected_hint;
        History history = History.load(mExManager.getDataManager(),
                History.TYPE_GROUP + ":" + String.valueOf(mGroupId), History.TYPE_GROUP);
        // An existing record has its flag toggled and is saved: 1 becomes 0 with the unstarred
        // message, 0 becomes 1.
        if (history != null) {
            if (history.collected == 1) {
                debug("Menu", "onCollected() un-collected.");
                history.collected = 0;
                res = R.string.un_collected_hint;
            } else {
                debug("Menu", "onCollected() collected.");
                history.collected = 1;
            }
            History.save(mExManager.getDataManager(), history);
        } else {
            debug("Menu", "onCollected() collected.");
            // With no record yet, a new one is created already starred, with a random hint as its
            // text, as in onInitUI.
            int index = Math.abs(new Random().nextInt() % HINT_STRING.length);
            History.create(mGroupName, HINT_STRING[index],
                    History.TYPE_GROUP + ":" + String.valueOf(mGroupId), History.TYPE_GROUP, true,
                    mExManager.getDataManager());
        }

        UIUtils.showMessage(getActivity(), res);
    }

    private void onJoinOrExit() {
        debug("Menu", "onJoinOrExit()");
        String accessToken = mExManager.getConfigureManager().getAccessToken();
        // Without a token nothing is sent; only a log line is written.
        if (accessToken != null && accessToken.length() != 0) {
            if (!mIsMember) {
                joinGroup(accessToken);
            } else {
                exitGroup(accessToken);
            }
        } else {
            debug("onJoinOrExit", "accessToken is null !");
        }
    }

    private void exitGroup(String accessToken) {
        // 用户退出小组，DELETE 该 URL：
        // URL: http://www.guokr.com/apis/group/member.json
        // 参数：group_id（小组 ID）、access_token（用户 AccessToken）
        StringBuilder sb = new StringBuilder();
        // The log line writes the token as asterisks; only the real request below carries it.
        debug("exitGroup", sb.append("DELETE ")
                .append("http://www.guokr.com/apis/group/member.json?group_id="
                        + mGroupId
                        + "&access_token=***").toString());

        mProgressDialog.show();
        // Leaving sends DELETE with the group id and token in the query string; the handler is
        // stored in mHandler like every other request.
        mExManager.getPageManager().delete("http://www.guokr.com/apis/group/member.json?group_id="
                + mGroupId + "&access_token=" + accessToken, mHandler = memberHandler(false));
    }

    /**
     * Dismisses the progress dialog; on success flips mIsMember. Either way it says how it went,
     * unless the screen has closed meanwhile.
     */
    private AsyncHttpResponseHandler memberHandler(final boolean join) {
        // join is the outcome the caller asked for; on success mIsMember is set to it directly,
        // and on failure mIsMember is left as it was.
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed before the activity check, so it closes even if the
                // screen is going away.
                mProgressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                mIsMember = join;
                UIUtils.showMessage(getActivity(), join ? "已加入小组" : "已退出小组");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mProgressDialog.dismiss();
                if (getActivity() == null) {
                    return;
                }
                UIUtils.showMessage(getActivity(), join ? "加入小组失败" : "退出小组失败");
            }
        };
    }

    private void joinGroup(String accessToken) {
        // 用户加入小组，POST 该 URL：
        // URL: http://www.guokr.com/apis/group/member.json
        //
        // 此接口请使用用户 AccessToken 调用，POST Body Data 参数如下：
        StringBuilder sb = new StringBuilder();
        String url = sb.append("http://www.guokr.com/apis/group/member.json")
                .toString();
        // Joining sends the group id and token as POST body parameters rather than in the URL,
        // unlike leaving.
        RequestParams params = new RequestParams();
        // 小组 ID
        params.add("group_id", String.valueOf(mGroupId));
        // 用户 AccessToken
        params.add("access_token", accessToken);

        debug("joinGroup", "POST " + url.toString());

        mProgressDialog.show();
        mExManager.getPageManager().post(url, params, mHandler = memberHandler(true));
    }

    private void onShowSrc() {
        debug("Menu", "onShowSrc()");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the group's web page through ACTION_VIEW, so whichever app handles the link shows
        // it.
        intent.setData(Uri.parse("http://www.guokr.com/group/" + mGroupId));
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
    }

    private void onShared() {
        debug("Menu", "onShared()");

        String shareName = mGroupName;
        String shareUrl = "http://www.guokr.com/group/" + mGroupId;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text carries the group name and its web address, sent through the system
        // chooser.
        sendIntent
                .putExtra(Intent.EXTRA_TEXT,
                        "这个小组有意思 →_→【 " + shareName + " 】" + shareUrl + " （分享自果壳Ex阅读器）");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "分享到"));
    }

    private void onGroupInfo() {
        debug("onGroupInfo", "start!");
        String accessToken = mExManager.getConfigureManager().getAccessToken();
        // Without a token nothing happens but a log line, so the dialog is never shown.
        if (accessToken != null && accessToken.length() != 0) {
            mProgressDialog.show();
            // Unlike the silent lookup in onInitUI, this one shows progress and opens a dialog
            // with the result.
            getGroupInfo(accessToken, mHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    mProgressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    GroupPostsPageData.GroupInfo info = new GroupPostsPageData.GroupInfo();
                    try {
                        info.fromStream(new String(responseBody, "UTF-8"));
                    } catch (Exception e) {
                        debug("onGroupInfo", "exception " + e);
                        UIUtils.showMessage(getActivity(), "获取小组信息失败");
                        return;
                    }
                    // The answer also refreshes membership, so the next menu shows the right join
                    // or leave title.
                    mIsMember = info.is_member;
                    new AlertDialog.Builder(getActivity()).setTitle(info.name)
                            .setMessage(info.introduction_summary + "\n" + info.members_count + " 成员")
                            .setPositiveButton(android.R.string.ok, null).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mProgressDialog.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    UIUtils.showMessage(getActivity(), "获取小组信息失败");
                }
            });
        } else {
            debug("onGroupInfo", "accessToken is null !");
        }
    }

    private void getGroupInfo(String accessToken, AsyncHttpResponseHandler listener) {
        // The token goes in the query string next to the group id, while the log line below writes
        // only the id.
        final StringBuilder sb = new StringBuilder("http://www.guokr.com/apis/group/group.json?retrieve_type=by_id&group_id=");
        sb.append(mGroupId);
        sb.append("&access_token=");
        sb.append(accessToken);
        debug("getGroupInfo", "group_id=" + mGroupId);

        // GET with no extra params; the caller's handler receives the group JSON.
        mExManager.getPageManager().get(sb.toString(), null, listener);
    }
}
