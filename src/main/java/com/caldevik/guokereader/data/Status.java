/*
 * Status rows hold the per-article user flags (starred, read, postcomment) and the latest
 * counters, keyed by the same id as the matching Summary row. saveEx and fill merge a parsed
 * summary into the table: they load the existing row or create one seeded with site_key and date,
 * overwrite only the counters, and attach the row to summary.status, so flags stored earlier
 * survive a refresh. queryEx pages through rows newest first, filtered by site and flags, and
 * Summary.queryEx joins each result back to its summary. updateEx writes a changed row back.
 */
package com.caldevik.guokereader.data;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.Where;
import com.caldevik.guokereader.Util;
import com.caldevik.guokereader.data.page.DataManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class Status {
	
	/**
	 * Shares its value with Summary.id, which is how Summary.queryEx finds the summary for each
	 * status row.
	 */
	@DatabaseField(id=true)
	public long id;
	@DatabaseField
	public String date_published;
	@DatabaseField
	public String site_key;
	@DatabaseField
	public int recommends_count;
	@DatabaseField
	public int replies_count;
	/**
	 * Stored as 0 or 1; queryEx filters on these with eq(..., 1).
	 */
	@DatabaseField
	public int starred = 0;
	@DatabaseField
	public int read = 0;
	@DatabaseField
	public int postcomment = 0;
	
	/**
	 * Not a database field, so it is never persisted and is false on every row loaded from the
	 * table.
	 */
	public boolean isChecked;
	
	public String toString() {
		String tid = "id = " + id;
		String tTag = ", tag = " + site_key;
		String tSt = ", starred = " + starred;
		String tRead = ", read = " + read;
		String tPost = ", postcomment = " + postcomment;
		return "{" + tid + tTag + tSt + tRead + tPost + "}";
	}
	
	/**
	 * Only a new row gets site_key and date_published from the summary; an existing row keeps what
	 * was first stored, while the counters are always replaced. Any exception is logged and
	 * swallowed, and summary.status then keeps its previous object.
	 */
	public static void saveEx(final OrmLiteSqliteOpenHelper helper, final Summary summary) {
		try {
			final Dao<Status, Long> ds = helper.getDao(Status.class);
				Status status = ds.queryForId(summary.id);
				if (status == null) {
					status = new Status();
					status.id = summary.id;
					status.site_key = summary.site_key;
					status.date_published = summary.date_published;
				}
				status.recommends_count = summary.recommends_count;
				status.replies_count = summary.replies_count;
				ds.createOrUpdate(status);
				summary.status = status;
		} catch (Exception e) {
			Util.Log(DataManager.TAG, "saveEx() status => exception " + e);
		}
	}
	
	/**
	 * Same merge as saveEx for each summary, run inside callBatchTasks so the lookups and writes
	 * are done as one batch. An exception ends the loop, and only summaries before the failing one
	 * have their status attached.
	 */
	public static void fill(final OrmLiteSqliteOpenHelper helper, final ArrayList<Summary> list) {
		try {
			final Dao<Status, Long> ds = helper.getDao(Status.class);
			ds.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws SQLException {
					for (Summary summary : list) {
						Status status = ds.queryForId(summary.id);
						if (status == null) {
							status = new Status();
							status.id = summary.id;
							status.site_key = summary.site_key;
							status.date_published = summary.date_published;
						}
						status.recommends_count = summary.recommends_count;
						status.replies_count = summary.replies_count;
						ds.createOrUpdate(status);
						summary.status = status;
					}
					return null;
				}
			});
		} catch (Exception e) {
			Util.Log(DataManager.TAG, "saveEx() status => exception " + e);
		}
	}
	
	public static ArrayList<Status> queryEx(final OrmLiteSqliteOpenHelper helper, final String tag,
			final int page, final long count,
			final boolean read, final boolean starred, final boolean postcomment) {
		ArrayList<Status> result = new ArrayList<Status>();
		
		// page is 1-based: with count 20, page 1 gives offset 0 and page 3 gives offset 40.
		long offset = (page-1) * count;
		try {
			Dao<Status, Long> dao;
			dao = helper.getDao(Status.class);
			// date_published is a string column, so "newest first" is descending string order.
			Where<Status, Long> where = dao.queryBuilder().orderBy("date_published", false)
					.limit(count).offset(offset).where();
			// Tracks whether a condition was already added, so and() is only inserted between two
			// conditions.
			boolean hasClause = false;
			// The tag "all" turns off the site filter.
			if (!tag.equals("all")) {
				where.eq("site_key", tag);
				hasClause = true;
			}
			// Example: tag "science" with starred true and the other flags false builds site_key =
			// 'science' AND starred = 1.
			if (read) {
				if (hasClause) {
					where.and();
				}
				where.eq("read", 1);
				hasClause = true;
			}
			if (postcomment) {
				if (hasClause) {
					where.and();
				}
				where.eq("postcomment", 1);
				hasClause = true;
			}
			if (starred) {
				if (hasClause) {
					where.and();
				}
				where.eq("starred", 1);
				hasClause = true;
			}
			// With no condition the query is rebuilt without a where part, keeping the same order,
			// limit and offset.
			if (hasClause) {
				Util.Log(DataManager.TAG, "status queryEx() query : " + where.getStatement());
				result = (ArrayList<Status>) dao.query(where.prepare());
			} else {
				Util.Log(DataManager.TAG, "status queryEx() query all.");
				result = (ArrayList<Status>) dao.queryBuilder().limit(count).offset(offset)
						.orderBy("date_published", false).query();
			}
		} catch (SQLException e) {
			Util.Log(DataManager.TAG, "status queryEx() excpetion : " + e);
		}
		// Empty after an SQLException, because result is only replaced once a query returns.
		return result;
	}
	
	/**
	 * Returns null both when no row has this id and when the query throws.
	 */
	public static Status queryEx(final OrmLiteSqliteOpenHelper helper, final long id) {
		Status status = null;
		try {
			Dao<Status, Long> dao;
			dao = helper.getDao(Status.class);
			status = dao.queryForId(id);
		} catch (SQLException e) {
			Util.Log(DataManager.TAG, "status queryEx() excpetion : " + e);
		}
		return status;
	}
	
	/**
	 * createOrUpdate inserts the row if the id is new and otherwise overwrites every column,
	 * counters included.
	 */
	public static void updateEx(final OrmLiteSqliteOpenHelper helper, final Status status) {
		Util.Log(DataManager.TAG, "Status updateEx => " + status);
		try {
			final Dao<Status, Long> dao = helper.getDao(Status.class);
			dao.createOrUpdate(status);
		} catch (SQLException e) {
			Util.Log(DataManager.TAG, "Status updateEx Exception => " + e);
		}
	}
}
