/*
 * Callback for sendTranslationConfigMessage that logs the outcome with the request's id. It passes
 * the manager's message in a BluetoothResult to resolve on success and to reject on failure.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.console

// 辅助类：发送翻译配置消息
internal class SendTranslationConfigResultHandler (
	private val options : TranslationConfigOptions,
	private val resolve : (BluetoothResult) -> Unit,
	private val reject : (Any) -> Unit
) : (Boolean, String) -> Unit {
	override fun invoke(success : Boolean, message : String) {
		if (success) {
			console.log("UTS: sendTranslationConfigMessage Success (ID: " + options.id + "): " + message)
			resolve(BluetoothResult(true, message))
		}
		else {
			console.error("UTS: sendTranslationConfigMessage Failed (ID: " + options.id + "): " + message)
			reject(BluetoothResult(false, message))
		}
	}
}
