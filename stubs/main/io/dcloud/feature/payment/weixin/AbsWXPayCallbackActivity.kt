// Stand-in for WeChat's payment callback base (io.dcloud.feature.payment.weixin): billing is not rebuilt.
// The activity logs what arrived, answers unpaid (RESULT_CANCELED) and finishes.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle
import android.util.Log

open class AbsWXPayCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("WXPayCallback", "payment callback: ${intent?.action} ${intent?.extras?.keySet()}; unpaid (stand-in)")
        setResult(RESULT_CANCELED)
        finish()
    }
}
