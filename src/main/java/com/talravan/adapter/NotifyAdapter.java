/*
 * Shows notification JSON objects as rows of date, title and content. The caller supplies the
 * array, then replaces it with setData or appends to it with addData and redraws. getView reads
 * the add_date, content and title keys from the object at each position into a reused ViewHolder.
 */
package com.talravan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.R;

public class NotifyAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mArray;

    public NotifyAdapter(Context mContext,JSONArray mArray) {
        this.mContext = mContext;
        this.mArray = mArray;
    }

    /**
     * Replaces the reference only; the caller must call notifyDataSetChanged for the list to
     * update.
     */
    public void setData(JSONArray array) {
        mArray = array;
    }

    public JSONObject getJsonOb(int pos) {
        return mArray.getJSONObject(pos);
    }

    /**
     * Appends into the current array in place, so the array the caller passed in also grows.
     */
    public void addData(JSONArray array) {
        for (int i = 0; i < array.size(); i++) {
            mArray.add(array.getJSONObject(i));
        }
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // On first use of a row view, inflate it and cache its text views in the tag. Recycled
        // views reuse that cache.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_recycler_notify, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtTime = view.findViewById(R.id.tv_time);
            viewHolder.txtTitile = view.findViewById(R.id.tv_notify_title);
            viewHolder.txtContent = view.findViewById(R.id.tv_notify_content);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Each field is read with a fresh getJSONObject(i) call on the same element.
        viewHolder.txtTime.setText(mArray.getJSONObject(i).getString("add_date"));
        viewHolder.txtContent.setText(mArray.getJSONObject(i).getString("content"));
        viewHolder.txtTitile.setText(mArray.getJSONObject(i).getString("title"));


        return view;
    }


    static class ViewHolder {
        TextView txtTime;
        TextView txtTitile;
        TextView txtContent;
    }
}
