/*
 * JSON object for a message error that holds the text, the creation time from Date.now() and the
 * exception as a string.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.Date
import io.dcloud.uts.UTSJSONObject

/**
 * 接收到的消息错误JSON类
 */
class ReceivedMessageErrorJson (message: String, e: Throwable) : UTSJSONObject()
{
    var message: String = message

    var timestamp: Number = Date.now()

    var error: String = e.toString()
}
