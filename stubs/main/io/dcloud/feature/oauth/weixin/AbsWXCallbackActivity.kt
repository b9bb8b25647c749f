// Stand-in for WeChat's sign-in callback base (io.dcloud.feature.oauth.weixin): sign-in is not rebuilt.
// The activity logs what arrived, answers refused and finishes.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle
import android.util.Log

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("WXCallback", "sign-in callback: ${intent?.action} ${intent?.extras?.keySet()}; refused (stand-in)")
        setResult(RESULT_CANCELED)
        finish()
    }
}
