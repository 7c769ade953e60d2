/*
 * Checks that the wallet screen fills its balance and two voucher cards from canned member and
 * voucher replies. It also checks that its buttons open the charge and record screens, and that
 * the record list builds rows from the charge_record reply. A second test clicks withdraw before
 * any balance has loaded and expects no activity to start. The static text() helper reads a
 * TextView's string and is reused by WithdrawActivityTest.
 */
package com.talravan.pages.wallet;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.widgets.CustomizeTitleView;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class WalletActivityTest extends AppTest {

    @Test
    public void showsBalanceVouchersAndChargeRecords() {
        login();
        reply("app/member/member_info", "{\"id\":\"7\",\"token\":\"tk7\",\"money\":\"102.50\"}");
        reply("app/wallet/voucher", "{\"card1\":{\"title\":\"新人券\",\"content\":\"免费批改\",\"card_left\":\"0元\",\"card_right\":\"3\",\"remark\":\"r1\"},"
                + "\"card2\":{\"title\":\"推广券\",\"content\":\"邀请奖励\",\"card_left\":\"20元\",\"card_right\":\"20\",\"remark\":\"r2\"}}");
        reply("app/wallet/charge_record", "{\"count\":2,\"data\":[{\"amount\":\"50\",\"pay_type\":\"alipay\",\"created_at\":\"2019-07-01\"},"
                + "{\"amount\":\"100\",\"pay_type\":\"wxpay\",\"created_at\":\"2019-07-02\"}]}");
        final WalletActivity wallet = launch(WalletActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits on both the balance and the second voucher card, since they come from two
                // different requests. card_right 20 shows as ¥20, while the first card's 3 shows
                // as 剩余3次.
                return text(wallet, R.id.txt_money).equals("¥102.50") && text(wallet, R.id.txt_right1).equals("¥20");
            }
        });
        assertEquals("新人券", text(wallet, R.id.txt_title));
        assertEquals("剩余3次", text(wallet, R.id.txt_right));
        assertEquals("推广券", text(wallet, R.id.txt_title1));

        wallet.findViewById(R.id.btn_charge).performClick();
        started(wallet, ChargeMoneyActivity.class);
        ((CustomizeTitleView) wallet.findViewById(R.id.custom_title)).getMoreTv().performClick();
        // The Intent fired by the title's more button is reused to launch the record screen.
        Intent records = started(wallet, WalletDeatilActivity.class);

        WalletDeatilActivity detail = launch(WalletDeatilActivity.class, records);
        final ListView list = detail.findViewById(R.id.counselor_order_list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // The record list asks for page 1 with 15 rows per page.
        assertEquals("member_id=7&token=tk7&p=1&num=15", body(request("app/wallet/charge_record")));
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.txt_pay_type);
        // Raw pay_type values are mapped to display text. Amounts get a + prefix and a 元 suffix,
        // so the second row's 100 becomes +100元.
        assertEquals("支付宝支付", row.getText().toString());
        row = list.getAdapter().getView(1, null, list).findViewById(R.id.txt_money);
        assertEquals("+100元", row.getText().toString());
    }

    @Test
    public void withdrawBeforeTheBalanceArrivesDoesNothing() {
        login();
        // No member_info reply is set here, so the withdraw click happens while the balance is
        // still unknown.
        WalletActivity wallet = launch(WalletActivity.class);
        wallet.findViewById(R.id.btn_withdraw).performClick();
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
