/*
 * Executor that checks the audio URL, builds a UTSJSONObject of play options and hands it to the
 * manager's playAudio with a PlayAudioResultHandler.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

// 辅助类：播放音频
internal class PlayAudioRequest(private val audioUrl : String?, private val channel : String?, private val volume : Number?, private val manager : BluetoothEarChannelManager) : ((BluetoothResult) -> Unit, (Any) -> Unit) -> Unit {
    override fun invoke(resolve: (BluetoothResult) -> Unit, reject: (Any) -> Unit) {
        try {
            val playOptions = UTSJSONObject()
            // A null or empty URL rejects at once, and the return keeps the manager from being
            // called.
            if (audioUrl == null || audioUrl == "") {
                console.error("UTS: playAudio 音频URL为空")
                reject(BluetoothResult(false, "音频URL不能为空"))
                return
            }
            console.log("UTS: 设置参数 audioUrl=${audioUrl}")
            playOptions.set("audioUrl", audioUrl)
            // Channel and volume are optional, and a null one is left out of the options rather
            // than set.
            if (channel != null) {
                playOptions.set("channel", channel)
            }
            if (volume != null) {
                playOptions.set("volume", volume)
            }
            console.log("UTS: 调用Kotlin playAudio方法，参数: ${JSON.stringify(playOptions)}")
            manager.playAudio(playOptions, PlayAudioResultHandler(resolve, reject))
        }
        catch (e : Throwable) {
            console.error("UTS: playAudio 异常: ${e.message}")
            reject(BluetoothResult(false, "调用异常: ${e.message}"))
        }
    }
}
