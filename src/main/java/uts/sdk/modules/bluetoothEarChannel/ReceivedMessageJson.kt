/*
 * JSON object holding a received message's text and its creation time from Date.now().
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.Date
import io.dcloud.uts.UTSJSONObject

/**
 * 接收到的消息JSON类
 */
class ReceivedMessageJson (message : String) : UTSJSONObject() {
    var message: String = message

    var timestamp: Number = Date.now()
}
