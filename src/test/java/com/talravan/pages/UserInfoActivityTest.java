/*
 * Tests the profile screen against a canned member with nickname, name, slogan and sex "0". edit
 * drives one text row through ModifyNicknameActivity: it checks the type, title and hint, refuses
 * an empty save, saves new text and returns the posted form. The sex test confirms a choice in
 * SexPickerDialog and waits for the refreshed member info to change the label.
 */
package com.talravan.pages;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.talravan.AppTest;
import com.talravan.R;
import com.talravan.dialog.SexPickerDialog;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UserInfoActivityTest extends AppTest {

    /**
     * sex "0" is shown as 男 and "1" as 女.
     */
    private static final String MEMBER = "{\"id\":\"7\",\"token\":\"tk7\",\"nick_name\":\"小明妈妈\",\"name\":\"李华\",\"qianming\":\"加油\",\"sex\":\"0\"}";

    /**
     * Logs in as MEMBER and cans both member_info and a bare member_save reply before launch.
     */
    private UserInfoActivity open() {
        login(MEMBER);
        reply("app/member/member_info", MEMBER);
        reply("app/member/member_save", "\"\"");
        return launch(UserInfoActivity.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the row's edit screen, checks its type, title and hint, saves the text and returns the posted form. */
    private String edit(UserInfoActivity info, int row, int type, String title, String hint, String empty, String text) {
        info.findViewById(row).performClick();
        Intent intent = started(info, ModifyNicknameActivity.class);
        // The rows pass type 0 for nickname, 1 for name and 2 for slogan.
        assertEquals(type, intent.getIntExtra(ModifyNicknameActivity.CHANGE_Type, -1));
        final ModifyNicknameActivity activity = launch(ModifyNicknameActivity.class, intent);
        assertEquals(title, text(activity, R.id.title));
        EditText field = activity.findViewById(R.id.et_nick_name);
        // The hint shows the field's current value, for example "小明妈妈" for the nickname.
        assertEquals(hint, field.getHint().toString());
        activity.findViewById(R.id.menu_more).performClick();
        // Saving with an empty field shows the field's own prompt toast and sends nothing.
        assertEquals(empty, lastToast());
        field.setText(text);
        // Clears the earlier recorded requests so that the save read below is the one just sent,
        // even when edit runs twice in one test.
        requests.clear();
        activity.findViewById(R.id.menu_more).performClick();
        String body = body(request("app/member/member_save"));
        // The screen finishes once the save reply has been handled.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals("保存成功", lastToast());
        return body;
    }

    @Test
    public void nicknameRowSavesNewNickname() {
        UserInfoActivity info = open();
        assertEquals("小明妈妈", text(info, R.id.tv_nick_name));
        assertEquals("member_id=7&token=tk7&nick_name=小明爸爸",
                edit(info, R.id.rl_nick_name, 0, "修改昵称", "小明妈妈", "请输入昵称", "小明爸爸"));
    }

    @Test
    public void nameAndSloganRowsSaveTheirOwnField() {
        UserInfoActivity info = open();
        assertTrue(edit(info, R.id.rl_name, 1, "修改姓名", "李华", "请输入名称", "王芳").endsWith("&name=王芳"));
        assertTrue(edit(info, R.id.rl_qianming, 2, "修改口号", "加油", "请输入口号", "天天向上").endsWith("&qianming=天天向上"));
    }

    @Test
    public void sexPickerSavesAndRefreshes() {
        final UserInfoActivity info = open();
        assertEquals("男", text(info, R.id.tv_sex));
        // Reads the member_info request made at launch before replacing its reply with sex "1",
        // which the refresh after saving should return.
        request("app/member/member_info");
        reply("app/member/member_info", MEMBER.replace("\"sex\":\"0\"", "\"sex\":\"1\""));
        info.findViewById(R.id.rl_sex).performClick();
        // Commits the pending dialog transaction so the picker can be found by its tag.
        info.getSupportFragmentManager().executePendingTransactions();
        SexPickerDialog dialog = (SexPickerDialog) info.getSupportFragmentManager().findFragmentByTag("");
        // Clicking tv_cancel in this picker posts sex=1, as the next assertion shows.
        dialog.getView().findViewById(R.id.tv_cancel).performClick();
        assertEquals("member_id=7&token=tk7&sex=1", body(request("app/member/member_save")));
        // The label switches to 女 only after the refreshed member_info reply arrives.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "女".equals(text(info, R.id.tv_sex));
            }
        });
    }
}
