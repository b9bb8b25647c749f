/*
 * Callback that turns the manager's getConnectedDevice result into a BluetoothDeviceInfo for
 * resolve, or into a failed BluetoothResult for reject.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

// 辅助类：获取已连接设备
internal class ConnectedDeviceResultHandler(
    private val resolve: (BluetoothDeviceInfo) -> Unit,
    private val reject: (Any) -> Unit
) : (Boolean, UTSJSONObject?) -> Unit {
    override fun invoke(success: Boolean, deviceInfoJson: UTSJSONObject?) {
        console.log("UTS: getConnectedDevice 回调 success=${success}, deviceInfoJson=${if (deviceInfoJson != null) "不为空" else "为空"}")
        // Both the success flag and a non-null JSON object are needed, so success with null JSON
        // still rejects.
        if (success && deviceInfoJson != null) {
            // Each cast needs its field present with the expected type; a missing field throws
            // here, before resolve or reject runs.
            val name = deviceInfoJson.getString("name") as String
            val address = deviceInfoJson.getString("address") as String
            val connected = deviceInfoJson.getBoolean("connected") as Boolean
            console.log("UTS: 设备信息获取: name=${name}, address=${address}, connected=${connected}")
            console.log("UTS: 所有设备信息都不为空，创建设备信息对象")
            resolve(BluetoothDeviceInfo(name, address, connected))
        } else {
            console.error("UTS: 获取设备信息失败或设备信息为空")
            reject(BluetoothResult(false, "获取设备信息失败"))
        }
    }
}
