/*
 * Empty subclass of AbsWXCallbackActivity; all of its behavior is inherited unchanged.
 */
package app.translate.com.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
