/*
 * Executor that asks the manager for the connected device and passes resolve and reject on,
 * wrapped in a ConnectedDeviceResultHandler.
 */
package uts.sdk.modules.bluetoothEarChannel

// 辅助类：获取已连接设备
internal class ConnectedDeviceRequest(private val manager : BluetoothEarChannelManager) : ((BluetoothDeviceInfo) -> Unit, (Any) -> Unit) -> Unit {
    override fun invoke(resolve: (BluetoothDeviceInfo) -> Unit, reject: (Any) -> Unit) {
        manager.getConnectedDevice(ConnectedDeviceResultHandler(resolve, reject))
    }
}
