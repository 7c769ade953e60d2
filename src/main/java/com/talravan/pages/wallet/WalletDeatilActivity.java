/*
 * Lists recharge records page by page, pageSize rows at a time. Pull-to-refresh starts again from
 * page 1, and scrolling to the bottom loads the next page. currentPage, isNoMoreData and
 * isLoadingMore are shared by the refresh listener, the scroll listener and getList's callbacks.
 * Each request reads currentPage when it is sent, so the counter must be set before getList is
 * called.
 */
package com.talravan.pages.wallet;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.adapter.WalletChargeRecordAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.HttpManager;
import com.talravan.widgets.CustomizeTitleView;

public class WalletDeatilActivity extends BaseActivity {
    private Context mContext;
    /**
     * Pages count from 1; the counter goes up before a load-more request and back down if that
     * request fails.
     */
    private int currentPage = 1;
    private int pageSize = 15;
    private ListView listView;
    private WalletChargeRecordAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Set once a page reports fewer than pageSize rows; blocks further load-more until a refresh
     * clears it.
     */
    private boolean isNoMoreData = false;
    /**
     * Set while a load-more request is out, so scrolling sends no second one. A refresh clears it,
     * which drops that request's reply.
     */
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_deatil);
        mContext = this;
        CustomizeTitleView view = findViewById(R.id.custom_title);
        view.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        swipeRefreshLayout =  findViewById(R.id.counselor_smart_refresh);
        listView =  findViewById(R.id.counselor_order_list);
        adapter = new WalletChargeRecordAdapter(mContext, new JSONArray());
        listView.setAdapter(adapter);

        // The first load replaces the adapter's empty array rather than appending to it.
        getList(false);


        //刷新
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNoMoreData = false;
                isLoadingMore = false;
                currentPage = 1;
                getList(false);
            }
        });


        //滚动到底部时加载更多记录
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // 当滚动到底部，并且还有更多数据时，加载下一页

                    if (view.getLastVisiblePosition() == view.getCount() - 1 &&  !isNoMoreData && !isLoadingMore) {
                        isLoadingMore = true;
                        currentPage++;
                        getList(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }


    /**
     * isLoadmore chooses between appending the reply (true) and replacing the list (false).
     */
    void getList(final boolean isLoadmore) {

        HttpManager.getRechargeRecord(mContext, currentPage, pageSize, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                if (isLoadmore) {
                    // The check runs before parsing, so a dropped reply changes neither the list
                    // nor isNoMoreData.
                    if (!isLoadingMore) return;
                    isLoadingMore = false;
                }
                JSONObject jo = JSONObject.parseObject(response);

                jo = jo.getJSONObject("info");


                JSONArray jsonArray = jo.getJSONArray("data");


                if (isLoadmore) {
                    //处理数据
                    adapter.addData(jsonArray);
                } else {
                    adapter.setData(jsonArray);
                }


                // Example with pageSize 15: a count of 9 marks the last page, while a count of 15
                // leaves load-more enabled.
                if(jo.getIntValue("count")<pageSize)
                    isNoMoreData=true;

                // Cleared for refreshes and load-mores alike, so the refresh spinner stops
                // whichever request produced the reply.
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String errorMsg) {
                // A failed load-more gives its page back, so the next scroll asks for it again.
                if (isLoadmore && isLoadingMore) {
                    isLoadingMore = false;
                    currentPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }
}
