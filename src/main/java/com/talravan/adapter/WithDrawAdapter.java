/*
 * Binds a JSON array of withdrawal records to list rows. The first time a row is built, its layout
 * is inflated and its five text views are cached in a ViewHolder kept as the view's tag. Later
 * binds reuse that holder and only reset the texts. Count, item and row text are all read from the
 * same array at the same position, so they always agree with the array that was passed in.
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

/**
 * Withdrawal history: amount, account, channel (type 1 Alipay, 2 WeChat), state (status 0
 * pending, 1 paid, 2 refused) and date.
 */
public class WithDrawAdapter extends BaseAdapter {
    private Context mContext;
    private JSONArray mArray;

    /**
     * The array is kept by reference, not copied, and no other member replaces it.
     */
    public WithDrawAdapter(Context mContext, JSONArray mArray) {
        this.mContext = mContext;
        this.mArray = mArray;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int i) {
        return mArray.getJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the row's place in the array rather
        // than the record.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means no recycled row is available; otherwise the holder saved in its tag
        // spares the five findViewById lookups.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_withdraw, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.txtMoney = view.findViewById(R.id.txt_money);
            viewHolder.txtAccount = view.findViewById(R.id.txt_account);
            viewHolder.txtPayType = view.findViewById(R.id.txt_pay_type);
            viewHolder.txtStatus = view.findViewById(R.id.txt_status);
            viewHolder.txtTime = view.findViewById(R.id.txt_time);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        JSONObject jo = mArray.getJSONObject(i);
        // Amounts are shown as money going out, e.g. an amount of "50.00" becomes "-50.00元".
        viewHolder.txtMoney.setText("-" + jo.getString("amount") + "元");
        viewHolder.txtAccount.setText(jo.getString("account"));
        // Only apply_type 1 gets the Alipay label; every other value gets the WeChat label,
        // including a missing key, which getIntValue reads as 0.
        viewHolder.txtPayType.setText(jo.getIntValue("apply_type") == 1 ? "提现到支付宝" : "提现到微信");
        // The state is shown as the server's own text and is not mapped from a status number here.
        viewHolder.txtStatus.setText(jo.getString("status_text"));
        viewHolder.txtTime.setText(jo.getString("created_at"));
        return view;
    }

    static class ViewHolder {
        TextView txtMoney;
        TextView txtAccount;
        TextView txtPayType;
        TextView txtStatus;
        TextView txtTime;
    }
}
