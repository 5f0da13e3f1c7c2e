/*
 * Shows a pull-to-load list of comments for one article, paged by the PullViewer base class.
 * loadComment resets state and asks for page 1 from local storage, while createRequestParam builds
 * later page requests from the network. getData copies each response's total, offset and row count
 * into fields that isLastPage uses to stop paging. Each row shows author, time, like count, HTML
 * body and avatar, and tapping a row offers to share the comment as text. When page 1 finishes,
 * the hosting ContentActivity is told the outcome and the total.
 */
package com.caldevik.guokereader.ui.scientific;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.drawee.view.SimpleDraweeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.Comment;
import com.caldevik.guokereader.data.page.ScientificCommentPageData;

import java.util.ArrayList;

public class CommentViewer extends PullViewer implements AdapterView.OnItemClickListener {

    public static final String TAG=CommentViewer.class.getSimpleName();

    private DisplayImageOptions mDisplayOptions;
    private ScientificCommentPageData mScientificCommentPageData;
    private long mArticleId=0;
    private String mArticleTitle="";
    /**
     * Paging counters from the last response. createRequestParam resets them on page 1.
     */
    private long mTotal, mRow, mOffset;
    public CommentViewer() {
        // Image options that cache in memory and on disk and fall back to the account drawable
        // when loading fails.
        mDisplayOptions= new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).showImageOnFail(R.drawable.account).build();
    }


    /**
     * Starts a fresh load for articleId. It clears the list data and the held response and makes
     * page 1 come from local storage. hasLoaded false marks this as the initial load, a flag that
     * onRequestFinished later reports.
     */
    public void loadComment(long articleId,boolean hasLoaded){
        Util.Log(TAG, "requestLoad() => " + articleId + " has load? => "+hasLoaded);
        mArticleId = articleId;
        mPage1updated=false;
        mScientificCommentPageData = null;
        mDatas.clear();
        RequestBaseParam param = createRequestParam(1);
        // Overrides the network source set in createRequestParam, for this first request only.
        param.from=RequestBaseParam.FROM_LOCAL;
        if(!hasLoaded) {
            mInitLoading = true;
        }else{
            mInitLoading = false;
        }
        requestData(param);
    }

    @Override
    public void onInitUI(View view, Bundle savedInstanceState) {
        setAutoLoadingEnable();
        setProgressColor(getResources().getColor(R.color.scientfic_color),R.drawable.progress1);
        mListView.setActionBarPaddingEnable(false);
    }

    @Override
    public RequestBaseParam createRequestParam(int page) {
        ScientificCommentPageData.RequestParam param = new ScientificCommentPageData.RequestParam();
        param.page = page;
        param.from = RequestBaseParam.FROM_NETWORK;
        param.articleId = mArticleId;
        // A new first page restarts the counters, so isLastPage never uses totals from a previous
        // article.
        if (page == 1) {
            mOffset = 0;
            mRow = 0;
            mTotal = 0;
        }
        return param;
    }

    @Override
    public ArrayList getData(RequestBaseParam param, IPageData pageData) {
        // A null page or result leaves total and offset unchanged, sets the row count to 0 and
        // returns null data.
        mScientificCommentPageData = (ScientificCommentPageData) pageData;
        ArrayList<Comment> comment = null;
        if (mScientificCommentPageData != null&&mScientificCommentPageData.result!=null) {
            mTotal = mScientificCommentPageData.result.total;
            mRow = mScientificCommentPageData.result.result.size();
            mOffset = mScientificCommentPageData.result.offset;
            comment = mScientificCommentPageData.result.result;
        }else{
            mRow=0;
        }
        return comment;
    }

    @Override
    protected boolean isLastPage() {
        // Paging stops when there is no network or once offset plus rows reaches total. For
        // example, offset 20 with 20 rows of 45 gives 40 and continues; offset 40 with 5 rows
        // gives 45 and stops.
        return !mExManager.getConfigureManager().getNetworkConnected() || (mOffset + mRow) >= mTotal;
    }

    @Override
    public int getListLayout() {
        return R.layout.list_view_item_scientfic_comment;
    }

    @Override
    public Object getListHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) convertView.findViewById(R.id.list_view_item_name);
        holder.tvContent = (TextView) convertView.findViewById(R.id.list_view_item_content);
        holder.tvTime = (TextView) convertView.findViewById(R.id.list_view_item_time);
        holder.imIcon = (SimpleDraweeView) convertView.findViewById(R.id.list_view_item_account);
        holder.tvFav = (TextView) convertView.findViewById(R.id.list_view_item_support);
        holder.imFav = (ImageView) convertView.findViewById(R.id.image_view_point);

        return holder;
    }

    @Override
    public void updateListLayout(View convertView,Object holderObj, Object data) {
        ViewHolder holder=(ViewHolder)holderObj;
        Comment ct=(Comment)data;
        updateUI(holder.tvName, ct.author.nickname );
        // Shows the creation time with its 'T' separator replaced by a space. date_created must be
        // non-null.
        updateUI(holder.tvTime, ct.date_created.replace("T", " ") );
        // The like count and its icon show only for a positive count and are hidden otherwise, so
        // a recycled row never keeps a stale count.
        if(ct.liking_count>0){
            updateUI(holder.tvFav, String.valueOf(ct.liking_count));
            holder.imFav.setVisibility(View.VISIBLE);
            holder.tvFav.setVisibility(View.VISIBLE);
        }else {
            holder.imFav.setVisibility(View.GONE);
            holder.tvFav.setVisibility(View.GONE);
        }
        if (ct.html==null) {
            holder.tvContent.setText("");
        }else{
            // Blockquote tags are stripped so quoted text renders inline with the rest.
            final String html=ct.html.replace("<blockquote>","").replace("</blockquote>","");
            if(!mExManager.getConfigureManager().getUseSystemFont())
                holder.tvContent.setTypeface(mExManager.getTypeface());
            holder.tvContent.setText(Html.fromHtml(html, new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                // Every img in a comment shows this same placeholder. Bounds must
                                // be set because Html.fromHtml draws the drawable inside them, and
                                // empty bounds would show nothing.
                                Drawable drawable = getResources().getDrawable(R.drawable.cannot_display_picuture);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                // 返回的Drawable会绘制到初始化时传入的占位对象上，也就是TextView
                                return drawable;
                            }
                        }, null));
        }
        // An empty or missing avatar URL shows the default account drawable instead.
        if(ct.author.avatar_normal!=null&&ct.author.avatar_normal.length()!=0){
            holder.imIcon.setVisibility(View.VISIBLE);
            UIUtils.loadImage(holder.imIcon, ct.author.avatar_normal);
        }else{
            UIUtils.loadImage(holder.imIcon, R.drawable.account);
        }
    }
    static class ViewHolder {
        public TextView tvName;
        public TextView tvContent;
        public TextView tvTime;
        public SimpleDraweeView imIcon;
        public TextView tvFav;
        public ImageView imFav;
    }

    @Override
    public void onItemClick(View view, int position) {
    }

    @Override
    public boolean getDoInitLoading() {
        return false;
    }

    @Override
    public boolean onlyFromLocal() {
        return false;
    }

    @Override
    public void onRequestFinished(int result, RequestBaseParam param, IPageData pageData) {
        // Read before the base class handles the result, so the value reflects whether this
        // request was the initial load.
        boolean fromLocal=mInitLoading;
        super.onRequestFinished(result, param, pageData);
        // Assumes the host is ContentActivity. It reports page 1 only, passing success, the
        // negated initial-load flag, the article id and the total.
        ContentActivity activity=(ContentActivity)getActivity();
        if(activity!=null&&param.page==1)
            activity.onLoadCommentsFinished(result==PageManager.IRequest.RESULT_OK,!fromLocal,mArticleId,mTotal);
    }

    @Override
    public void onRequestStarted(RequestBaseParam requestParam) {
        super.onRequestStarted(requestParam);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Util.Log(TAG, "onItemClick() => " + (position - 1));

        // Shifts by one so list position 1 maps to data item 0, with position 0 taken by a leading
        // row.
        popContextMenu(position - 1);


    }
    /**
     * Offers a single Share item. Choosing index 0 builds a plain-text message from the comment
     * author's nickname and content and sends it through the system share chooser.
     */
    private void popContextMenu(final int pos) {
        String[] items={ "分享"};
        new MaterialDialog.Builder(getActivity())
                .title("")
                .items(items)
                .theme(Theme.LIGHT)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int i, CharSequence s) {
                        dialog.dismiss();
                        // Looked up when the item is chosen, using the position captured when the
                        // menu opened.
                        Comment cm = (Comment) getDataItem(pos);
                        if (i == 0) {
                            StringBuilder result = new StringBuilder();
                            result.append("这个评论有意思 ⇒_⇒  ").append( cm.author.nickname)
                                    .append( "说 : \"" ).append(cm.content)
                                    .append( "\" --- 分享自果壳EX阅读器");
                            Util.Log(result.toString());

                            // 自己制定分享行为
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, result.toString());
                            sendIntent.setType("text/plain");

                            startActivity(Intent.createChooser(sendIntent, "分享到"));
                        }
                    }
                })
                .show();
    }
}
