// Stand-in for the translation server, for the tests and the host example only: a WebSocket server
// on 127.0.0.1 (okhttp's mockwebserver) speaking the protocol in DESIGN.md. It refuses an empty
// token, confirms a config that asks for it, and sums each recording's audio frames.
package translationserver

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject
import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

class TranslationServer : Closeable {
    private val server = MockWebServer()

    /** Every text frame that reached the server, in order. */
    val received = CopyOnWriteArrayList<String>()

    /** Starts on a free port of 127.0.0.1 and returns the address the app connects to. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.queryParameter("token").isNullOrEmpty()) MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(Session())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "ws://127.0.0.1:${server.port}/translate"
    }

    override fun close() = server.shutdown()

    private inner class Session : WebSocketListener() {
        private var clientId: String? = null
        private val audioBytes = HashMap<String, Long>()

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            clientId?.let { audioBytes[it] = (audioBytes[it] ?: 0L) + bytes.size }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add(text)
            val message = try {
                JSONObject(text)
            } catch (e: Exception) {
                return
            }
            when {
                message.optString("type") == "start_recording" -> clientId = message.optString("client_id")
                message.optString("type") == "stop_recording" -> {
                    val id = message.optString("client_id")
                    webSocket.send(JSONObject().put("type", "final_summary").put("client_id", id).put("audio_bytes", audioBytes[id] ?: 0L).toString())
                }
                message.has("id") && message.optBoolean("isConfirm") -> webSocket.send(message.put("isConfirm", true).toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }
    }
}
