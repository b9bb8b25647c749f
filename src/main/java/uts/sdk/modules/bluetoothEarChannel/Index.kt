/*
 * Exposes the module's Bluetooth earpiece, WebSocket, recording and playback operations as
 * top-level function values that mostly pass calls straight to BluetoothEarChannelBridge and
 * return its result. Only playAudio and setVolume do work of their own: playAudio logs and
 * converts its options, and setVolume validates and clamps the volume. Each ByJs function below
 * rebuilds a typed options object from its JSONObject variant and calls the matching function
 * value. For promise-returning calls it then turns the UTSPromise into a Deferred with toDeferred,
 * while the synchronous calls return the bridge value unchanged.
 */
package uts.sdk.modules.bluetoothEarChannel

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

// 导出模块的接口
val STORAGE_KEY_AUTO_STOP = "auto_end_pickup"


// Native Module 对应的接口
// 实现方法，大部分时候直接透传给native模块即可

/**
 * 初始化蓝牙
 */
val initBluetooth = fun(): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.initBluetooth()
}

/**
 * 获取已连接的蓝牙设备
 */
val getConnectedDevice = fun(): UTSPromise<BluetoothDeviceInfo> {
	return BluetoothEarChannelBridge.getConnectedDevice()
}


/**
 * 检查多通道支持
 */
val checkMultiChannelSupport = fun(): UTSPromise<Boolean> {
	return BluetoothEarChannelBridge.checkMultiChannelSupport()
}

/**
 * 连接WebSocket
 */
val connectWebSocket = fun(options: ConnectWebSocketOptions): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.connectWebSocket(options)
}


/**
 * 断开WebSocket
 */
val disconnectWebSocket = fun(): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.disconnectWebSocket()
}

/**
 * 发送翻译配置消息
 */
val sendTranslationConfigMessage = fun(options: TranslationConfigOptions): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.sendTranslationConfigMessage(options)
}

/**
 * 开始录音
 */
val startRecording = fun(options: RecordingOptions): UTSPromise<RecordingResult> {
	return BluetoothEarChannelBridge.startRecording(options)
}

/**
 * 停止录音
 */
val stopRecording = fun(): UTSPromise<RecordingResult> {
	return BluetoothEarChannelBridge.stopRecording()
}

/**
 * 播放音频 (只支持URL方式)
 */
val playAudio = fun(options: PlayAudioOptions): UTSPromise<BluetoothResult> {
    // The whole options object, audio URL included, is logged through JSON.stringify. Then
    // audioUrl is forwarded as a string. The channel is converted only when present, so an absent
    // channel reaches the bridge as null rather than as text. The volume is passed as given,
    // without the clamping that setVolume applies.
    console.log("index.uts: playAudio调用 (URL Only): " + JSON.stringify(options))
    
    // 直接调用 Android Bridge 的 URL 播放方法
    return BluetoothEarChannelBridge.playAudio(
        options.audioUrl.toString(),
        options.channel?.toString(),
        options.volume
    )
}

/**
 * 停止播放
 */
val stopAudio = fun(): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.stopAudio()
}

/**
 * 设置音量
 */
val setVolume = fun(options: VolumeOptions): UTSPromise<VolumeResult> {
	// A missing volume never reaches the bridge. The caller gets a rejected promise carrying
	// VolumeResult(false, message, 0) rather than a thrown exception, so it must handle this
	// through the promise's failure path.
	if (options.volume == null) {
		return UTSPromise<VolumeResult>(fun(resolve, reject) {
			// 使用 VolumeResult 结构返回错误
			reject(VolumeResult(false, "音量参数无效", 0))
		})
	}
	
	// 将音量限制在 0 到 1 之间
	val safeVolume = Math.max(0, Math.min(1, options.volume))
	// The clamped value is what reaches the bridge. For example, 1.4 becomes min(1, 1.4) = 1 and
	// then max(0, 1) = 1; -0.2 becomes min(1, -0.2) = -0.2 and then max(0, -0.2) = 0; 0.5 passes
	// unchanged.
	return BluetoothEarChannelBridge.setVolume(safeVolume)
}

/**
 * 清空消息队列
 */
val clearMessageQueue = fun(): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.clearMessageQueue()
}

/**
 * 紧急恢复
 */
val emergencyRecovery = fun(): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.emergencyRecovery()
}

/**
 * 断开蓝牙连接
 */
val disconnectBluetoothDevice = fun(): UTSPromise<BluetoothResult> {
	return BluetoothEarChannelBridge.disconnectBluetoothDevice()
}

/**
 * 注册事件监听器
 */
val registerMessageListener = fun(): String {
	return BluetoothEarChannelBridge.registerMessageListener()
}

/**
 * 清除事件监听器
 */
val removeMessageListeners = fun(): BluetoothResult {
	return BluetoothEarChannelBridge.removeMessageListeners()
}

/**
 * 检查并重新注册Native回调
 */
val checkAndReregisterCallbacks = fun(): BluetoothResult {
	return BluetoothEarChannelBridge.checkAndReregisterCallbacks()
}

/**
 * 获取WebSocket连接状态
 */
val getWebSocketState = fun(): WebSocketStateInfo {
	// The bridge returns a keyed object that is read field by field. A missing connected flag
	// falls back to false and a missing state to "UNKNOWN", while the two time fields are passed
	// on as getNumber returns them.
	val webSocketState = BluetoothEarChannelBridge.getWebSocketState()
	return WebSocketStateInfo(
		webSocketState.getBoolean("connected") ?: false,
		webSocketState.getString("state") ?: "UNKNOWN",
		webSocketState.getNumber("timestamp"),
		webSocketState.getNumber("lastChecked")
	)
}

// JS同名接口导出

suspend fun initBluetoothByJs(): Deferred<BluetoothResult> {
	// The ByJs functions wrap the UTSPromise results with toDeferred and do not await them, so the
	// caller still has to await the returned Deferred.
	return initBluetooth().toDeferred()
}

suspend fun getConnectedDeviceByJs(): Deferred<BluetoothDeviceInfo> {
	return getConnectedDevice().toDeferred()
}

suspend fun checkMultiChannelSupportByJs(): Deferred<Boolean> {
	return checkMultiChannelSupport().toDeferred()
}

suspend fun connectWebSocketByJs(options: ConnectWebSocketOptionsJSONObject): Deferred<BluetoothResult> {
	// Only wsUrl and token are copied into the typed options, so any other field on the JSON
	// object is dropped here.
	return connectWebSocket(ConnectWebSocketOptions(options.wsUrl, options.token)).toDeferred()
}

suspend fun disconnectWebSocketByJs(): Deferred<BluetoothResult> {
	return disconnectWebSocket().toDeferred()
}

suspend fun sendTranslationConfigMessageByJs(options: TranslationConfigOptionsJSONObject): Deferred<BluetoothResult> {
	// The fields are passed by position, so this list must follow the parameter order of the
	// TranslationConfigOptions constructor.
	return sendTranslationConfigMessage(TranslationConfigOptions(
		options.id,
		options.connectType,
		options.translationType,
		options.sourceLang,
		options.targetLang,
		options.toAudio,
		options.toTranslationTime,
		options.toAudioTime,
		options.isConfirm
	)).toDeferred()
}

suspend fun startRecordingByJs(options: RecordingOptionsJSONObject): Deferred<RecordingResult> {
	// As above, these positional arguments must follow the RecordingOptions constructor order.
	return startRecording(RecordingOptions(
		options.token,
		options.uid,
		options.channel,
		options.duration,
		options.autoStopEnabled,
		options.pickupDuration
	)).toDeferred()
}

suspend fun stopRecordingByJs(): Deferred<RecordingResult> {
	return stopRecording().toDeferred()
}

suspend fun playAudioByJs(options: PlayAudioOptionsJSONObject): Deferred<BluetoothResult> {
	// The call goes through playAudio rather than the bridge, so the logging and string conversion
	// there also apply to JS callers.
	return playAudio(PlayAudioOptions(options.audioUrl, options.channel, options.volume)).toDeferred()
}

suspend fun stopAudioByJs(): Deferred<BluetoothResult> {
	return stopAudio().toDeferred()
}

suspend fun setVolumeByJs(options: VolumeOptionsJSONObject): Deferred<VolumeResult> {
	// The call goes through setVolume, so JS callers get the same null rejection and the same
	// clamping into 0..1.
	return setVolume(VolumeOptions(options.volume)).toDeferred()
}

suspend fun clearMessageQueueByJs(): Deferred<BluetoothResult> {
	return clearMessageQueue().toDeferred()
}

suspend fun emergencyRecoveryByJs(): Deferred<BluetoothResult> {
	return emergencyRecovery().toDeferred()
}

suspend fun disconnectBluetoothDeviceByJs(): Deferred<BluetoothResult> {
	return disconnectBluetoothDevice().toDeferred()
}

/**
 * This function and the three after it are synchronous and return the bridge value directly, with
 * no promise conversion.
 */
fun registerMessageListenerByJs(): String {
	return registerMessageListener()
}

fun removeMessageListenersByJs(): BluetoothResult {
	return removeMessageListeners()
}

fun checkAndReregisterCallbacksByJs(): BluetoothResult {
	return checkAndReregisterCallbacks()
}

fun getWebSocketStateByJs(): WebSocketStateInfo {
	return getWebSocketState()
}
