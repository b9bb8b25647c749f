/*
 * Callback that logs the playAudio outcome and forwards the manager's message in a
 * BluetoothResult, to resolve on success and to reject on failure.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.console

// 辅助类：播放音频
internal class PlayAudioResultHandler(
    private val resolve: (BluetoothResult) -> Unit,
    private val reject: (Any) -> Unit
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        console.log("UTS: playAudio 回调 success=${success}, message=${message}")
        if (success) {
            resolve(BluetoothResult(true, message))
        } else {
            reject(BluetoothResult(false, message))
        }
    }
}
