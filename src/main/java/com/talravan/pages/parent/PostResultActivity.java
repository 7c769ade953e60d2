/*
 * Shows a result screen with a countdown view, initialised with a "%s" format and the value 900
 * and started straight away, and a back button that only finishes the activity; nothing is saved
 * or returned.
 */
package com.talravan.pages.parent;

import android.os.Bundle;
import android.view.View;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.widgets.CountdownTextView;

public class PostResultActivity extends BaseActivity {

	private CountdownTextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		statusBarColor = R.color.theme_color;
		isDarkfont = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_result);

		textView = findViewById(R.id.txt_time);
		textView.init("%s", 900L);
		textView.start(0);

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
