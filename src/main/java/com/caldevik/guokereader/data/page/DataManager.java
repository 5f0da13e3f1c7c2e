/*
 * DataManager is the app's ORMLite SQLite helper: it owns the guokex.db database, which has tables
 * for six entity classes, and it is the entry point for reading and saving them. Each get method
 * starts a thread that queries through an entity class and passes the result to callback.onResult
 * with a null task (except saveSummaryList) and 0. Each save method parses a raw stream on a new
 * thread, hands the parsed data to the callback at once and persists it through asyncSave, which
 * starts another thread, so the callback can run before the rows are written. setConfigureManager
 * supplies the view filter and triggers the one-time table clear.
 */
package com.caldevik.guokereader.data.page;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.caldevik.guokereader.data.ConfigureManager;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.Author;
import com.caldevik.guokereader.data.Comment;
import com.caldevik.guokereader.data.Content;
import com.caldevik.guokereader.data.History;
import com.caldevik.guokereader.data.Status;
import com.caldevik.guokereader.data.Summary;
import com.caldevik.guokereader.network.GuokeParser;
import com.caldevik.guokereader.network.RequestManager;

import java.sql.SQLException;
import java.util.ArrayList;

public class DataManager extends OrmLiteSqliteOpenHelper {

	public static final String TAG = "DataManager";
	private static final boolean DEBUG = true;
	private static final String DATABASE_NAME = "guokex.db";
	/**
	 * onUpgrade does nothing, so changing this number leaves existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * These codes select the branch taken in asyncSave and syncSave.
	 */
	public static final int TYPE_SUMMARY_LIST = 1;
	public static final int TYPE_CONTENT = 2;
	public static final int TYPE_COMMENTS_LIST = 3;
	public static final int TYPE_USER_INFO = 4;
	
	/**
	 * A file URL under external storage, as a fixed path.
	 */
	public static final String WEBVIEW_FOLDER = "file:///mnt/sdcard/.com.caldevik.guokr/";
	
	private Context mContext;
	private GuokeParser mGuokeParser;
	private ConfigureManager mConfigureManager;
	
	public DataManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
		mGuokeParser = new GuokeParser();
	}
	
	public DataManager(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}
	
	/**
	 * The clear check runs here rather than at construction, so tables are only emptied once a
	 * configuration is set.
	 */
	public void setConfigureManager(ConfigureManager config) {
		mConfigureManager = config; 
		clearIfNeed();
	}
	
	/**
	 * The flag is reset even if clearing throws, so the clear is not retried; tables cleared
	 * before the failing one stay empty.
	 */
	private void clearIfNeed() {
		if (mConfigureManager != null) {
			if (mConfigureManager.isClearFlag()) {
				try {
					TableUtils.clearTable(connectionSource, Summary.class);
					TableUtils.clearTable(connectionSource, Author.class);
					TableUtils.clearTable(connectionSource, Status.class);
					TableUtils.clearTable(connectionSource, Content.class);
					TableUtils.clearTable(connectionSource, Comment.class);
					TableUtils.clearTable(connectionSource, History.class);
				} catch (SQLException e) {
					Util.Log(TAG, "clear table exception " + e);
				}
				mConfigureManager.setClearFlag(false);
				Util.Log(TAG, "clear table finished.");
			} else {
				Util.Log(TAG, "didn't need clear.");
			}
		} else {
			Util.Log(TAG, "mConfigureManager is null.");
		}
	}

	/**
	 * Runs when the database file is first created; any failure is rethrown as a RuntimeException.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Summary.class);
			TableUtils.createTableIfNotExists(connectionSource, Author.class);
			TableUtils.createTableIfNotExists(connectionSource, Status.class);
			TableUtils.createTableIfNotExists(connectionSource, Content.class);
			TableUtils.createTableIfNotExists(connectionSource, Comment.class);
			TableUtils.createTableIfNotExists(connectionSource, History.class);
		} catch (SQLException e) {
			Util.Log(TAG, "Can't create database : " + e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
	}
	
	@Override
	public void close() {
		super.close();
	}
	
	/**
	 * Without a configuration every article is listed. The read filter is always off,
	 * VIEW_TYPE_STARRED maps to the starred filter and VIEW_TYPE_MY to the postcomment filter. The
	 * callback runs on a background thread.
	 */
	public void getArticleListBySite(final String site, final int page, final RequestManager.RequestCallback callback) {
		int viewType = mConfigureManager == null ? ConfigureManager.VIEW_TYPE_ALL : mConfigureManager.getViewType();
		Summary.queryEx(this, site, page, RequestManager.ARTICLE_COUNT_PER_PAGE, false,
				viewType == ConfigureManager.VIEW_TYPE_STARRED, viewType == ConfigureManager.VIEW_TYPE_MY, callback);
	}
	
	public void getSiteContent(final long id, final RequestManager.RequestCallback callback) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Content r = Content.queryEx(DataManager.this, id);
				
				// The callback receives whatever Content.queryEx returned, which may be null.
				callback.onResult(null, 0L, r);
			}
		}).start();
	}
	
	public void getSiteComments(final long id, final int page, final RequestManager.RequestCallback callback) {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				Util.Log(TAG, "getSiteComments() => " + id + " page => " + page);
				Comment.CommentResult result = Comment.queryEx(DataManager.this, id, page, RequestManager.COMMENTS_COUNT_PER_PAGE);
				
				callback.onResult(null, 0L, result);
			}
		}).start();
	}
	
		
	// Save data.
	public void saveSummaryList(final String stream, final RequestManager.RequestCallback callback, final Object task) {

		// Status.fill runs on this thread before the callback, so each summary passed on already
		// carries its stored flags. The summaries themselves are written later on another thread.
		// The callback gets the task passed in and the parsed list, even when that list is null or
		// empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Summary> summaries = mGuokeParser.parserJsonArticlesList(stream);
				if (summaries == null || summaries.size() == 0) {
					Util.Log(TAG, "saveSummaryList() => Empty list");
				} else {			
					Util.Log(TAG, "saveSummaryList() => Fill status. ");
					Status.fill(DataManager.this, summaries);
					Util.Log(TAG, "saveSummaryList() => Async Save count => " + summaries.size());
					asyncSave(TYPE_SUMMARY_LIST, summaries);
				}
				callback.onResult(task, 0L, summaries);
			}
		}).start();
	}
	
	public void saveContent(final String stream, final RequestManager.RequestCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Content data = mGuokeParser.parserContent(stream);
				
				if (data == null) {
					Util.Log(TAG, "saveContent() => Content Null");
				} else {
					Util.Log(TAG, "saveSummaryList() Async Save Content => " + data.id);
					// Saved on a separate thread, so the content can reach the callback before it
					// is stored.
					asyncSave(TYPE_CONTENT, data);
				}
				callback.onResult(null, 0L, data);
			}
		}).start();
	}
	
	public void saveUserInfo(final String stream, final RequestManager.RequestCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Author author = Author.parse(stream);
				
				if (author == null) {
					Util.Log(TAG, "saveUserInfo() => user Null");
				} else {
					Util.Log(TAG, "saveUserInfo() Async Save user => " + author.ukey);
					asyncSave(TYPE_USER_INFO, author);
				}
				callback.onResult(null, 0L, author);
			}
		}).start();
	}
	
	public void getUserInfo(final String userKey, final RequestManager.RequestCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Author author = Author.queryEx(DataManager.this, userKey);
				callback.onResult(null, 0L, author);
			}
		}).start();
	}
	
	public void saveComments(final long id, final String stream, final RequestManager.RequestCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Comment.CommentResult result = Comment.parseList(stream, id);
				
				// Only the comment list is saved, not the CommentResult wrapper that the callback
				// receives.
				Util.Log(TAG, "saveComments() Async Save Content => " + result.result.size());
				asyncSave(TYPE_COMMENTS_LIST, result.result);
				callback.onResult(null, 0L, result);
			}
		}).start();
	}
	
	/**
	 * A null object or an unknown type starts nothing. Each call starts its own thread, so there
	 * is no ordering between saves.
	 */
	public void asyncSave(int type, final Object obj) {
		if (obj == null) return ;
		Runnable r = null;
		switch (type) {
		case TYPE_SUMMARY_LIST:
			r = new Runnable() {
				@Override
				public void run() {
					Summary.saveEx(DataManager.this, (ArrayList<Summary>)obj);
				}
			};
			break;
		case TYPE_CONTENT:
			r = new Runnable() {
				@Override
				public void run() {
					Content.saveEx(DataManager.this, (Content)obj);
				}
			};
			break;
		case TYPE_COMMENTS_LIST:
			r = new Runnable() {
				@Override
				public void run() {
					Comment.saveEx(DataManager.this, (ArrayList<Comment>)obj);
				}
			};
			break;
		case TYPE_USER_INFO:
			r = new Runnable() {
				@Override
				public void run() {
					Author.saveEx(DataManager.this, (Author)obj);
				}
			};
			break;
		}
		if (r != null) {
			new Thread(r).start();
		}
	}
	
	/**
	 * Runs on the caller's thread and handles only the summary and comment lists; all other types
	 * are ignored.
	 */
	public void syncSave(int type, Object obj) {
		if (obj == null) return ;
		switch (type) {
		case TYPE_SUMMARY_LIST:
			Summary.saveEx(this, (ArrayList<Summary>) obj);
			break;
		case TYPE_COMMENTS_LIST:
			Comment.saveEx(this, (ArrayList<Comment>) obj);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Unlike Status.updateEx, this uses update, which only changes an existing row and never
	 * inserts one.
	 */
	public void updateStatus(final Status status) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Dao<Status, Long> ds = getDao(Status.class);
					ds.update(status);
				} catch (SQLException e) {
					Util.Log(TAG, "updateStatus() exception => " + e);
				}
			}
		}).start();
	}
}
