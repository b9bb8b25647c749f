/*
 * Holds one Bluetooth device's name, address and connection flag as mutable properties set from
 * the constructor arguments.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 蓝牙设备信息
 */
open class BluetoothDeviceInfo(name: String, address: String, connected: Boolean = false) : UTSObject() {
  @JsonNotNull
  public var name: String = name
  @JsonNotNull
  public var address: String = address
  /**
   * Defaults to false when the constructor call omits it.
   */
  @JsonNotNull
  public var connected: Boolean = connected
}
