package com.talravan.utils;

import android.content.Context;

import com.talravan.BuildConfig;

import java.io.File;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * The app's server calls that more than one screen shares. Parent calls live under app/...,
 * counsellor calls under api/counselor/...; member id and token go with every call of a known member.
 */
public class HttpManager {

    /**
     * Every path below has no leading slash, so this value must keep its trailing slash: BASE_URL
     * + "app/index/version".
     */
    static final String BASE_URL = "http://www.app-server.example/";

    /**
     * Every uploaded picture goes up with this type, whatever the file actually holds.
     */
    private static final MediaType JPEG = MediaType.parse("image/jpeg");

    /**
     * A form that already has the stored member id and token. Callers add their own fields after
     * these two.
     */
    private static FormBody.Builder member(Context context) {
        return new FormBody.Builder()
                .add("member_id", AppUtil.getMemberId(context))
                .add("token", AppUtil.getToken(context));
    }

    /**
     * Multipart version of member(). FORM type lets the server read the plain fields next to the
     * files.
     */
    private static MultipartBody.Builder memberMultipart(Context context) {
        return new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("member_id", AppUtil.getMemberId(context))
                .addFormDataPart("token", AppUtil.getToken(context));
    }

    /**
     * Calls that need BasicHttp's extra boolean argument call postExec directly instead of going
     * through here.
     */
    private static void post(Context context, String path, FormBody.Builder form, BasicHttp.IMyCallBack callBack) {
        BasicHttp.postExec(context, BASE_URL + path, form.build(), callBack);
    }

    /** info: array of {show_type, url, title, content, img}; the first entry is the share/ad config. */
    public static void getShareConfig(Context context, BasicHttp.IMyCallBack callBack) {
        // type carries the build type, so each variant of the app gets its own configuration.
        post(context, "app/index/share_config", member(context).add("type", BuildConfig.build_Type + ""), callBack);
    }

    public static void getUserInfo(Context context, BasicHttp.IMyCallBack callBack) {
        post(context, "app/member/member_info", member(context), callBack);
    }

    /** info.isComplete: 1 once the parent's child profile (or the counsellor's subject) is filled in. */
    public static void isInfoComplete(Context context, String memberId, BasicHttp.IMyCallBack callBack) {
        // member_id comes from the caller. Only the token is read from storage.
        FormBody.Builder form = new FormBody.Builder()
                .add("member_id", memberId)
                .add("token", AppUtil.getToken(context));
        post(context, "app/member/isComplete", form, callBack);
    }

    /** type is "qq" or "wx"; info.isReg is false for an openid no member is bound to. */
    public static void thirdPartyLogin(Context context, String type, String openId, BasicHttp.IMyCallBack callBack) {
        // No token is sent here, since the member is not known until the server replies.
        FormBody.Builder form = new FormBody.Builder()
                .add("type", type)
                .add("openid", openId)
                .add("member_type", BuildConfig.build_Type + "");
        post(context, "app/login/third_login", form, callBack);
    }

    /** Binds the third-party account to the mobile checked by a code_type 5 code. */
    public static void thirdPartyRegister(Context context, String mobile, String code, String type, String openId,
                                          String nickName, String avatar, int grade, String email,
                                          BasicHttp.IMyCallBack callBack) {
        // No member_id or token is sent. member_type ties the new account to this build's type,
        // and grade goes as a decimal string.
        FormBody.Builder form = new FormBody.Builder()
                .add("mobile", mobile)
                .add("mobile_code", code)
                .add("type", type)
                .add("openid", openId)
                .add("nick_name", nickName)
                .add("avatar", avatar)
                .add("grade", grade + "")
                .add("email", email)
                .add("member_type", BuildConfig.build_Type + "");
        post(context, "app/login/third_register", form, callBack);
    }

    public static void getUnReadNum(Context context, BasicHttp.IMyCallBack callBack) {
        BasicHttp.postExec(context, BASE_URL + "app/notice/unread_num", member(context).build(), callBack, false);
    }

    public static void getOrderDetailByOrderId(Context context, String orderId, BasicHttp.IMyCallBack callBack) {
        post(context, "app/order/order_detail", member(context).add("order_id", orderId), callBack);
    }

    /** The marking of an order with status 30, with is_assess. */
    public static void openDocument(Context context, String orderId, BasicHttp.IMyCallBack callBack) {
        post(context, "app/order/open_document", member(context).add("order_id", orderId), callBack);
    }

    public static void isFinishedQues(Context context, BasicHttp.IMyCallBack callBack) {
        BasicHttp.postExec(context, BASE_URL + "app/member/isFinishedQues", member(context).build(), callBack, false);
    }

    public static void getAssessContent(Context context, String flowId, BasicHttp.IMyCallBack callBack) {
        post(context, "app/order/assess_content", member(context).add("flow_id", flowId), callBack);
    }

    public static void completeInfo(Context context, String childName, String grade, String relation, String memberId,
                                    String address, String relatePhone, String otherRelation,
                                    BasicHttp.IMyCallBack callBack) {
        // The server's field names differ from the parameter names: relation goes as part,
        // relatePhone as mobile_relation, otherRelation as part_relation.
        FormBody.Builder form = new FormBody.Builder()
                .add("member_id", memberId)
                .add("token", AppUtil.getToken(context))
                .add("child_name", childName)
                .add("grade", grade)
                .add("part", relation)
                .add("address", address)
                .add("mobile_relation", relatePhone)
                .add("part_relation", otherRelation);
        post(context, "app/member/complete_info", form, callBack);
    }

    public static void completeHelperInfo(Context context, String subject, String memberId, String address, String email,
                                          BasicHttp.IMyCallBack callBack) {
        FormBody.Builder form = new FormBody.Builder()
                .add("member_id", memberId)
                .add("token", AppUtil.getToken(context))
                .add("subject", subject)
                .add("address", address)
                .add("email", email);
        post(context, "api/counselor/complete_info", form, callBack);
    }

    /** files and fileNames are parallel lists: each compressed photo goes up under its generated name. */
    public static void postHomeWork(Context context, ArrayList<String> files, ArrayList<String> fileNames, String subject,
                                    String grade, BasicHttp.IMyCallBack callBack) {
        // Parts are named file0, file1, … in list order, so three photos give file0 to file2.
        // fileNames must be at least as long as files.
        MultipartBody.Builder body = memberMultipart(context)
                .addFormDataPart("subject", subject)
                .addFormDataPart("grade", grade);
        for (int i = 0; i < files.size(); i++) {
            // Each file is read only while the body is being written, so it must still exist until
            // the upload has finished.
            body.addFormDataPart("file" + i, fileNames.get(i), RequestBody.create(JPEG, new File(files.get(i))));
        }
        BasicHttp.upload(context, BASE_URL + "app/order/post_homework", body.build(), callBack, true);
    }

    /** Fails with code 10000 until the counsellor has submitted an ID card. */
    public static void startWork(Context context, BasicHttp.IMyCallBack callBack) {
        post(context, "api/counselor/startWork", member(context), callBack);
    }

    /** Fails with code 1004 when the order is no longer open. */
    public static void acceptWork(Context context, String orderId, BasicHttp.IMyCallBack callBack) {
        post(context, "api/counselor/acceptWork", member(context).add("order_id", orderId), callBack);
    }

    public static void returnWork(Context context, String orderId, String reason, BasicHttp.IMyCallBack callBack) {
        post(context, "api/counselor/returnWork", member(context).add("order_id", orderId).add("reason", reason), callBack);
    }

    /** info.data: the reasons a counsellor may return an order for. */
    public static void getReturnReasion(Context context, BasicHttp.IMyCallBack callBack) {
        BasicHttp.postExec(context, BASE_URL + "api/counselor/returnReason", member(context).build(), callBack, false);
    }

    /** The caller builds the body (member, order, video URL and both image groups) and shows its own loading. */
    public static void fixHomeWork(Context context, MultipartBody body, BasicHttp.IMyCallBack callBack) {
        BasicHttp.upload(context, BASE_URL + "api/counselor/fixHomeWork", body, callBack, false);
    }

    public static void submitIdCard(Context context, String name1, String path1, String name2, String path2,
                                    BasicHttp.IMyCallBack callBack) {
        // name1 and name2 are the file names sent with the parts id_card1 and id_card2.
        MultipartBody body = memberMultipart(context)
                .addFormDataPart("id_card1", name1, RequestBody.create(JPEG, new File(path1)))
                .addFormDataPart("id_card2", name2, RequestBody.create(JPEG, new File(path2)))
                .build();
        BasicHttp.upload(context, BASE_URL + "api/counselor/submitIdCard", body, callBack, true);
    }

    public static void submitCetificateCard(Context context, String name, String path, BasicHttp.IMyCallBack callBack) {
        MultipartBody body = memberMultipart(context)
                .addFormDataPart("certificate", name, RequestBody.create(JPEG, new File(path)))
                .build();
        BasicHttp.upload(context, BASE_URL + "api/counselor/submitCertificate", body, callBack, true);
    }

    /** payType 1 WeChat, 2 Alipay; info is {pay_type, data} for that channel's SDK. */
    public static void chargeMoney(Context context, float money, int payType, BasicHttp.IMyCallBack callBack) {
        // The float goes through string concatenation, so 50f is sent as "50.0".
        post(context, "app/wallet/charge", member(context).add("money", money + "").add("pay_type", payType + ""), callBack);
    }

    /** info: {card1, card2}, each {title, content, card_left, card_right, remark}. */
    public static void getVoucher(Context context, BasicHttp.IMyCallBack callBack) {
        BasicHttp.postExec(context, BASE_URL + "app/wallet/voucher", member(context).build(), callBack, false);
    }

    /** info: {count, data}; count is the number of records on this page. */
    public static void getRechargeRecord(Context context, int page, int pageSize, BasicHttp.IMyCallBack callBack) {
        // p is the page and num the page size, both sent as decimal strings.
        post(context, "app/wallet/charge_record", member(context).add("p", page + "").add("num", pageSize + ""), callBack);
    }

    /** applyType 1 Alipay, 2 WeChat. */
    public static void withDraw(Context context, String applyType, String account, String name, String money,
                                BasicHttp.IMyCallBack callBack) {
        // The channel numbering is the opposite of chargeMoney's: here 1 is Alipay. money is sent
        // exactly as given.
        FormBody.Builder form = member(context)
                .add("apply_type", applyType)
                .add("account", account)
                .add("name", name)
                .add("money", money)
                .add("type", BuildConfig.build_Type + "");
        post(context, "app/wallet/withdraw", form, callBack);
    }
}
