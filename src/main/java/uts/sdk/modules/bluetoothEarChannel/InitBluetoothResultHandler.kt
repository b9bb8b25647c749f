/*
 * Callback that wraps the manager's success flag and message in one BluetoothResult, then sends it
 * to resolve when the flag is true and to reject otherwise.
 */
package uts.sdk.modules.bluetoothEarChannel

// 辅助类：初始化蓝牙
internal class InitBluetoothResultHandler(
    private val resolve: (BluetoothResult) -> Unit,
    private val reject: (Any) -> Unit
) : (Boolean, String) -> Unit {
    override fun invoke(success: Boolean, message: String) {
        val result = BluetoothResult(success, message)
        if (success) {
            resolve(result)
        } else {
            reject(result)
        }
    }
}
