/*
 * Home tab that fills the student's nickname, ID, slogan and avatar from the USER_INFO preference,
 * shows an unread-message count, and wires up the share, status and camera-upload entries.
 * initData runs each time the tab becomes visible, from onResume or onHiddenChanged, and sends the
 * user to LoginActivity when the stored profile is missing. Views are looked up through the host
 * activity, and txtShape_red is stored in onViewCreated before any unread-count reply can use it.
 * The share config fetched on first use is cached in jsonInfo for later clicks.
 */
package com.talravan.pages;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.talravan.R;
import com.talravan.dialog.SelectSubjectDialog;
import com.talravan.dialog.ShareDialog;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.DialogUtils;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;

/**
 * 首页
 */
public class FirstFragment extends Fragment
{

	/**
	 * Red unread label, stored in onViewCreated and shown only while the fetched count is above
	 * zero.
	 */
	private TextView txtShape_red;
	/**
	 * Raw share-config reply; empty means it has not been fetched yet, so the next share click
	 * makes the request.
	 */
	private String jsonInfo = "";

	public static FirstFragment newInstance(String param1, String param2)
	{
		FirstFragment fragment = new FirstFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_first, container, false);
	}

	/**
	 * Switching tabs by show/hide does not call onResume, so the profile and unread count are
	 * refreshed here when the tab is shown again.
	 */
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		if(! hidden)
		{
			initData();
		}
	}

	/**
	 * Covers first display and returning from another activity; a hidden tab skips the refresh so
	 * only the visible one loads.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(! isHidden())
		{
			initData();
		}
	}

	private void initData()
	{
		String value = PrefUtils.getSharedPrefString(getActivity(), "USER_INFO");
		TextView title = getActivity().findViewById(R.id.txt_title);
		//测试服
		if("http://www.api-server.example/".contains("test.")){
			title.setText("测试版本");
		}

		// No stored profile: open login as a fresh task, clearing the back stack, and close this
		// activity.
		if(StringUtil.isEmpty(value))
		{
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			getActivity().finish();
			return;
		}
		// USER_INFO holds a JSON object whose info member is the profile; a missing info also
		// forces login, but without the clear-task flags.
		JSONObject obj = JSONObject.parseObject(value).getJSONObject("info");
		if(null == obj)
		{
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
			return;
		}
		((TextView) getActivity().findViewById(R.id.txt_nick_name)).setText(obj.getString("nick_name"));
		((TextView) getActivity().findViewById(R.id.txt_no)).setText("学号：" + obj.getString("student_id"));
		((TextView) getActivity().findViewById(R.id.txt_kouhao)).setText("口号：" + obj.getString("qianming"));
		Glide.with(getActivity()).load(obj.getString("avatar")).apply(AppUtil.getGlideOptions())
			.into((ImageView) getActivity().findViewById(R.id.img_first_head));
		HttpManager.getUnReadNum(getActivity(), new BasicHttp.IMyCallBack()
		{
			@Override
			public void onResponse(String result)
			{
				// The reply's info.count drives both the app icon badge and the red label, e.g.
				// count 3 shows "3" while 0 hides the label.
				JSONObject obj = JSONObject.parseObject(result).getJSONObject("info");
				int count = obj.getIntValue("count");
				//设置未读消息
				AppUtil.setBadge(getActivity(), count);
				if(count > 0)
				{
					txtShape_red.setVisibility(View.VISIBLE);
					txtShape_red.setText(count + "");
				}
				else
					txtShape_red.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(String errorMsg)
			{

			}
		});
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		txtShape_red = getActivity().findViewById(R.id.txt_unread);
		//分享
		getActivity().findViewById(R.id.txt_share).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The first click fetches and caches the config; later clicks build the dialog
				// from jsonInfo without a request.
				if(StringUtil.isEmpty(jsonInfo))
				{
					HttpManager.getShareConfig(getActivity(), new BasicHttp.IMyCallBack()
					{
						@Override
						public void onResponse(String result)
						{
							// Cached before the attach check, so a reply that arrives after
							// leaving the screen still saves the next click a request.
							jsonInfo = result;
							// The screen may have been left before the reply came.
							if(! isAdded() || isStateSaved())
								return;
							ShareDialog dialog = new ShareDialog();
							// Only the first element of the reply's info array configures the
							// dialog.
							dialog.setConfigInfo(JSONObject.parseObject(result).getJSONArray("info").getJSONObject(0));
							dialog.show(getFragmentManager(), "");
						}

						@Override
						public void onFailure(String errorMsg)
						{

						}
					});
				}
				else
				{
					ShareDialog dialog = new ShareDialog();
					dialog.setConfigInfo(JSONObject.parseObject(jsonInfo).getJSONArray("info").getJSONObject(0));
					dialog.show(getFragmentManager(), "");
				}
			}
		});
		//跳到评估状态
		getActivity().findViewById(R.id.lin_pgzt).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), SignStatusActivity.class);
				//设置未读消息为0
				AppUtil.setBadge(getActivity(), 0);
				startActivity(intent);
			}
		});
		//相机上传作业
		getActivity().findViewById(R.id.img_shot).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The subject picker for uploading appears only after the user confirms the
				// content warning.
				DialogUtils.showOkDialog(getActivity(), "警示", "严禁上传涉政，违法，色情低俗等违规内容",
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							SelectSubjectDialog mDialog = new SelectSubjectDialog();
							mDialog.show(getFragmentManager(), "");
						}
					});
			}
		});
	}
}
