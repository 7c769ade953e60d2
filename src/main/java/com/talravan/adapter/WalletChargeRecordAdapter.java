/*
 * Shows wallet top-up records as rows of payment method, a fixed status label, amount and creation
 * time. The caller supplies the JSON array and later replaces it with setData or extends it with
 * addData. getView reads pay_type, amount and created_at from the object at each position.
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

public class WalletChargeRecordAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mArray;

    public WalletChargeRecordAdapter(Context mContext, JSONArray mArray) {
        this.mContext = mContext;
        this.mArray = mArray;
    }

    /**
     * Only replaces the reference; the caller triggers the redraw.
     */
    public void setData(JSONArray array) {
        mArray = array;
    }

    public JSONObject getJsonOb(int pos) {
        return mArray.getJSONObject(pos);
    }

    /**
     * Appends in place, so the caller's array is modified too.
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
        // First bind of a view inflates it and caches its text views. Later binds fetch them from
        // the tag.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_wallet_charge_record, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtStatus = view.findViewById(R.id.txt_status);
            viewHolder.txtTime = view.findViewById(R.id.txt_time);
            viewHolder.txtMoney = view.findViewById(R.id.txt_money);
            viewHolder.txtPayType =view.findViewById(R.id.txt_pay_type);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        JSONObject jo = mArray.getJSONObject(i);
        String payType=jo.getString("pay_type");
        // Only the exact string "alipay" selects the Alipay label. Any other value, including a
        // missing key, shows the WeChat Pay label.
        if("alipay".equals(payType))
            viewHolder.txtPayType.setText("支付宝支付");
        else
            viewHolder.txtPayType.setText("微信支付");
        // Every row shows the same success label, whatever the record contains.
        viewHolder.txtStatus.setText("充值成功");
        // The amount is shown as returned, between a plus sign and the yuan suffix. For example,
        // "50" becomes "+50元".
        viewHolder.txtMoney.setText("+"+jo.getString("amount") + "元");
        viewHolder.txtTime.setText(jo.getString("created_at"));

        return view;
    }


    /**
     * Caches the four text views of one record row.
     */
    static class ViewHolder {
        TextView txtPayType;
        TextView txtTime;
        TextView txtMoney;
        TextView txtStatus;
    }
}
