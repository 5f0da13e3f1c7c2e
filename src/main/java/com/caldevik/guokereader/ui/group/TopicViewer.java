/*
 * A PullViewer whose every callback does nothing or returns null, 0 or false. Because initial
 * loading is off, it does not start loading on its own, and it supplies no request parameters,
 * data, row layout or click handling.
 */
package com.caldevik.guokereader.ui.group;

import android.os.Bundle;
import android.view.View;

import com.caldevik.common.page.IPageData;
import com.caldevik.common.page.PullViewer;
import com.caldevik.common.page.RequestBaseParam;

import java.util.ArrayList;

public class TopicViewer extends PullViewer {

	@Override
	public void onInitUI(View view, Bundle savedInstanceState) {

	}

	@Override
	public RequestBaseParam createRequestParam(int page) {
		return null;
	}

	@Override
	public ArrayList getData(RequestBaseParam param, IPageData pageData) {
		return null;
	}

	@Override
	public int getListLayout() {
		return 0;
	}

	@Override
	public Object getListHolder(View convertView) {
		return null;
	}

	@Override
	public void updateListLayout(View convertView, Object holder, Object item) {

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

}
