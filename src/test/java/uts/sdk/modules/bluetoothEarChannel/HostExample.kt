package uts.sdk.modules.bluetoothEarChannel

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.JSON
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import translationserver.TranslationServer
import uts.sdk.modules.bluetoothEarChannel.Phone.call
import uts.sdk.modules.bluetoothEarChannel.Phone.waitFor

/**
 * The host's part, as the uni-app runtime and the phone would play it: the translation server's
 * stand-in, one connected earbud, the page's activity and login, then the plug-in's `ByJs` exports
 * in the order a page calls them, and the two WeChat callbacks by their fixed names.
 * Run it with `mvn -B test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun show(name: String, value: Any?) = println("==> $name: " + JSON.stringify(value))

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun show(name: String, deferred: Deferred<*>) {
        val error = deferred.getCompletionExceptionOrNull()
        if (error == null) show(name, deferred.getCompleted()) else println("==> $name rejected: " + error.message)
    }

    @Test
    fun run() {
        TranslationServer().use { server ->
            val wsUrl = server.start()
            Phone.setUp(speechMillis = 2000)

            show("initBluetooth", call { initBluetoothByJs() })
            show("getConnectedDevice", call { getConnectedDeviceByJs() })
            show("checkMultiChannelSupport", call { checkMultiChannelSupportByJs() })
            show("connectWebSocket", call { connectWebSocketByJs(ConnectWebSocketOptionsJSONObject().apply { this.wsUrl = wsUrl; token = "demo-token" }) })
            waitFor { getWebSocketStateByJs().state != "CONNECTING" }
            show("getWebSocketState", getWebSocketStateByJs())
            show("sendTranslationConfigMessage", call {
                sendTranslationConfigMessageByJs(TranslationConfigOptionsJSONObject().apply {
                    id = "config_1"; connectType = "bluetooth"; translationType = "simultaneous"; sourceLang = "zh"; targetLang = "en"; toAudio = true; isConfirm = true
                })
            })
            show("startRecording", call { startRecordingByJs(RecordingOptionsJSONObject().apply { token = "demo-token" }) })
            Thread.sleep(1000)
            show("stopRecording", call { stopRecordingByJs() })
            var messages = ""
            waitFor { messages += registerMessageListenerByJs(); messages.contains("final_summary") }
            println("==> registerMessageListener: $messages")
            show("playAudio", call { playAudioByJs(PlayAudioOptionsJSONObject().apply { audioUrl = Phone.playable("https://cdn.example.test/tts/1.mp3"); channel = "left"; volume = 0.8 }) })
            show("setVolume", call { setVolumeByJs(VolumeOptionsJSONObject().apply { volume = 0.6 }) })
            show("stopAudio", call { stopAudioByJs() })
            show("clearMessageQueue", call { clearMessageQueueByJs() })
            show("checkAndReregisterCallbacks", checkAndReregisterCallbacksByJs())
            show("emergencyRecovery", call { emergencyRecoveryByJs() })
            show("removeMessageListeners", removeMessageListenersByJs())
            show("disconnectWebSocket", call { disconnectWebSocketByJs() })
            show("getWebSocketState", getWebSocketStateByJs())
            show("disconnectBluetoothDevice", call { disconnectBluetoothDeviceByJs() })
            show("getConnectedDevice", call { getConnectedDeviceByJs() })
        }

        for (name in listOf("app.translate.com.wxapi.WXEntryActivity", "app.translate.com.wxapi.WXPayEntryActivity")) {
            val intent = Intent().setClassName("app.translate.com", name)
            val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0) != null
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            val result = if (shadowOf(activity).resultCode == Activity.RESULT_CANCELED) "RESULT_CANCELED" else "RESULT_OK"
            println("==> $name: resolved=$resolved, finished=${activity.isFinishing}, result=$result")
        }
    }
}
