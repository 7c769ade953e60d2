/*
 * Adapts a list of order JSON objects into ListView rows showing avatar, subject, grade, time,
 * status and price. The caller hands over a fastjson array and later replaces it with setData or
 * extends it with addData, then asks the list to redraw. getView binds each row by reading fixed
 * keys from the object at that position, reusing a cached ViewHolder when the list passes back a
 * recycled row. The order_status value chooses both the time field shown and the status colour.
 */
package com.talravan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.R;
import com.talravan.utils.AppUtil;
import com.talravan.utils.CommonUtil;

public class CounselorAlreadySignListAdapter extends BaseAdapter {
    /**
     * Context used for inflating rows, loading images with Glide and resolving colours.
     */
    private Context mContext;
    /**
     * Backing rows; getCount, getView and getJsonOb all index into this same array.
     */
    private JSONArray mArray;

    public CounselorAlreadySignListAdapter(Context mContext,JSONArray mArray) {
        this.mContext = mContext;
        this.mArray = mArray;
    }

    /**
     * Only swaps the reference and does not call notifyDataSetChanged, so the caller must do that
     * before the list shows the new rows.
     */
    public void setData(JSONArray array) {
        mArray = array;
    }

    public JSONObject getJsonOb(int pos) {
        return mArray.getJSONObject(pos);
    }

    /**
     * Appends each object to the current array in place, so the array given to the constructor or
     * setData grows too; the caller still has to trigger a redraw.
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

    /**
     * Returns null for every position; callers fetch row data through getJsonOb instead.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so ids are not stable when rows are inserted or
        // replaced.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means nothing to recycle: inflate the row and cache its child views in a
        // ViewHolder stored as the tag, so later binds skip findViewById.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_counselor_already_list, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imgHeadView = view.findViewById(R.id.img_headview);
            viewHolder.txtSubject = view.findViewById(R.id.txt_subject);
            viewHolder.txtTime = view.findViewById(R.id.txt_time);
            viewHolder.txtMoney = view.findViewById(R.id.txt_money);
            viewHolder.txtGrade=view.findViewById(R.id.txt_grade);
            viewHolder.txtStatus=view.findViewById(R.id.txt_status);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        JSONObject jo = mArray.getJSONObject(i);
        viewHolder.txtSubject.setText(CommonUtil.getSubjectCn(jo.getString("subject")));
        // A missing or non-numeric grade makes parseInt throw; the exception is swallowed and the
        // grade text is cleared, so a recycled row shows no other order's grade.
        try{
            viewHolder.txtGrade.setText(CommonUtil.getGrade(Integer.parseInt(jo.getString("grade"))));
        }catch (Exception e){
            viewHolder.txtGrade.setText("");
        }

        Glide.with(mContext).load(jo.getString("avatar")).apply(AppUtil.getGlideOptions()).into(viewHolder.imgHeadView);

        // Statuses 20 and 30 show correction_time and the theme colour; any other value shows
        // jiedan_time in red. For example, 30 gives the first pair and 10 the second.
        int orderStatus=jo.getIntValue("order_status");
        if(orderStatus==20||orderStatus==30)
        viewHolder.txtTime.setText("批复时间："+jo.getString("correction_time"));
        else
            viewHolder.txtTime.setText("接单时间："+jo.getString("jiedan_time"));
        viewHolder.txtStatus.setText(CommonUtil.getParentSignStatusCn(orderStatus));
        // Both branches set a colour so a recycled row never keeps the previous order's colour.
        if(orderStatus==20||orderStatus==30)
            viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.theme_color));
        else
            viewHolder.txtStatus.setTextColor(mContext.getResources().getColor(R.color.red));
        // Shows pay_price as returned, with the yuan suffix appended.
        viewHolder.txtMoney.setText(jo.getString("pay_price") + "元");




        return view;
    }


    /**
     * Caches the row's child views so each bind only sets content.
     */
    static class ViewHolder {
        ImageView imgHeadView;
        TextView txtSubject;
        TextView txtTime;
        TextView txtMoney;
        TextView txtGrade;
        TextView txtStatus;
    }
}
