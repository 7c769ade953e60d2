/*
 * Exercises the withdrawal form, reached from the wallet or launched directly with a money limit
 * in its Intent. The first test carries the loaded balance through as the limit, submits a WeChat
 * withdrawal, and closes the form from the success dialog. The second walks the validation toasts
 * in the order the form checks them, proving no request leaves until all pass, then shows that a
 * server error keeps the form open. The third opens the history list and checks its query and row
 * text. fill() and limit() set the form fields and the Intent extra used throughout.
 */
package com.talravan.pages.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.widgets.CustomizeTitleView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import okhttp3.HttpUrl;

import static com.talravan.pages.wallet.WalletActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawActivityTest extends AppTest {

    @Test
    public void withdrawWholeBalanceFromWallet() {
        login();
        reply("app/member/member_info", "{\"id\":\"7\",\"token\":\"tk7\",\"money\":\"100.5\"}");
        reply("app/wallet/withdraw", "\"\"");
        final WalletActivity wallet = launch(WalletActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(wallet, R.id.txt_money).equals("¥100.5");
            }
        });
        wallet.findViewById(R.id.btn_withdraw).performClick();
        WithdrawActivity withdraw = launch(WithdrawActivity.class, started(wallet, WithdrawActivity.class));
        // The balance 100.5 from member_info reaches the form through the wallet's Intent and is
        // shown as the maximum.
        assertEquals("最多可提现100.5元", text(withdraw, R.id.txt_tip));

        fill(withdraw, "100.5", "zh@pay.cn", "张三");
        ((RadioButton) withdraw.findViewById(R.id.wechat)).setChecked(true);
        withdraw.findViewById(R.id.btn_submit).performClick();
        // Checking the wechat radio gives apply_type=2; in formChecksAndLimits, alipay gives
        // apply_type=1.
        assertEquals("member_id=7&token=tk7&apply_type=2&account=zh@pay.cn&name=张三&money=100.5&type=1",
                body(request("app/wallet/withdraw")));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && "已提交成功，我们会在3-5工作日内帮您完成提现".equals(String.valueOf(shadowOf(d).getMessage()));
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining the main looper runs the work queued by the button click, so the finish happens
        // before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(withdraw.isFinishing());
    }

    @Test
    public void formChecksAndLimits() {
        login();
        // The error reply is queued first but is only reached once every local check passes.
        replyError("app/wallet/withdraw", 400, "提现金额必须大于0");
        WithdrawActivity withdraw = launch(WithdrawActivity.class, limit("100"));
        View submit = withdraw.findViewById(R.id.btn_submit);
        submit.performClick();
        // Checks run in order: amount, account, name, method, then limit. Each toast names the
        // first failure, and a single-space name still counts as empty.
        assertEquals("提现金额不能为空", lastToast());
        fill(withdraw, "100.01", "", "");
        submit.performClick();
        assertEquals("提现账户不能为空", lastToast());
        fill(withdraw, "100.01", "zh@pay.cn", " ");
        submit.performClick();
        assertEquals("账户名称不能为空", lastToast());
        fill(withdraw, "100.01", "zh@pay.cn", "张三");
        submit.performClick();
        assertEquals("请选择提现到支付宝或者微信", lastToast());
        ((RadioButton) withdraw.findViewById(R.id.alipay)).setChecked(true);
        submit.performClick();
        // 100.01 exceeds the limit of 100 from the Intent by one cent, so the form refuses it even
        // with all fields and the method set.
        assertEquals("您输入的提现金额超过了可允许提现金额", lastToast());
        // None of the refused submits reached the server.
        assertTrue(requests.isEmpty());

        // Amount 0 passes the local checks, so the rejection comes from the server's 400 reply,
        // which is toasted and leaves the form open.
        fill(withdraw, "0", "zh@pay.cn", "张三");
        submit.performClick();
        assertTrue(body(request("app/wallet/withdraw")).contains("apply_type=1"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "提现金额必须大于0".equals(lastToast());
            }
        });
        assertFalse(withdraw.isFinishing());
    }

    @Test
    public void historyListsWithdrawals() {
        login();
        reply("api/transfercore/getWithdrawList", "[{\"amount\":\"30\",\"account\":\"zh@pay.cn\",\"apply_type\":1,"
                + "\"status_text\":\"审核中\",\"created_at\":\"2019-07-03\"},{\"amount\":\"5\",\"apply_type\":2}]");
        WithdrawActivity withdraw = launch(WithdrawActivity.class, limit("100"));
        ((CustomizeTitleView) withdraw.findViewById(R.id.custom_title)).getMoreTv().performClick();
        WithDrawListActivity history = launch(WithDrawListActivity.class, started(withdraw, WithDrawListActivity.class));
        final ListView list = history.findViewById(R.id.recycler_notify);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for an adapter as the sign that the history has loaded.
                return list.getAdapter() != null;
            }
        });
        HttpUrl url = request("api/transfercore/getWithdrawList").getRequestUrl();
        // History is requested with its parameters in the URL query: member, token and type=1.
        assertEquals("member_id=7&token=tk7&type=1", url.query());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Row fields are joined by spaces. The amount gets a - prefix and 元, and apply_type 1 maps
        // to Alipay while 2 maps to WeChat.
        assertEquals("-30元 zh@pay.cn 提现到支付宝 审核中 2019-07-03", texts(row, R.id.txt_money, R.id.txt_account,
                R.id.txt_pay_type, R.id.txt_status, R.id.txt_time));
        // The second entry lacks account, status and time, yet still renders its pay type.
        assertEquals("提现到微信", texts(list.getAdapter().getView(1, null, list), R.id.txt_pay_type));
    }

    private static Intent limit(String money) {
        // The money extra is the ceiling the form checks the entered amount against.
        return new Intent(RuntimeEnvironment.getApplication(), WithdrawActivity.class).putExtra("money", money);
    }

    private static void fill(WithdrawActivity a, String money, String account, String name) {
        ((EditText) a.findViewById(R.id.ed_money)).setText(money);
        ((EditText) a.findViewById(R.id.ed_account)).setText(account);
        ((EditText) a.findViewById(R.id.ed_name)).setText(name);
    }

    private static String texts(View row, int... ids) {
        StringBuilder b = new StringBuilder();
        // A space goes before every text except the first, so a single id yields its bare text.
        for (int id : ids) {
            b.append(b.length() == 0 ? "" : " ").append(((android.widget.TextView) row.findViewById(id)).getText());
        }
        return b.toString();
    }
}
