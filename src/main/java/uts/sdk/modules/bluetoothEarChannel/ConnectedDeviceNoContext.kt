/*
 * Promise executor that always rejects the connected-device request with a failed BluetoothResult
 * and never calls resolve.
 */
package uts.sdk.modules.bluetoothEarChannel

// 辅助类：获取已连接设备 (无上下文)
internal object ConnectedDeviceNoContext : ((BluetoothDeviceInfo) -> Unit, (Any) -> Unit) -> Unit {
    override fun invoke(resolve: (BluetoothDeviceInfo) -> Unit, reject: (Any) -> Unit) {
        reject(BluetoothResult(false, "无法获取应用上下文"))
    }
}
