package com.talravan.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.talravan.R;

/**
 * Base of every screen: colours the status bar and offers a toast and a loading dialog.
 */
public class BaseActivity extends FragmentActivity {

    /** Status bar colour resource; subclasses set it before super.onCreate. */
    protected int statusBarColor = R.color.white;
    /** Dark status bar icons, for a light status bar colour. */
    protected boolean isDarkfont = true;

    /**
     * Created on the first showLoadingDialog call and then reused, so repeated calls only change
     * the message of one dialog.
     */
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Touches only the window's bar colour and flags, so it also works after setContentView
        // (SplashActivity, IntroAppActivity) and before requestWindowFeature (PlayVideoActivity).
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // This reads statusBarColor here, so a subclass must change it before calling
        // super.onCreate. It must be a colour resource id, not a colour value.
        window.setStatusBarColor(ContextCompat.getColor(this, statusBarColor));
        View decor = window.getDecorView();
        // Starts from the current flags so the other system UI bits are kept. Only the
        // light-status-bar bit is set or cleared.
        int flags = decor.getSystemUiVisibility();
        if (isDarkfont) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialog(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.setMessage(msg);
        // Not shown once the activity is finishing, so a late request callback does not put a
        // dialog over a closing screen.
        if (!loadingDialog.isShowing() && !isFinishing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog was ever created or it is already hidden, so callers may
        // call it unconditionally.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
