/*
 * Supplies locally stored history records to the page framework, with no network side.
 * getFromLocal loads records through History.load using the query selector carried in
 * RequestParam. It then rewrites each parseable record date as a distance from the current time
 * via UIUtils. getFromRemote and save do nothing and parse always returns 1, so data comes only
 * from local storage.
 */
package com.caldevik.guokereader.data.page;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PageManager;
import com.caldevik.common.page.RequestBaseParam;
import com.caldevik.common.page.UIUtils;
import com.caldevik.guokereader.data.History;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

public class HistoryPageData implements IPageData {
	
	public static final int MAX_HISTORY_RECORD = 999;
	public static final int MAX_COLLECTED_RECORD = 9999;
	
	public ArrayList<History> historyList;
	
	@Override
	public void log() {
	}

	@Override
	public String getDescription() {
		// Returns "HistoryPageData", the simple class name.
		return getClass().getSimpleName();
	}
	

	@Override
	public IPageData getFromLocal(PageManager manager, Object param) {
		RequestParam r = (RequestParam) param;
		
		HistoryPageData pageData = new HistoryPageData();
		// queryWhich values below ALL_HISTORY load up to MAX_COLLECTED_RECORD (9999) rows; all others load up
		// to MAX_HISTORY_RECORD (999).
		pageData.historyList = (ArrayList<History>)
				History.load(manager.getExManager().getDataManager(),
						r.queryWhich, 1, r.queryWhich < History.ALL_HISTORY ? MAX_COLLECTED_RECORD : MAX_HISTORY_RECORD);
		
		//判断时间好久的
		if(pageData.historyList != null){
			Date nowDate = new Date();
			// Stored dates are expected as "yy-MM-dd HH:mm:ss". A record that fails to parse keeps
			// its original string, because the exception is swallowed and historyDate stays null.
			SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.ENGLISH);
			Date historyDate = null;
			for(History history : pageData.historyList){
				// Reset for each record, so a failed parse does not reuse the previous record's
				// date.
				historyDate = null;
				try {
					historyDate = sdf.parse(history.date);
				} catch (Exception e) {
				}
				if(historyDate != null){
					// Replaces the date string in place on the loaded History object.
					history.date = UIUtils.twoDateDistance(historyDate, nowDate);
				}
			}
		}
		
		return pageData;
	}

	@Override
	public void getFromRemote(PageManager manager, Object param, PageManager.RequestCallback callback) {
	}

	@Override
	public void save(PageManager manager, Object param) {
	}

	@Override
	public int parse(PageManager manager, String stream, Object param, List<Cookie> cookies) {
		return 1;
	}
	
	public static class RequestParam extends RequestBaseParam{
		/**
		 * queryWhich can only be set through the constructor.
		 */
		private int queryWhich;
		public RequestParam(int queryWhich) {
			super(PageManager.PAGE_TYPE_HISTORY);
			this.queryWhich = queryWhich;
		}
	}

}
