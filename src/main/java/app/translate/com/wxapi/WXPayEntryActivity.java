package app.translate.com.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/*
 * 监听微信支付回调 
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
