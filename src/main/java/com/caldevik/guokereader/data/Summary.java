/*
 * Summary is an article list entry stored in its own table; the counters and the linked author,
 * site and status objects are not columns. The saveEx methods insert summaries that are not yet
 * stored and save each one's author, and the single-item form also merges its status. The list
 * form of queryEx starts a thread that pages through Status rows and joins each to its Summary by
 * id. The id form of queryEx loads one summary together with its status and author.
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.page.DataManager;
import com.caldevik.guokereader.network.RequestManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class Summary {
	
	@DatabaseField(id=true)
	public long id;
	@DatabaseField
	public String title;
	@DatabaseField
	public String summary;
	@DatabaseField
	public String image;
	@DatabaseField
	public String small_image;
	@DatabaseField
	public String url;
	@DatabaseField
	public String date_published;
	@DatabaseField
	public String author_ukey;
	@DatabaseField
	public String resource_url;
	@DatabaseField
	public String image_description;
	@DatabaseField
	public String site_key;
	
	/**
	 * Not persisted here; on reads they are copied from the Status row.
	 */
	public int recommends_count;
	public int replies_count;
	
	/**
	 * Preset objects let callers read these fields before anything is loaded; the queryEx methods
	 * replace them.
	 */
	public Author author = new Author();;
	public Site site = new Site();;
	public Status status = new Status();;
	
	public String toString() {
		String r = "{";
		String tid = "id = " + id;
		String tTitle = ", title = " + title;
		r += tid + tTitle + "}";
		return r;
	}
	
	/**
	 * Existing rows are skipped, so a later fetch never changes a stored title or summary, but the
	 * author is saved for every item. Status is not written here; DataManager runs Status.fill
	 * before calling this.
	 */
	public static void saveEx(final OrmLiteSqliteOpenHelper helper, final ArrayList<Summary> list) {
		if (list == null || list.size() == 0) {
			return ;
		}
		long t1 = System.currentTimeMillis();
		try {
			final Dao<Summary, Long> dao = helper.getDao(Summary.class);
			dao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					for (Summary summary : list) {
						if (!dao.idExists(summary.id)) {
							dao.create(summary);
						}
						Author.saveEx(helper, summary.author);
					}
					return null;
				}
			});
		} catch (Exception e) {
			Util.Log(DataManager.TAG, "saveEx() summary list exception => " + e);
		}
		long t2 = System.currentTimeMillis();
		Util.Log(DataManager.TAG, "saveSummaryEx() time => " + (t2-t1));
	}
	
	/**
	 * createIfNotExists leaves an existing row untouched; the author and status are still saved
	 * every time.
	 */
	public static void saveEx(final OrmLiteSqliteOpenHelper helper, final Summary summary) {
		if (summary == null) return;

		try {
			final Dao<Summary, Long> dao = helper.getDao(Summary.class);
			dao.createIfNotExists(summary);
			Author.saveEx(helper, summary.author);
			Status.saveEx(helper, summary);
		} catch (Exception e) {
			Util.Log(DataManager.TAG, "saveEx() summary list exception => " + e);
		}
	}

	// return ArrayList<Summary>.
	public static void queryEx(final OrmLiteSqliteOpenHelper helper, final String tag,
			final int page, final long count, final boolean read, final boolean starred,
			final boolean postcomment, final RequestManager.RequestCallback callback) {

		// The callback always runs on this background thread, even after an exception, possibly
		// with a partial list. A status row whose summary row is not written (yet) is skipped.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				ArrayList<Summary> result = new ArrayList<Summary>();
				try {

					ArrayList<Status> status = Status.queryEx(helper, tag, page, count,
							read, starred, postcomment);
					
					Dao<Summary, Long> ds = helper.getDao(Summary.class);
					for (Status st : status) {
						// Order and paging come from the status query, and the result keeps that
						// order.
						Summary s = ds.queryForId(st.id);
						if (s == null) continue;
						s.status = st;
						s.recommends_count = st.recommends_count;
						s.replies_count = st.replies_count;
						result.add(s);
					}
				} catch (SQLException e) {
					Util.Log(DataManager.TAG, "Summary queryEx() excpetion : " + e);
				}
				callback.onResult(null, 0L, result);
			}
		};

		new Thread(r).start();
	}

	/**
	 * Returns null when the summary is missing, when it has no status row, or on an SQLException.
	 */
	public static Summary queryEx(final OrmLiteSqliteOpenHelper helper, final long id) {
		Summary r = null;
		try {
			Dao<Summary, Long> ds = helper.getDao(Summary.class);
			r = ds.queryForId(id);
			if (r != null) {
				Util.Log(DataManager.TAG, "Summary queryEx() load status => " + id);
				r.status = Status.queryEx(helper, id);
				if (r.status == null) {
				}
			}
			if (r != null) {
				// The author is looked up through the author_ukey column.
				r.author = Author.queryEx(helper, r.author_ukey);
			}
			
			if (r == null || r.status == null) {
				r = null;
			}
		} catch (SQLException e) {
			Util.Log(DataManager.TAG, "Summary queryEx() excpetion : " + e);
			r = null;
		}
		return r;
	}
}
