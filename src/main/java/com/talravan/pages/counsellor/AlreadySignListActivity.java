/*
 * Shows the counsellor's signed-up orders as a paged list with pull-to-refresh and load-more on
 * scroll. Every onResume and every pull resets paging and reloads page 1, and reaching the last
 * row while idle requests the next page. currentPage, isNoMoreData and isLoadingMore are shared
 * between the listeners and the response callback. That callback drops a stale load-more reply and
 * rolls back the page on a failed one. Tapping a row opens a detail page chosen by order status.
 */
package com.talravan.pages.counsellor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.R;
import com.talravan.adapter.CounselorAlreadySignListAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.widgets.CustomizeTitleView;

import okhttp3.FormBody;

/**
 * 已报名学生 列表
 */
public class AlreadySignListActivity extends BaseActivity {
    private Context mContext;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private CounselorAlreadySignListAdapter adapter;
    /**
     * 1-based page index sent as "page". It is raised before a load-more request and lowered again
     * if that request fails.
     */
    private int currentPage = 1;
    private int pageSize = 15;
    /**
     * Set once a page reports fewer than pageSize rows, and it blocks further load-more until a
     * reload.
     */
    private boolean isNoMoreData = false;
    // Set while a load-more request is out; a reload from page 1 clears it, which drops that reply.
    private boolean isLoadingMore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_already_sign_list);
        mContext = this;
        swipeRefreshLayout = findViewById(R.id.smart_refresh);

        listView = findViewById(R.id.recycler_notify);
        adapter = new CounselorAlreadySignListAdapter(mContext, new JSONArray());
        listView.setAdapter(adapter);

        CustomizeTitleView customTitle = findViewById(R.id.custom_title);
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }

        });
        bindEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this is both the first load and the refresh
        // when returning from a detail page.
        isNoMoreData = false;
        isLoadingMore = false;
        currentPage = 1;
        getListDat(false);
    }


    private void bindEvent() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isNoMoreData = false;
                isLoadingMore = false;
                currentPage = 1;
                getListDat(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject jsonOb = adapter.getJsonOb(position);
                // Statuses 20 and 30 open the sign detail and pass only the order id, as a string.
                // Every other status passes the whole row JSON to the order detail.
                if (jsonOb.getIntValue("order_status") == 20 || jsonOb.getIntValue("order_status") == 30) {
                    Intent intent = new Intent(mContext, CounsellorSignDetailActivity.class);
                    intent.putExtra("order_id", jsonOb.getInteger("order_id") + "");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, OrderDetailActivity.class);
                    intent.putExtra("data", jsonOb.toJSONString());
                    mContext.startActivity(intent);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Example: with 15 rows loaded, the last visible index 14 equals count 15
                    // minus 1, so page 2 is requested. The flags keep a second request from
                    // starting while one is out, or after the end has been reached.
                    if (view.getLastVisiblePosition() == view.getCount() - 1 && !isNoMoreData && !isLoadingMore) {
                        isLoadingMore = true;
                        currentPage++;
                        getListDat(true);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    private void getListDat(final boolean isLoadmore) {
        FormBody formBody = new FormBody.Builder()
                .add("member_id", AppUtil.getMemberId(mContext))
                .add("token", AppUtil.getToken(mContext))
                .add("num", pageSize + "")
                .add("page", currentPage + "")
                .build();
        BasicHttp.postExec(mContext, "http://www.app-host.example/api/counselor/order_list", formBody, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                // A load-more reply that arrives after a refresh cleared isLoadingMore is
                // discarded, so old-page rows are not appended to the fresh page 1.
                if (isLoadmore) {
                    if (!isLoadingMore) return;
                    isLoadingMore = false;
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                jsonObject = jsonObject.getJSONObject("info");
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                if (isLoadmore) {
                    adapter.addData(jsonArray);
                } else {
                    adapter.setData(jsonArray);
                }

                // The "count" in info is compared with the page size. A reply with count 8 stops
                // further paging, while a count of 15 leaves it open.
                if (jsonObject.getIntValue("count") < pageSize) {
                    isNoMoreData = true;
                }
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String response) {
                // Only an active load-more rolls back the page, so the same page is asked for
                // again on the next scroll. A failed page-1 load leaves the page at 1.
                if (isLoadmore && isLoadingMore) {
                    isLoadingMore = false;
                    currentPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }, false);
    }
}
