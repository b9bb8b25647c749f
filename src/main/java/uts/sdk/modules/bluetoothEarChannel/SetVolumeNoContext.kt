/*
 * Executor that always rejects the volume change with a failed VolumeResult built with 0 as its
 * last argument.
 */
package uts.sdk.modules.bluetoothEarChannel

// 辅助类：设置音量 (无上下文)
internal object SetVolumeNoContext : ((VolumeResult) -> Unit, (Any) -> Unit) -> Unit {
    override fun invoke(resolve: (VolumeResult) -> Unit, reject: (Any) -> Unit) {
        reject(VolumeResult(false, "无法获取应用上下文", 0))
    }
}
