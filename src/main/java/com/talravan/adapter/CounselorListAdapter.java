/*
 * Adapts order JSON objects into list rows, in one of two modes fixed at construction. In the
 * open-orders mode each row gets an accept button. The button calls HttpManager.acceptWork with
 * the row's order_id and, depending on the reply, opens either the order detail screen or the
 * already-signed list. In the already-signed mode the button is hidden and the time line shows
 * SubmitDate instead of add_date. Data flows in through the constructor, setData and addData, and
 * getView reads fixed keys from the object at each position.
 */
package com.talravan.adapter;

import android.content.Context;
import android.content.Intent;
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
import com.talravan.pages.counsellor.AlreadySignListActivity;
import com.talravan.pages.counsellor.OrderDetailActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.HttpManager;

public class CounselorListAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mArray;
    /**
     * Fixed mode flag. Because it never changes, every recycled row was inflated in the same mode,
     * so a ViewHolder's imgAccept is either always set or always null.
     */
    private boolean isALreadySign;

    public CounselorListAdapter(Context mContext,JSONArray mArray,boolean ifAlreadySign) {
        this.mContext = mContext;
        this.isALreadySign=ifAlreadySign;
        this.mArray = mArray;
    }

    /**
     * Replaces the array reference without notifying the list; the caller must call
     * notifyDataSetChanged.
     */
    public void setData(JSONArray array) {
        mArray = array;
    }

    public JSONObject getJsonOb(int pos) {
        return mArray.getJSONObject(pos);
    }

    /**
     * Adds rows to the existing array in place, so the caller's original array is changed as well.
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
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_counselor_list, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imgHeadView = view.findViewById(R.id.img_headview);
            viewHolder.txtSubject = view.findViewById(R.id.txt_subject);
            viewHolder.txtTime = view.findViewById(R.id.txt_time);
            viewHolder.txtMoney = view.findViewById(R.id.txt_money);
            viewHolder.txtGrade=view.findViewById(R.id.txt_grade);
            // Only the open-orders mode keeps a reference to the accept button. The other mode
            // hides it once, when the row is inflated, and leaves imgAccept null.
            if(!isALreadySign){
                viewHolder.imgAccept=view.findViewById(R.id.img_accept);

            }
            else {
                view.findViewById(R.id.img_accept).setVisibility(View.GONE);
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Declared final so the click listener below can capture the row's own object.
        final JSONObject jo = mArray.getJSONObject(i);
        viewHolder.txtSubject.setText(CommonUtil.getSubjectCn(jo.getString("subject")));
        // A missing or non-numeric grade throws and clears the grade text, so a recycled row
        // keeps no previous text.
        try{
            viewHolder.txtGrade.setText(CommonUtil.getGrade(Integer.parseInt(jo.getString("grade"))));
        }catch (Exception e){
            viewHolder.txtGrade.setText("");
        }

        Glide.with(mContext).load(jo.getString("avatar")).apply(AppUtil.getGlideOptions()).into(viewHolder.imgHeadView);

        // The mode decides the time field: add_date for open orders, SubmitDate for already-signed
        // ones.
        if(!isALreadySign)
         viewHolder.txtTime.setText("上传时间："+jo.getString("add_date"));
        else
            viewHolder.txtTime.setText("批复时间："+jo.getString("SubmitDate"));

        viewHolder.txtMoney.setText(jo.getString("pay_price") + "元");
        // The same flag guards this block, so the null imgAccept of the other mode is never
        // touched. A new listener is set on every bind, which means a recycled row accepts the
        // order it now shows.
        if(!isALreadySign){
            viewHolder.imgAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HttpManager.acceptWork(mContext, jo.getString("order_id"), new BasicHttp.IMyCallBack() {
                        @Override
                        public void onResponse(String response) {
                            // On success, opens the detail screen with the row's whole JSON
                            // serialized under the "data" extra.
                            Intent intent = new Intent(mContext, OrderDetailActivity.class);
                            intent.putExtra("data", jo.toJSONString());
                            mContext.startActivity(intent);
                        }

                        @Override
                        public void onFailure(String res_error) {
                            // The failure body is parsed as JSON. Only code 1004 leads anywhere
                            // (to the already-signed list); any other code leaves the screen
                            // unchanged.
                            JSONObject object = JSONObject.parseObject(res_error);
                            int code = object.getInteger("code");
                            if (code == 1004) {
                                Intent intent = new Intent(mContext, AlreadySignListActivity.class);
                                mContext.startActivity(intent);

                            }

                        }
                    });
                }
            });
        }


        return view;
    }


    /**
     * imgAccept stays null for rows built in the already-signed mode.
     */
    static class ViewHolder {
        ImageView imgHeadView;
        TextView txtSubject;
        TextView txtTime;
        TextView txtMoney;
        ImageView imgAccept;
        TextView txtGrade;
    }
}
