/*
 * Lets a user review photos of homework for one subject, add more, and submit them. Each photo,
 * whether passed in at launch or returned from the camera or gallery, goes through Luban
 * compression. Each success appends its path and a generated upload name to two parallel lists,
 * then rebuilds the grid adapter from them. Submission needs at least one photo, a grade from the
 * stored user info and a subject.
 */
package com.talravan.pages.parent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talravan.MainActivity;
import com.talravan.R;
import com.talravan.adapter.MyGridViewAdapter;
import com.talravan.base.BaseActivity;
import com.talravan.dialog.SelectTakePicDialog;
import com.talravan.pages.ImageLookingActivity;
import com.talravan.pages.UserInfoActivity;
import com.talravan.utils.AppUtil;
import com.talravan.utils.BasicHttp;
import com.talravan.utils.CommonUtil;
import com.talravan.utils.Constant;
import com.talravan.utils.HttpManager;
import com.talravan.utils.PrefUtils;
import com.talravan.utils.StringUtil;
import com.talravan.widgets.CustomizeTitleView;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class WrokConfirmActivity extends BaseActivity {
	private GridView mGridView;
	private Context mContext;
	/**
	 * listCompressed and listFileName are parallel: index i of each belongs to the same photo.
	 * Every add and delete touches both at the same index.
	 */
	ArrayList<String> listCompressed = new ArrayList<>();
	ArrayList<String> listFileName = new ArrayList<>();
	private MyGridViewAdapter mMyGridViewAdapter;
	private String subject;
	String gradeStr;

	/**
	 * Removes the tapped photo from both lists at the same position and sets a fresh adapter, so
	 * the grid shows the shortened list.
	 */
	MyGridViewAdapter.IDeleteClickListener deleteClickListener = new MyGridViewAdapter.IDeleteClickListener() {
		@Override
		public void onDelete(int position) {
			listCompressed.remove(position);
			mMyGridViewAdapter = new MyGridViewAdapter(mContext,
					listCompressed, deleteClickListener);
			listFileName.remove(position);
			mGridView.setAdapter(mMyGridViewAdapter);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrok_confirm);
		mContext = this;
		// The grade is read once here from the stored USER_INFO JSON under info.grade; nothing
		// else in this class reassigns gradeStr.
		JSONObject jsonObject = JSONObject.parseObject(PrefUtils.getSharedPrefString(mContext, "USER_INFO"));
		JSONObject jsonObject1 = jsonObject.getJSONObject("info");
		gradeStr = jsonObject1.getString("grade");

		CustomizeTitleView customizeTitle = findViewById(R.id.custom_title);
		customizeTitle.setReturnListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		mGridView = findViewById(R.id.gridview_imgs);
		subject = getIntent().getStringExtra("subject");
		((TextView) findViewById(R.id.txt_subject)).setText("科目：" + CommonUtil.getSubjectCn(subject));

		// The photo passed in at launch is compressed straight away, so it becomes the first grid
		// item once compression succeeds.
		String orignialPath = getIntent().getStringExtra("path");
		compress(orignialPath);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View imgView = view.findViewById(R.id.imgView);
				// A non-null tag on the image view marks the add cell; other cells hold photos and
				// open the full-size viewer.
				if (imgView.getTag() != null) {// 点击了加号
					SelectTakePicDialog mDialogFragment = new SelectTakePicDialog();
					mDialogFragment.show(getSupportFragmentManager(), "");
				} else {//点击了查看大图
					Intent intent = new Intent(mContext, ImageLookingActivity.class);
					intent.putExtra("canNotDelete", true);
					// The viewer receives every compressed path as a JSON array string plus the
					// tapped position, so it can open on that photo; canNotDelete is set to true.
					JSONArray jsonArr = new JSONArray();
					for (String path : listCompressed) {
						jsonArr.add(path);
					}
					intent.putExtra("imgsStr", jsonArr.toJSONString());
					intent.putExtra("image_index", position);
					startActivity(intent);
				}
			}
		});

		// 提交
		findViewById(R.id.sb_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Submitting with no successfully compressed photo is refused with a toast.
				if (listCompressed.size() == 0) {
					showToast("请至少上传一张照片");
					return;
				}
				submitWork();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick returns early, so nothing is compressed or added.
		if (resultCode != RESULT_OK)
			return;

		String path = "";
		// Request 100 takes the path from the camera URI kept in Constant, and 101 resolves the
		// returned gallery URI. Any other code leaves path empty, which the compression filter
		// below rejects.
		if (requestCode == 100) {
			path = Constant.mCamRequestedUri.getPath();
		} else if (requestCode == 101) {
			path = AppUtil.getRealPathFromURI(this, data.getData());
		}
		compress(path);
	}

	private void submitWork() {
		// With no grade the user is sent to the profile screen and no upload starts.
		if (StringUtil.isEmpty(gradeStr)) {
			showToast("年级不能为空");
			startActivity(new Intent(mContext, UserInfoActivity.class));
			return;
		}

		if (StringUtil.isEmpty(subject)) {
			return;
		}

		// Both parallel lists go to the upload together. On success the app returns to
		// MainActivity and this screen finishes; onFailure leaves the screen as it is.
		HttpManager.postHomeWork(mContext, listCompressed, listFileName, subject, gradeStr, new BasicHttp.IMyCallBack() {
			@Override
			public void onResponse(String jsonStr) {
				Intent intent = new Intent(mContext, MainActivity.class);
				startActivity(intent);
				showToast("作业提交成功");
				finish();
			}

			@Override
			public void onFailure(String errmsg) {

			}
		});
	}

	private void compress(String orignialPath) {
		Luban.with(this)
				.load(orignialPath)
				.ignoreBy(100)
				.setTargetDir(Constant.ROOT_DIR + "/DCIM/")
				.filter(new CompressionPredicate() {
					@Override
					public boolean apply(String path) {
						// Paths that are empty or end in ".gif" (in any letter case) fail this
						// filter and are not compressed.
						return !(TextUtils.isEmpty(path)
								|| path.toLowerCase().endsWith(".gif"));
					}
				})
				.setCompressListener(new OnCompressListener() { //设置回调
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(File file) {
						listCompressed.add(file.getAbsolutePath());
						// Upload name format: memberId-currentMillis-subject-grade.jpg, e.g.
						// member 42, subject math, grade 3 gives "42-<millis>-math-3.jpg". The
						// millisecond time keeps names from the same member distinct.
						listFileName.add(AppUtil.getMemberId(mContext) + "-" + System.currentTimeMillis() + "-" +
								subject + "-" + gradeStr + ".jpg");

						mMyGridViewAdapter = new MyGridViewAdapter(mContext, listCompressed, deleteClickListener);
						mGridView.setAdapter(mMyGridViewAdapter);
					}

					@Override
					public void onError(Throwable e) {
						showToast("图片压缩失败");
					}
				}).launch();
	}
}
