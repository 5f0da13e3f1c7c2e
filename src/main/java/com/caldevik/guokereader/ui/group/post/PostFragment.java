/*
 * Shows one group post: a header holding the topic's author, date and HTML body, followed by a
 * paged list of replies that the PullViewer base class loads through createRequestParam, getData
 * and updateListLayout. The topic comes from init when one is passed in; otherwise fetchTopic
 * downloads it. Either way it reaches onHeaderUpdate, and fetch results travel through mBus, which
 * delivers only between onResume and onPause. HTML rendering takes inline images from the image
 * loader's memory cache, starts downloads for missing ones and re-renders the same text once an
 * image arrives. A popup menu handles favourite, share, like, font size and open-in-browser
 * actions. init must run before onInitUI, which reads the title and ids.
 */
package com.caldevik.guokereader.ui.group.post;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.caldevik.common.page.ConfigureManager;
import com.caldevik.common.page.ExManager;
import com.caldevik.common.page.HttpUtil;
import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.LogUtils;
import com.caldevik.common.page.MainThreadBus;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.R;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.page.GroupPostsPageData;
import com.caldevik.guokereader.data.page.GroupTopicPageData;
import com.caldevik.guokereader.ui.other.ImageViewer;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/**
 * 小组话题内容页
 *
 */
class PostFragment extends PullViewer implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	
	/** 正文字体大小 */
	public static final int CONTENT_FONT_SIZE = 14;
	/** 图片边界 */
	public static final int MARGIN_CONTENT = 16;
	
	/** 页面参数 */
	private String mPostId;
	/**
	 * Feeds the theme color, the header title and the history record, so it must be set before
	 * onInitUI.
	 */
	private String mPostTitle;
	/**
	 * Null means the header has to be fetched; fetchTopic replaces it with the parsed server
	 * result.
	 */
	private GroupPostsPageData.PostItem mTopic;
	private String mGroupTitle;
	/**
	 * Together with mPostId, forms the history key "type:groupId:postId" used by create, load and
	 * save.
	 */
	private String mGroupId;

	/** 页面颜色 */
	private int mThemeColor = 0;
	
    /** 当前字体的缩放比例 */
    private float mFontScale; 
    /** async-http keeps a handler only weakly once the answer is read, so it is held here until it runs. */
    private AsyncHttpResponseHandler mLikingHandler;
    /** 屏幕参数 */
    private DisplayMetrics mMetrics = new DisplayMetrics();
    /** Event Bus */
    private MainThreadBus mBus = new MainThreadBus();
    
    /** ListView 顶部的帖子内容 */
    private View mHeaderView;
	
	/** 当前偏移量 */
	private long mOffset;
	/** 实际上得到的条目 */
	private long mRow;
	/** 总评论数目 */
	private long mTotalCount;
	
	/**
	 * Only stores the arguments; nothing is drawn until onInitUI runs.
	 */
	public void init(String id, String title, GroupPostsPageData.PostItem item, String groupId, String groupTitle) {
		mPostId = id;
		mPostTitle = title;
		mTopic = item;
		mGroupId = groupId;
		mGroupTitle = groupTitle;
	}

	/**
	 * Order matters here: screen metrics and font scale are read before the header is built,
	 * because the image pre-processor and updateUI depend on them. The theme color is computed
	 * before initTopicView, which paints the header with it.
	 */
	@Override
	public void onInitUI(View rootView, Bundle savedInstanceState) {
		mDebugTag = PostViewer.TAG;

		// Fills mMetrics, which the bitmap pre-processor reads for density and screen width.
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        // 当前字体的缩放比例
        mFontScale = mExManager.getConfigureManager().getFontSizeScale();
        
        setAutoHideActionBarEnable();
		setAutoLoadingEnable();
		setProgressColor(getResources().getColor(R.color.group_color), R.drawable.progress2);
		// Pull-to-refresh is turned off; a reload happens only through the action_fav button,
		// which calls onRefresh(true).
		mListView.getRefreshableView().setDividerHeight(0);
        mListView.setPullRefreshEnable(false);
        
        // Needs a non-null title, because getColor hashes it.
        mThemeColor = getColor(mPostTitle);
        
        initTopicView();
        
        // 更新历史记录
        History.create(mGroupTitle, mPostTitle, History.TYPE_GROUP_ITEM + ":" + mGroupId + ":" + mPostId, History.TYPE_GROUP_ITEM, mExManager.getDataManager());
	}
	
	/** UIL 预处理（在存入内存缓存之前） */
	private DisplayImageOptions mImageLoaderOption = new DisplayImageOptions.Builder()
    	.cacheInMemory(true)
    	.cacheOnDisc(true)
    	.showImageOnFail(R.drawable.default_picture)
    	.preProcessor(new BitmapProcessor() {
			// Runs before a bitmap enters the memory cache, so later cache lookups already get the
			// screen-fitted size.
			@Override
			public Bitmap process(Bitmap bitmap) {
				// Example: density 2 and a 500x300 bitmap give 1000x600.
				int orgWidth = (int) (bitmap.getWidth() * mMetrics.density);
				int orgHeight = (int) (bitmap.getHeight() * mMetrics.density);
				
				// The target is the screen width minus 32dp. At 720px width and density 2 that is
				// 720-64 = 656.
				int targetWidth = (int) (mMetrics.widthPixels - 32 * mMetrics.density);
				int targetHeight = orgHeight;
				// 如果原始宽度大于屏幕宽度
				if (orgWidth > mMetrics.widthPixels) {
					// Scales the height by the same ratio as the width: 600*656/1000 = 393 in
					// integer arithmetic, so the result is 656x393.
					targetHeight = orgHeight * targetWidth / orgWidth;
				} else {
					// When the bitmap already fits, e.g. 300x200 at density 2 giving 600x400, it
					// is only multiplied by density and not narrowed.
					targetWidth = orgWidth;
				}	
				
				Bitmap result = null;
				try {
					// If scaling throws, the exception is swallowed and null is returned in place
					// of the bitmap.
					result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				} catch (Exception e) {
				}
				
				return result;
			}
		}).build();

	/** 头像加载选项 */
	private DisplayImageOptions mDisplayOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.showImageOnFail(R.drawable.account)
		.build();
    
	/**
	 * Builds the single list header that acts as the title bar and also holds the topic body, then
	 * either renders a known topic or starts a fetch.
	 */
	private void initTopicView() {
		// Inflated without a parent because the list adds it as a header view below.
		mHeaderView = getActivity().getLayoutInflater().inflate(R.layout.actionbar_group_post_layout, null);
		View headerView = mHeaderView;
		TextView title = (TextView) headerView.findViewById(R.id.ab_title);
		updateUI(title, mPostTitle);
		
		TextView group = (TextView) headerView.findViewById(R.id.ab_group);
		updateUI(group, mGroupTitle);
		group.setVisibility(View.VISIBLE);

		group.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExManager.startGroupViewer(getActivity(), mGroupTitle, mGroupId);
			}
		});
		
		// All three buttons go to this fragment's onClick, which tells them apart by id.
		headerView.findViewById(R.id.action_fav).setOnClickListener(this);
		headerView.findViewById(R.id.action_option).setOnClickListener(this);
		headerView.findViewById(R.id.ab_back).setOnClickListener(this);

		// 适配 actionbar 的透明模式
		headerView.setPadding(0, 0, 0, 0);
		headerView.setBackgroundColor(mThemeColor);

		// The header scrolls as the list's first rows, ahead of the reply items.
		mListView.getRefreshableView().addHeaderView(headerView);
		// A topic passed in through init is drawn at once. Otherwise the spinner shows until
		// fetchTopic posts its event.
		if (mTopic != null) {
			onHeaderUpdate(new HeaderUpdateEvent(true));
		} else {
			// 初始化头部帖子
			fetchTopic();
		}
	}

	/**
	 * Registers for HeaderUpdateEvent here, so the fetch result reaches onHeaderUpdate only while
	 * the fragment is resumed.
	 */
	@Override
    public void onResume() {
        super.onResume();
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters to match the registration in onResume.
        mBus.unregister(this);
    }
	    
    /**
     * With no network this reports the last page, so auto-loading stops asking for more.
     */
    @Override
	protected boolean isLastPage() {
		// 如果发生了网络错误
		if (!mExManager.getConfigureManager().getNetworkConnected()) {
			return true;
		} else {
			// Example: offset 20 with 20 rows out of 45 gives 40, which is below 45, so more pages
			// follow. Offset 40 with 5 rows reaches 45 and ends.
			return mOffset + mRow >= mTotalCount;
		}
	}

	/**
	 * The empty body keeps the header bar visible whatever the scroll position.
	 */
	@Override
	protected void autoShowOrHideActionBar(boolean useActionBar) {
		// 始终显示 Actionbar
	}

	/**
	 * 加载 HTML
	 * 
	 * @param content
	 * @param tvContent
	 * @param download
	 */
	private void loadHtmlText(final String content, final TextView tvContent, final boolean download) {
		// A recycled row gets another comment; a download finishing later re-renders only the
		// comment the view still shows.
		tvContent.setTag(content);
		// fromHtml asks the getter once per image source. A cache hit gives the real bitmap; a
		// miss gives the placeholder and, when download is true, starts a load.
		Spanned html = Html.fromHtml(content, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable drawable;
				// Looks only in memory, so an image cached just on disk still counts as missing
				// here.
				Bitmap bitmap = getUILBitmapFromCache(source);

				if (bitmap != null) {
					drawable = new BitmapDrawable(bitmap);
					// Bounds use the bitmap's own pixel size, which the pre-processor has already
					// fitted to the screen before the bitmap was cached.
					drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
					LogUtils.LOGD("AAA", "getUILBitmapFromCache() : " + source);
				} else {
					// 没有图片，下载
					if (download) {
						// Loads with mImageLoaderOption, so the downloaded bitmap goes through the
						// pre-processor and into the memory cache that the re-render reads.
						ImageLoader.getInstance().loadImage(source, mImageLoaderOption, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								if (loadedImage != null) {
									LogUtils.LOGD(mDebugTag, "onLoadingComplete() sucess => " + imageUri);
									if (content.equals(tvContent.getTag())) {
										// Re-renders with download false, so images still missing
										// afterwards keep the placeholder instead of starting
										// downloads again.
										loadHtmlText(content, tvContent, false);
									}
								} else {
									// A failed load leaves the placeholder; no retry is made.
									LogUtils.LOGD(mDebugTag, "onLoadingComplete() failed => " + imageUri);
								}
							}
						});
					}

					// 图片还没有下载，则显示默认的图标
					if (mDefaultDrawable == null) {
						// Created once and shared by every missing image in every text view.
						mDefaultDrawable = getResources().getDrawable(R.drawable.default_picture);
						// Bounds use the placeholder's intrinsic size, so it keeps its natural
						// size inside the text.
						mDefaultDrawable.setBounds(0, 0,	mDefaultDrawable.getIntrinsicWidth(), mDefaultDrawable.getIntrinsicHeight());
					}
					drawable = mDefaultDrawable;
				}

				return drawable;
			}
		}, new MyTagHandler(getActivity()));

		if (!mExManager.getConfigureManager().getUseSystemFont()) {
			tvContent.setTypeface(mExManager.getTypeface());
		}
		// Example: the base size of 14 with a scale of 1.2 gives 16.8dp.
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, CONTENT_FONT_SIZE * mFontScale);
		tvContent.setText(html);
	}
	
	/** 默认的占位图 */
	private Drawable mDefaultDrawable = null;

	/**
	 * Memory cache keys can hold more than one size for one URI. The first match is taken, and
	 * null is returned when there is none.
	 */
	private Bitmap getUILBitmapFromCache(String imageUri) {
		List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
		if (bitmaps != null && bitmaps.size() != 0) {
			return bitmaps.get(0);
		}
		return null;
	}
	
	/**
     * 支持自定义Html标签
     *
     */
    public class MyTagHandler implements Html.TagHandler {
		/**
		 * Passed on to each ImageClick so it can start the viewer activity.
		 */
		private Context context;
 
        public MyTagHandler(Context context) {
			super();
			this.context = context;
		}
 
        /**
         * For an img tag, takes the image span on the last character of the output and lays a
         * click span over that same character.
         */
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // 判断标签中是否是img标签
            if(tag.toLowerCase().equals("img")){
                // 获取长度
                int len = output.length();
                // 获取图片地址
                ImageSpan[] images = output.getSpans(len-1, len, ImageSpan.class);
                // Uses the first image span found on that one-character range as the URL to open.
                String imgURL = images[0].getSource();
 
                // 使图片可点击并监听点击事件
                output.setSpan(new ImageClick(context, imgURL), len-1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
 
        /**
         * Opens ImageViewer with the tapped image's URL under the extra key "image".
         */
        private class ImageClick extends ClickableSpan{
            private String url;
            private Context context;
            public ImageClick(Context context, String url) {
                this.context = context;
                this.url = url;
            }
 
            @Override
            public void onClick(View widget) {
                LogUtils.LOGD("AAA", "ImageClick() : " + url);
                Intent intent = new Intent();
                intent.putExtra("image", url);
                intent.setClass(context, ImageViewer.class);
                context.startActivity(intent);
            }
        }
    }
    
	/**
	 * Tells onHeaderUpdate whether a topic is ready to draw. It is posted by fetch callbacks and
	 * also passed directly by initTopicView and onRefresh.
	 */
	private class HeaderUpdateEvent {
		boolean success;
		
		public HeaderUpdateEvent(boolean success) {
			this.success = success;
		}
	}
	
	/**
	 * 更新 ListView 头部话题，话题内容是一次性网络加载。
	 * 
	 * @param update
	 */
	@Subscribe
	public void onHeaderUpdate(HeaderUpdateEvent update) {
		// On success with a topic present it fills in name, avatar, date, body and recommend
		// count. Otherwise it hides those views and shows a tap-to-retry view.
		LogUtils.LOGD(mDebugTag, "onHeaderUpdate() success ? : " + update.success);
 	 	
        View rootView = mHeaderView;

        // 内容项
		TextView name = (TextView) rootView.findViewById(R.id.list_view_item_name);// 用户名
		TextView date = (TextView) rootView.findViewById(R.id.list_view_item_time);// 日期
		TextView content = (TextView) rootView.findViewById(R.id.content);// 内容
		// Both checks are needed: onRefresh(false) passes true even when no topic has been loaded,
		// and that case falls to the retry branch.
		if (update.success && mTopic != null) {
			// Hides the whole progress area, spinner and retry view together.
			rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
			updateUI(name, mTopic.author.nickname);
			name.setTextColor(mThemeColor);
			name.setVisibility(View.VISIBLE);
			
			SimpleDraweeView imAccount = (SimpleDraweeView) rootView.findViewById(R.id.list_view_item_account);
			UIUtils.loadImage(imAccount, mTopic.author.avatar_normal);
			updateUI(date, mTopic.date_created);
			date.setVisibility(View.VISIBLE);
			
	        if (!mExManager.getConfigureManager().getUseSystemFont()) {
				content.setTypeface(mExManager.getTypeface());
			}
			// 设置链接颜色
			content.setLinkTextColor(mThemeColor);
			content.setVisibility(View.VISIBLE);
			// Downloads missing images for the topic body. The tag set inside loadHtmlText lets a
			// finished download re-render this view.
			loadHtmlText(mTopic.html, content, true);
			// LinkMovementMethod makes links and click spans in the body respond to taps.
			content.setMovementMethod(LinkMovementMethod.getInstance());// 文本可滚动
			content.setClickable(true);

            // 顶贴的点赞数目
            View fav =  rootView.findViewById(R.id.layout_xxx);
            // With no recommendations the whole count block is hidden.
            if (mTopic.recommends_count == 0) {
                fav.setVisibility(View.GONE);
            } else {
                fav.setVisibility(View.VISIBLE);
                Drawable drawable = ((ImageView) fav.findViewById(R.id.image_view_point)).getDrawable();
            	// Following the ColorMatrix 4x5 layout, the RGB rows output the constant 255 and
            	// alpha passes through, so the icon is drawn in white in its own shape.
            	float[] array = new float[] { 0, 0, 0, 0, 255, 0, 0, 0, 0, 255, 0, 0, 0, 0, 255, 0, 0, 0, 1, 0 };
            	drawable.setColorFilter(new ColorMatrixColorFilter(array));
            	((ImageView) fav.findViewById(R.id.image_view_point)).setImageDrawable(drawable);
            	
            	TextView textView = (TextView) rootView.findViewById(R.id.list_view_item_support);
            	// The count is shown through updateUI, so it follows the font and scale settings.
            	updateUI(textView, String.valueOf(mTopic.recommends_count));	
            }
		} else {
			name.setVisibility(View.GONE);
			date.setVisibility(View.GONE);
			// INVISIBLE rather than GONE, so the body still takes its space while the retry view
			// shows.
			content.setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.layout_xxx).setVisibility(View.GONE);
			
			// Inside the progress area, the spinner is hidden and the empty view is shown as a
			// retry button.
			View temp = mHeaderView.findViewById(R.id.progressLayout);
			temp.findViewById(R.id.progress).setVisibility(View.GONE);
			temp = temp.findViewById(R.id.empty_view);
			temp.setVisibility(View.VISIBLE);
			
			temp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap refetches; fetchTopic brings the spinner back and hides this view.
					fetchTopic();
				}
			});
		}
	}

	/**
	 * 获取随机的 Material 颜色
	 * 
	 * @param data
	 * 
	 * @return
	 */
	private int getColor(String title) {
		// A hash can be negative, so the remainder can be too. Math.abs keeps the index between 0
		// and length-1. Example: a hash of -7 with 5 colors gives -2, which becomes index 2.
		int num = title.hashCode() % ConfigureManager.MATERIAL_COLOR.length;
		return ConfigureManager.MATERIAL_COLOR[Math.abs(num)];
	}

	/**
	 * 拉取一个话题的信息
	 */
	private void fetchTopic() {
		// 显示加载菊花
		View progress = mHeaderView.findViewById(R.id.progressLayout);
		// Shows the spinner in the theme color and hides any earlier retry view before the request
		// goes out.
		progress.setVisibility(View.VISIBLE);
		CircularProgressView progressView = (CircularProgressView) progress.findViewById(R.id.progress);
		progressView.setColor(mThemeColor);
		progressView.setVisibility(View.VISIBLE);
		progress.findViewById(R.id.empty_view).setVisibility(View.GONE);

		// 发送网络请求
		HttpUtil.getMethod("http://apis.guokr.com/group/post/" + mPostId + ".json", new Callback() {
			// OkHttp runs these callbacks off the UI thread, so they only post events to mBus and
			// never touch views.
			@Override
			public void onFailure(Request request, IOException e) {
				LogUtils.LOGD(mDebugTag, "onFailure() exception ! " + e.getMessage());
				mBus.post(new HeaderUpdateEvent(false));
			}

			@Override
			public void onResponse(Response res) throws IOException {
				// Reads the whole body as a string before parsing.
				String result = res.body().string();
				try {
					JSONObject jsonObject = new JSONObject(result);
					// The topic lives under the "result" key. A missing key or bad JSON throws and
					// is reported as a failure event.
					mTopic = GroupPostsPageData.parsePost(jsonObject.getJSONObject("result"));
					mBus.post(new HeaderUpdateEvent(true));
				} catch (Exception e) {
					LogUtils.LOGD(mDebugTag, "onResponse() exception ! " + e.getMessage());
					mBus.post(new HeaderUpdateEvent(false));
				}
			}
		});
	}

	/**
	 * The base class supplies the page number. Page 1 means a fresh start, so the paging counters
	 * are reset for isLastPage.
	 */
	@Override
	public RequestBaseParam createRequestParam(int page) {
		GroupTopicPageData.RequestParam param = new GroupTopicPageData.RequestParam();
		param.topicId = mPostId;
		param.page = page;

		if (page == 1) {
			mOffset = 0;
			mRow = 0;
			mTotalCount = 0;
		}

		return param;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList getData(RequestBaseParam requestParam, IPageData iPageData) {
		List<GroupTopicPageData.TopicItem> result = null;
		
		if (iPageData != null) {
			GroupTopicPageData data = (GroupTopicPageData) iPageData;
			mTotalCount = data.total;
			mRow = data.result.size();
			mOffset = data.offset;
			result = data.result;
		} else {
			mRow = 0;
		}

		return (ArrayList) result;
	}

	@Override
	public int getListLayout() {
		return R.layout.list_view_item_group_comment;
	}

	/**
	 * Looks up the row views once so updateListLayout can reuse them for every recycled row.
	 */
	@Override
	public Object getListHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_view_item_name);
		viewHolder.tvContent = (TextView) convertView.findViewById(R.id.list_view_item_content);
		viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_view_item_time);
		viewHolder.imIcon = (SimpleDraweeView) convertView.findViewById(R.id.list_view_item_account);
		
		viewHolder.tvFav = (TextView) convertView.findViewById(R.id.list_view_item_support);
		viewHolder.imFav = (ImageView) convertView.findViewById(R.id.image_view_point);

		return viewHolder;
	}

	/**
	 * Holds one reply row's views. Rows are recycled, so every field is reset in updateListLayout.
	 */
	static class ViewHolder {
		public TextView tvName;
		public TextView tvContent;
		public TextView tvTime;
		public TextView tvFav;
		public ImageView imFav;
		
		public SimpleDraweeView imIcon;
	}

	@Override
	public boolean getDoInitLoading() {
		// Returning true has the base class load the first page of replies without being asked.
		return true;
	}

	@Override
	public boolean onlyFromLocal() {
		return false;
	}

	@Override
	public boolean isDataEmpty(RequestBaseParam requestParam) {
		// Always reports data as present for any request.
		return false;
	}

	/**
	 * Fills one reply row: name, time, like count, HTML body and avatar.
	 */
	@Override
	public void updateListLayout(View rootView, Object viewHolder,
			Object itemData) {
		ViewHolder holder = (ViewHolder) viewHolder;
		GroupTopicPageData.TopicItem item = (GroupTopicPageData.TopicItem) itemData;
		
		updateUI(holder.tvName, item.author.nickname);
		updateUI(holder.tvTime, item.date_created);
		// With no likes, both the icon and the count are hidden, so a recycled row does not show
		// stale numbers.
		if (item.likings_count > 0) {
			updateUI(holder.tvFav, String.valueOf(item.likings_count));
			holder.imFav.setVisibility(View.VISIBLE);
			holder.tvFav.setVisibility(View.VISIBLE);
		} else {
			holder.imFav.setVisibility(View.GONE);
			holder.tvFav.setVisibility(View.GONE);
		}
		
		// 设置链接颜色
		holder.tvContent.setLinkTextColor(mThemeColor);
		// 显示评论正文
		if (item.html != null) {
			// Drops only the blockquote tags and keeps the quoted text. Example:
			// "<blockquote>a</blockquote>b" becomes "ab".
			String com = item.html.replace("<blockquote>", "").replace("</blockquote>", "");
			// download is true, so this row re-renders once its images arrive, but only if it
			// still shows the same comment.
			loadHtmlText(com, holder.tvContent, true);
			holder.tvContent.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// Clears the text so a recycled row does not keep the previous comment.
			holder.tvContent.setText("");
		}

		boolean show_account = true;
		// show_account is fixed at true, so only a null or empty avatar URL hides the avatar.
		if (show_account && item.author.avatar_normal != null && item.author.avatar_normal.length() != 0) {
			holder.imIcon.setVisibility(View.VISIBLE);
			UIUtils.loadImage(holder.imIcon, item.author.avatar_normal);
		} else {
			holder.imIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Offers a single "分享" choice for the tapped reply. The position is translated to a data index
	 * only when that choice is picked.
	 */
	@Override
	public void onItemClick(View headerView, final int position) {
		String[] list = { "分享" };
		
		new MaterialDialog.Builder(getActivity()).title("").items(list)
				.theme(Theme.LIGHT).itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View itemView, int which,
							CharSequence text) {
						dialog.dismiss();
						// Three header rows (pull header, blank bar, the topic) come before the replies.
						GroupTopicPageData.TopicItem comment = (GroupTopicPageData.TopicItem) getDataItem(position - 3);
						
						if (which == 0) {
							// 分享
							StringBuilder sb = new StringBuilder();
							// The shared text is built from fixed labels, the author's nickname
							// and the comment's raw HTML, tags included.
							sb.append("这个评论有意思 ⇒_⇒  ");
							sb.append(comment.author.nickname).append("说 : \"");
							sb.append(comment.html).append("\"");
							sb.append(" --- 分享自果壳EX阅读器");
							
							Util.Log(sb.toString());

							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.putExtra(Intent.EXTRA_TEXT,sb.toString());
							sendIntent.setType("text/plain");
							// A chooser lets the user pick which app receives the plain text.
							startActivity(Intent.createChooser(sendIntent, "分享到"));
						}
					}
				}).show();
	}

	@Override
	public void onRequestFinished(int respond, RequestBaseParam requestParam,
			IPageData iPageData) {
		super.onRequestFinished(respond, requestParam, iPageData);
	}

	@Override
	public void onRequestStarted(RequestBaseParam requestParams) {
		super.onRequestStarted(requestParams);
	}

	/**
	 * action_fav here is the header's reload button: it refetches the topic and the first page of
	 * replies, and does not mark a favourite.
	 */
	@Override
	public void onClick(View view) {
    	if (view.getId() == R.id.action_fav) {
    		// 刷新
    		onRefresh(true);
		} else if (view.getId() == R.id.action_option) {
			// 更多操作菜单
			onOption(view);
		} else if (view.getId() == R.id.ab_back) {
			// 返回按钮
			getActivity().finish();
			// Runs after finish so the closing animation applies to this exit.
			UIUtils.finishWithAnimation(getActivity());
		}
	}
	
	/**
	 * Builds the options popup. The favourite item's title comes from the stored history record,
	 * so it reads as a toggle.
	 */
	private void onOption(View anchor) {
		PopupMenu popup = new PopupMenu(getActivity(), anchor);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.post_viewer, menu);
        
    	MenuItem menuItem = menu.findItem(R.id.action_fav);
    	// Uses the same key format as onInitUI and onCollected, so the record created on open is
    	// the one found here.
    	History history = History.load(mExManager.getDataManager(), History.TYPE_GROUP_ITEM + ":" + mGroupId + ":" + mPostId, History.TYPE_GROUP_ITEM);
    	if (history != null) {
    		LogUtils.LOGD("AAA", "load " + history);
    	}
    	// Only collected == 1 counts as favourited; a missing record or any other value shows
    	// "收藏".
    	if (history != null && history.collected == 1) {
    		menuItem.setTitle("取消收藏");
    	} else {
    		menuItem.setTitle("收藏");
    	}
        
        popup.setOnMenuItemClickListener(this);
        popup.show();
	}

	/**
	 * Dispatches the popup's items. It always returns false, whichever item was picked.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_fav:
			// 收藏
			onCollected();
			break;
		case R.id.action_post:
			// 邮递
			onPost();
			break;
		case R.id.action_share:
			// 分享
			onShared();
			break;
		case R.id.action_plus:
		    // 点赞
            onPostLiking();
			break;
		case R.id.action_font:
			// 字体大小
			onFontChanged();
			break;
		case R.id.action_web:
			// 显示源码
			onShowSrc();
			break;
		case R.id.action_team:
			// 进入小组
			ExManager.startGroupViewer(getActivity(), mGroupTitle, mGroupId);
			break;
		}
		return false;
	}
	
    /**
     * 收藏当前
     *
     */
    private void onCollected() {
		debug("Menu", "onCollected()");
		// The message defaults to the collected hint and switches only when an existing favourite
		// is removed.
		int message = R.string.collected_hint;	
		// 修改数据库里面的状态
		History history = History.load(mExManager.getDataManager(), History.TYPE_GROUP_ITEM + ":" + mGroupId + ":" + mPostId, History.TYPE_GROUP_ITEM);
		// An existing record flips between 0 and 1 and is saved back. Without a record, a new one
		// is created already collected.
		if (history != null) {
			if (history.collected == 1) {
				debug("Menu", "onCollected() un-collected.");
				history.collected = 0;
				message = R.string.un_collected_hint;
			} else {
				debug("Menu", "onCollected() collected.");
				history.collected = 1;
			}
			// The change is written back to the data manager so the next onOption shows the new
			// title.
			History.save(mExManager.getDataManager(), history);
		} else {
			debug("Menu", "onCollected() collected.");
			History.create(mGroupTitle, mPostTitle, History.TYPE_GROUP_ITEM + ":" + mGroupId + ":" + mPostId, History.TYPE_GROUP_ITEM, true, mExManager.getDataManager());
		}
		
		UIUtils.showMessage(getActivity(), message);
	}
    
    /**
     * 分享
     */
    private void onShared() {
		debug("Menu", "onShared()");
		String title = mPostTitle;
		// Shares the post's web address with its title, not the page content.
		String content = "http://www.guokr.com/post/" + mPostId;
		
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT,"这个帖子有意思 →_→【 " + title + " 】" + content + " （分享自果壳EX阅读器）");
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "分享到"));
	}
	
    /**
     * 显示文章源码
     *
     */
	private void onShowSrc() {
		debug("Menu", "onShowSrc()");
		// Hands the post's web address to any app that handles VIEW, normally a browser.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://www.guokr.com/post/" + mPostId));
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
	}

	/**
	 * 传播文章
	 * 
	 */
	private void onPost() {
		// Opens PostHelper with the post id, its title, an empty "quto" and type 1.
		Intent intent = new Intent(getActivity(), PostHelper.class);
		intent.putExtra("id", mPostId);
		intent.putExtra("quto", "");
		intent.putExtra("title", mPostTitle);
		intent.putExtra("type", 1);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.anim_view_open_in, R.anim.anim_view_open_out);
	}
	
	/**
	 * 点赞
	 */
	private void onPostLiking() {
		// Without an access token nothing is sent and the user gets no message.
		String token = mExManager.getConfigureManager().getAccessToken();

		if (token == null || token.length() == 0) {
			debug("onPostLiking", "access_token is null.");
			return;
		}

		RequestParams params = new RequestParams();
		params.add("post_id", mPostId);
		params.add("access_token", token);
		// The handler is stored in mLikingHandler as it is created, so it lives until the reply
		// arrives.
		mExManager.getPageManager().post("http://www.guokr.com/apis/group/post_liking.json", params, mLikingHandler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// The fragment may be detached by the time the reply comes, so no message is shown
				// then.
				if (getActivity() == null) {
					return;
				}
				UIUtils.showMessage(getActivity(), "点赞成功");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				if (getActivity() == null) {
					return;
				}
				UIUtils.showMessage(getActivity(), "点赞失败");
			}
		});
	}

	/**
	 * 字体大小改变
	 */
	private void onFontChanged() {
		// Five labels from largest to smallest. The chosen index is stored under "font_size_new",
		// defaulting to 2, which is "正常".
		String[] size = {"很大", "较大", "正常", "较小", "很小"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, size);
        final ListView listView = new ListView(getActivity());
        final float scale = getResources().getDisplayMetrics().density;  
		// Converts 8dp to pixels with rounding. At density 3: 8*3+0.5 = 24.5, truncated to 24.
		int padding = (int) (8 * scale + 0.5f);
		listView.setPadding(0, padding, 0, padding);
		listView.setDividerHeight(0);
        listView.setAdapter(arrayAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(mExManager.getConfigureManager().getIntSetting("font_size_new", 2), true);        
        final me.drakeet.materialdialog.MaterialDialog alert = new me.drakeet.materialdialog.MaterialDialog(getActivity()).setTitle("字体大小").setContentView(listView);
        alert.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
                // The checked row's index is saved directly as the font setting.
                int position = listView.getCheckedItemPosition();
                LogUtils.LOGD(mDebugTag, "User selected : " + position);
                mExManager.getConfigureManager().setIntSetting("font_size_new", position);
	       		// 当前字体的缩放比例
	            mFontScale = mExManager.getConfigureManager().getFontSizeScale();
	            // Redraws without network: the header is rebuilt from mTopic and the visible rows
	            // are drawn again at the new size.
	            onRefresh(false);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        alert.show();
	}
	
	/**
	 * 刷新内容
	 * 
	 * @param fromNetwork
	 *            是否重新从网络加载
	 */
	private void onRefresh(final boolean fromNetwork) {
		// false redraws from data already held. true refetches the topic and asks again for page
		// 1, which createRequestParam treats as a restart.
		if (!fromNetwork) {
			onHeaderUpdate(new HeaderUpdateEvent(true));
			mListView.invalidateViews();
		} else {
			// 重新拉取话题并请求第一页评论
			fetchTopic();
			requestData(1);
		}
	}
	
    // ----------------------------------------------------------------------

	/**
	 * 更新 TextView
	 * 
	 * @param textView
	 *            文本框
	 * @param text
	 *            文本内容
	 * @param defaultSize
	 *            基础字号
	 */
	public void updateUI(TextView textView, String text, int defaultSize) {
		// Applies the custom typeface when system fonts are off, then scales the base size.
		// Example: 16 at a scale of 1.2 gives 19.2dp.
		if (!mExManager.getConfigureManager().getUseSystemFont()) {
			textView.setTypeface(mExManager.getTypeface());
		}
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultSize * mFontScale);
		textView.setText(text);
	}
	
}
