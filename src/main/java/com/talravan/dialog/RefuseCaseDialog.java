package com.talravan.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.adapter.RefuseListAdapter;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists return reasons fetched from the server. The confirm button passes the selected reason's
 * text to the callback.
 */
public class RefuseCaseDialog extends AlertDialog {

    private Context mContext;
    private ISubmitCallback mISubmitCallback;
    private View mContent;
    /**
     * Stays 0 until a row is tapped, so confirming without a tap submits the first reason.
     */
    private int mPosition = 0;
    RefuseListAdapter refuseListAdapter;
    private ListView listView;
    List<String> list;

    public RefuseCaseDialog(Context context, ISubmitCallback submitCallback) {
        super(context);
        this.mContext = context;
        this.mISubmitCallback = submitCallback;
        mContent = View.inflate(mContext, R.layout.dialog_refuse_case, null);
        listView=mContent.findViewById(R.id.listview);
        setTitle("退单原因");
        setView(mContent);

       // The reasons load asynchronously. list and the adapter stay null until a response arrives,
       // and stay null if the request fails.
       HttpManager.getReturnReasion(mContext, new BasicHttp.IMyCallBack() {
           @Override
           public void onResponse(String result) {
             JSONObject object =JSONObject.parseObject(result);
             JSONArray array=object.getJSONObject("info").getJSONArray("data");
               // 集合数据
               list= new ArrayList<>();
               int size=array.size();
               for (int i = 0; i < size; i++) {
                   list.add(array.getString(i));
               }
               refuseListAdapter = new RefuseListAdapter(mContext,list,0);
               listView.setAdapter(refuseListAdapter);
           }

           @Override
           public void onFailure(String result) {

           }
       });


        // Rows exist only after the response sets the adapter, so refuseListAdapter is set
        // whenever this fires.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mPosition=position;
                refuseListAdapter.setIndex(position);
                refuseListAdapter.notifyDataSetChanged();
            }
        });


        mContent.findViewById(R.id.new_job_accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 原因列表尚未加载时不回调
                if (list != null && mPosition < list.size()) {
                    mISubmitCallback.invoke(list.get(mPosition));
                }
                // Closes the dialog whether or not a reason was submitted.
                dismiss();
            }
        });

        mContent.findViewById(R.id.new_job_reject_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showDialog() {
        show();
    }

    public interface ISubmitCallback {
        void invoke(String s);
    }
}
