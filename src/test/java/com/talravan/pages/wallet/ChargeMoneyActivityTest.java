/*
 * Drives the wallet top-up screen through both payment routes against canned server replies. The
 * WeChat test picks 150, submits, and waits for the progress dialog to close. It then feeds a
 * cancelled PayResp to WXPayEntryActivity and checks that both activities finish. The Alipay test
 * switches the method and uses pay() to set PayTask's answer before each submit, waiting for the
 * matching toast. The @After hook clears that static answer so later tests get the default
 * cancelled result.
 */
package com.talravan.pages.wallet;

import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.parent.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChargeMoneyActivityTest extends AppTest {

    @After
    public void unpaid() {
        // PayTask keeps its answer in a static field, so without this reset a status set here
        // would leak into any later test that pays through Alipay.
        PayTask.setAnswer(null);
    }

    @Test
    public void wechatPayChargesChosenAmountAndClosesOnPayCallback() {
        login();
        reply("app/wallet/charge", "{\"pay_type\":\"1\",\"out_trade_no\":\"T1\",\"data\":{\"partnerid\":\"p\",\"prepayid\":\"wx1\","
                + "\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}");
        ChargeMoneyActivity charge = launch(ChargeMoneyActivity.class);
        charge.findViewById(R.id.btn_150).performClick();
        charge.findViewById(R.id.imgCharge).performClick();
        assertEquals("member_id=7&token=tk7&money=150.0&pay_type=1", body(request("app/wallet/charge")));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Sending the order request alone leaves the charge screen open; the payment callback
        // below is what closes it.
        assertFalse(charge.isFinishing());

        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // A user-cancel code is enough to make the entry activity close both itself and the charge
        // screen.
        resp.errCode = PayResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        assertTrue(entry.isFinishing());
        assertTrue(charge.isFinishing());
    }

    @Test
    public void alipayResultsShownByStatus() {
        login();
        reply("app/wallet/charge", "{\"pay_type\":\"2\",\"out_trade_no\":\"T2\",\"data\":\"order=1\"}");
        ChargeMoneyActivity charge = launch(ChargeMoneyActivity.class);
        charge.findViewById(R.id.lin_alipay).performClick();
        // Choosing Alipay hides the WeChat tick image. No amount button is clicked here, so the
        // body below expects the default 50.0.
        assertEquals(View.GONE, charge.findViewById(R.id.img_wx).getVisibility());

        // A null status leaves payV2 answering resultStatus 6001, which the screen reports with
        // the failure toast.
        pay(charge, null, "支付失败");
        assertEquals("member_id=7&token=tk7&money=50.0&pay_type=2", body(request("app/wallet/charge")));
        // Status 8000 gives the pending-confirmation toast and keeps the screen open; only 9000
        // closes it.
        pay(charge, "8000", "支付结果确认中");
        assertFalse(charge.isFinishing());
        pay(charge, "9000", "支付成功");
        assertTrue(charge.isFinishing());
    }

    private void pay(ChargeMoneyActivity charge, String status, final String toast) {
        // The answer must be set before the click, because payV2 reads it when the payment runs;
        // the wait then lasts until that status's toast appears.
        PayTask.setAnswer(status == null ? null : Collections.singletonMap("resultStatus", status));
        charge.findViewById(R.id.imgCharge).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast.equals(lastToast());
            }
        });
    }
}
