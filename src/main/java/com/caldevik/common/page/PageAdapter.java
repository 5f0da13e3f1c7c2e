/*
 * Abstract list adapter that shows a list set through reload, inflates one fixed layout for each
 * new row, and lets subclasses create a row holder and bind an item into it. The holder is stored
 * as the view's tag and is reused when the list recycles a row.
 */
package com.caldevik.common.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class PageAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private int mLayoutId;
    private ArrayList mDataSets;

    public PageAdapter(Context context, int layoutId) {
        mLayoutInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
    }

    public void reload(ArrayList dataSets) {
        mDataSets = dataSets;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before the first reload, or after reload(null), the adapter reports no rows.
        return mDataSets!=null ? mDataSets.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A negative position or missing list gives null, but a position past the end still throws
        // from ArrayList.get.
        if (mDataSets!=null && position>=0) {
            return mDataSets.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final Object dataItem = getItem(position);
        Object holder;

        if (view==null) {
            view = mLayoutInflater.inflate(mLayoutId, null);
            holder = getViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled row reuses its tagged holder, so getViewHolder runs once per inflated
            // view and updateView runs on every call.
            holder = view.getTag();
        }

        updateView(view, holder, dataItem);
        return view;
    }

    public abstract Object getViewHolder(View view);

    public abstract void updateView(View view, Object holder, Object dataItem);
}
