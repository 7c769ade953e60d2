/*
 * Two plain holders: a text message and an integer pay result code.
 */
package com.talravan.parent.wxapi;

public class WechatPayEvent {
    public static class UpdateInfo{
        public String msg;
    }

    public static class WXPayRep{
        public int code;
    }

}
