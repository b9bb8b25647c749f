package uts.sdk.modules.bluetoothEarChannel

import kotlin.jvm.functions.Function2

// 辅助类：获取已连接设备
internal class ConnectedDeviceRequest(private val manager : BluetoothEarChannelManager) : Function2<(BluetoothDeviceInfo) -> Unit, (Any) -> Unit, Unit> {
    override fun invoke(resolve: (BluetoothDeviceInfo) -> Unit, reject: (Any) -> Unit) {
        // This class never settles the promise itself; it settles only when the manager invokes
        // the handler.
        manager.getConnectedDevice((ConnectedDeviceResultHandler(resolve, reject)))
    }
}
