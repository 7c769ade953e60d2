/*
 * Fetches the member's withdrawal history once, in onCreate, with a GET whose query carries member
 * id, token and build type, and shows the returned info array through a WithDrawAdapter. The list
 * has no adapter until the reply arrives.
 */
package com.talravan.pages.wallet;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.adapter.WithDrawAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.widgets.CustomizeTitleView;

public class WithDrawListActivity extends BaseActivity {
         private Context mContext;
         private ListView listView;
         private WithDrawAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_draw_list);
        mContext=this;
        CustomizeTitleView view=findViewById(R.id.custom_title);
        view.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listView=findViewById(R.id.recycler_notify);
        // Loaded only at creation; coming back to this screen does not reload the list.
        getListDat();
    }

    private void getListDat() {

        // The query is built by concatenation, with member id and token from AppUtil and the type
        // from BuildConfig.build_Type.
        String url = "https://www.wallet-service.example/api/transfercore/getWithdrawList?member_id=" + AppUtil.getMemberId(mContext)
                + "&token=" + AppUtil.getToken(mContext)+"&type="+BuildConfig.build_Type;


        BasicHttp.getExec(mContext, url, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {

                JSONObject jo = JSONObject.parseObject(response);
                JSONArray mData = jo.getJSONArray("info");

                // Each reply builds a new adapter instead of updating an existing one.
                adapter=new WithDrawAdapter(mContext,mData);
                listView.setAdapter(adapter);

            }

            @Override
            public void onFailure(String errorMsg) {

            }
        });
    }
}
