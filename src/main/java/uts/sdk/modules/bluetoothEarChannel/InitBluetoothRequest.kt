/*
 * Executor that starts bluetooth initialization on the manager and passes resolve and reject on
 * through an InitBluetoothResultHandler.
 */
package uts.sdk.modules.bluetoothEarChannel

// 辅助类：初始化蓝牙
internal class InitBluetoothRequest(private val manager : BluetoothEarChannelManager) : ((BluetoothResult) -> Unit, (Any) -> Unit) -> Unit {
    override fun invoke(resolve: (BluetoothResult) -> Unit, reject: (Any) -> Unit) {
        manager.initBluetooth(InitBluetoothResultHandler(resolve, reject))
    }
}
