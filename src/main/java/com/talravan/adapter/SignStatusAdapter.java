/*
 * Shows order JSON objects as rows of subject, upload time, price and a coloured status label. The
 * caller supplies the array and later replaces it with setData or extends it with addData. getView
 * parses order_status from each object and maps it into one of three label and colour pairs.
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
import com.talravan.utils.CommonUtil;

public class SignStatusAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mArray;

    public SignStatusAdapter(Context mContext,JSONArray mArray) {
        this.mContext = mContext;
        this.mArray = mArray;
    }

    /**
     * Swaps the array reference without redrawing; the caller must notify the list.
     */
    public void setData(JSONArray array) {
        mArray = array;
    }

    public JSONObject getJsonOb(int pos) {
        return mArray.getJSONObject(pos);
    }

    /**
     * Appends in place to the array currently held, which is also the caller's array.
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
        // New views get a cached ViewHolder in their tag; recycled ones take it back from the tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_sign_status, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtSubject = view.findViewById(R.id.txt_subject);
            viewHolder.txtTime = view.findViewById(R.id.txt_time);
            viewHolder.txtMoney = view.findViewById(R.id.txt_money);
            viewHolder.txtStatus = view.findViewById(R.id.txt_status);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        JSONObject jo = mArray.getJSONObject(i);
        viewHolder.txtSubject.setText(CommonUtil.getSubjectCn(jo.getString("subject")));

        viewHolder.txtTime.setText("上传时间："+jo.getString("add_date"));

        viewHolder.txtMoney.setText(jo.getString("pay_price") + "元");

        // The status is read as a string and parsed, with no guard, so order_status must be a
        // numeric string.
        int status=Integer.parseInt(jo.getString("order_status"));
        // -20 is checked first because it also satisfies the second test, status <= 20. For
        // example, -20 gives the first red label, 10 gives the second red label, and 30 gives the
        // theme-coloured label.
        if(status==-20){
            viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtStatus.setText("审核未通过");
        }
        else if(status<=20){
            viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHolder.txtStatus.setText("未批改");
        }

        else{
            viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.theme_color));
            viewHolder.txtStatus.setText("已批改");
        }


        return view;
    }


    /**
     * Holds the four text views so a recycled row is rebound without lookups.
     */
    static class ViewHolder {
        TextView txtSubject;
        TextView txtTime;
        TextView txtMoney;
        TextView txtStatus;
    }
}
