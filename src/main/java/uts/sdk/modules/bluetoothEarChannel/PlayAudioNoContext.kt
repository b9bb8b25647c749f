/*
 * Executor that always rejects audio playback with a failed BluetoothResult and never calls
 * resolve.
 */
package uts.sdk.modules.bluetoothEarChannel

// 辅助类：播放音频 (无上下文)
internal object PlayAudioNoContext : ((BluetoothResult) -> Unit, (Any) -> Unit) -> Unit {
    override fun invoke(resolve: (BluetoothResult) -> Unit, reject: (Any) -> Unit) {
        reject(BluetoothResult(false, "无法获取应用上下文"))
    }
}
