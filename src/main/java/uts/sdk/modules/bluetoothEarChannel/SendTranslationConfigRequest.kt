/*
 * Executor that sends the prepared options JSON through the manager's
 * sendTranslationConfigMessage. The typed options go only to the result handler, which reads their
 * id for its logs.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.UTSJSONObject

// 辅助类：发送翻译配置消息
internal class SendTranslationConfigRequest (
	private val manager : BluetoothEarChannelManager, 
	private val optionsJson : UTSJSONObject, 
	private val options : TranslationConfigOptions
) : ((BluetoothResult) -> Unit, (Any) -> Unit) -> Unit {
	override fun invoke(resolve : (BluetoothResult) -> Unit, reject : (Any) -> Unit) {
		manager.sendTranslationConfigMessage(optionsJson, SendTranslationConfigResultHandler(options, resolve, reject))
	}
}
