/*
 * Shows a paged notification list with pull-to-refresh and loading of more items on scroll.
 * onViewCreated takes the member id from the cached USER_INFO, installs a NotifyAdapter with an
 * empty array, loads page 1 and then binds the event listeners. getListDat posts the member id,
 * page size and page number, then either replaces the adapter's data (refresh) or appends to it
 * (load more). currentPage, isNoMoreData and isLoadingMore are shared between the refresh
 * listener, the scroll listener and the request callbacks. Tapping an item opens a detail screen
 * or a notice web page, depending on the build type and the item's target_type.
 */
package com.talravan.pages;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.BuildConfig;
import com.talravan.R;
import com.talravan.adapter.NotifyAdapter;
import com.talravan.pages.counsellor.CounsellorSignDetailActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.PrefUtils;

import okhttp3.FormBody;

public class SecondFragment extends Fragment {

    private String memberId;
    private NotifyAdapter adapter;
    /**
     * Pages are 1-based and sent as "p"; each request asks for pageSize (3) items.
     */
    private int currentPage = 1, pageSize = 3;

    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set once a page returns fewer than pageSize items; only pull-to-refresh clears it again.
     */
    private boolean isNoMoreData = false;
    /**
     * Prevents a second load-more while one is in flight; both callbacks of a load-more clear it.
     */
    private boolean isLoadingMore = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are looked up through the host activity rather than the view passed to this
        // method.
        swipeRefreshLayout = getActivity().findViewById(R.id.smart_refresh);

        listView = getActivity().findViewById(R.id.recycler_notify);

        String infoString = PrefUtils.getSharedPrefString(getActivity(), "USER_INFO");
        // Without a stored login, the method returns before the adapter and listeners are set up,
        // so the list stays empty and refreshing or scrolling does nothing.
        if (infoString == null) {
            return;
        }

        JSONObject parseObject = JSONObject.parseObject(infoString);
        JSONObject infoOb = parseObject.getJSONObject("info");
        if (infoOb == null) {
            return;
        }

        memberId = infoOb.getString("id");

        adapter = new NotifyAdapter(getActivity(), new JSONArray());
        listView.setAdapter(adapter);

        getListDat(false);

        bindEvent();

    }

    private void bindEvent() {
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets paging to page 1 and calls getListDat with false, so the response
                // replaces the list instead of extending it.
                isNoMoreData = false;
                currentPage = 1;
                getListDat(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject jsonOb = adapter.getJsonOb(position);
                int target_id = jsonOb.getInteger("target_id");
                if (BuildConfig.build_Type == 1) {
                    // For build_Type 1, target_type 1 opens SignDetailActivity; for build_Type 3,
                    // target_type 3 opens CounsellorSignDetailActivity. Other target types open
                    // the notice page only when the item has a notice_id. Other build types ignore
                    // taps.
                    if (jsonOb.getInteger("target_type") == 1) {
                        Intent intent = new Intent(getActivity(), SignDetailActivity.class);
                        intent.putExtra("order_id", target_id + "");
                        startActivity(intent);
                    } else {
                        if (jsonOb.containsKey("notice_id")) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", "http://www.appserver.example/app/h5/notice_show?id=" + jsonOb.getInteger("notice_id"));
                            intent.putExtra("title", "通知");
                            getActivity().startActivity(intent);
                        }
                    }
                } else if (BuildConfig.build_Type == 3) {
                    if (jsonOb.getInteger("target_type") == 3) {
                        Intent intent = new Intent(getActivity(), CounsellorSignDetailActivity.class);
                        intent.putExtra("order_id", target_id + "");
                        startActivity(intent);
                    } else {
                        if (jsonOb.containsKey("notice_id")) {
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            intent.putExtra("url", "http://www.appserver.example/app/h5/notice_show?id=" + jsonOb.getInteger("notice_id"));
                            intent.putExtra("title", "通知");
                            getActivity().startActivity(intent);
                        }
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Triggers when scrolling stops with the last item visible. For example, with 3
                // items loaded, a last visible position of 2 equals count - 1, so page 2 is
                // requested.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    //滚动到底部
                    if (!isNoMoreData && !isLoadingMore) {
                        isLoadingMore = true;
                        // The page number is raised before the request; onFailure lowers it again,
                        // so the next attempt asks for the same page.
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

    private void getListDat(boolean isLoadmore) {

        FormBody formBody = new FormBody.Builder()
                .add("member_id", memberId)
                .add("num", pageSize + "")
                .add("p", currentPage + "")
                .add("type", "0")
                .build();

        BasicHttp.postExec(getActivity(), "http://www.appserver.example/app/notice/notice_list", formBody, new BasicHttp.IMyCallBack() {
            @Override
            public void onResponse(String response) {
                JSONObject parseObject = JSONObject.parseObject(response);
                // The "info" key holds the array of notices for the requested page.
                JSONArray jsonArray = parseObject.getJSONArray("info");

                if (isLoadmore) {
                    isLoadingMore = false;
                    adapter.addData(jsonArray);
                } else {
                    adapter.setData(jsonArray);
                }

                // With pageSize 3, a page of 2 items stops further loading. If the last page holds
                // exactly 3 items, one more request is needed, and it returns fewer items and sets
                // the flag.
                if (jsonArray.size() < pageSize) {
                    isNoMoreData = true;
                }

                // The refresh spinner is stopped in both callbacks, whether the request was a
                // refresh or a load-more.
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String msg) {
                if (isLoadmore) {
                    isLoadingMore = false;
                    currentPage--;
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }, false);
    }
}
