/*
 * Inflates its layout once in the constructor and caches the views that the chained setters change
 * later. The setters only set text or toggle visibility, so they can be called in any order,
 * before or after show. A progress-only dialog comes from chaining hideButtonLyaout, hideContentTv
 * and showProgressLayout, then calling setProgress as the work advances.
 */
package com.talravan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talravan.R;

/**
 * Alert with a title, a content text, an end tag, a button row and a (hidden) progress row. The
 * setters return the dialog so they can be chained.
 */
public class AladingAlertDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvContent;
    private TextView tvEndTag;
    private View linButton;
    private View linProgress;
    private ProgressBar progressBar;
    private TextView tvProgress;

    public AladingAlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // setContentView has to come before the lookups below, or findViewById returns null and
        // every setter would fail on its cached view.
        setContentView(R.layout.dialog_alading_alert);
        tvTitle = findViewById(R.id.tv_title);
        tvContent = findViewById(R.id.tv_content);
        tvEndTag = findViewById(R.id.tv_end_tag);
        linButton = findViewById(R.id.lin_button);
        linProgress = findViewById(R.id.lin_progress);
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        // The OK button only dismisses; it passes no result back to the caller.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public AladingAlertDialog setTitleText(String title) {
        tvTitle.setText(title);
        return this;
    }

    public AladingAlertDialog hideButtonLyaout() {
        // Even with the button row gone, the back key can still close the dialog, because
        // cancelable keeps its default.
        linButton.setVisibility(View.GONE);
        return this;
    }

    public AladingAlertDialog hideEndtag() {
        tvEndTag.setVisibility(View.GONE);
        return this;
    }

    public AladingAlertDialog hideContentTv() {
        tvContent.setVisibility(View.GONE);
        return this;
    }

    public AladingAlertDialog showProgressLayout() {
        linProgress.setVisibility(View.VISIBLE);
        return this;
    }

    /** Percent, 0 to 100. */
    public AladingAlertDialog setProgress(int progress) {
        // The same value drives the bar and the label, e.g. 42 sets the bar to 42 and shows "42%".
        // A value outside 0 to 100 is passed through unchanged.
        progressBar.setProgress(progress);
        tvProgress.setText(progress + "%");
        return this;
    }
}
