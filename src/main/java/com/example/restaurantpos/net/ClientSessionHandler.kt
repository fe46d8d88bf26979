/*
 * Handles one client WebSocket connection: it closes IPs in cooldown, checks the auth headers and
 * records each failure or success with the server, then requires a Hello as the first text frame.
 * A Hello whose term is greater than the host's stored term makes this host close the connection
 * and stop itself. A good Hello increments the shared connected-client count, is acknowledged and
 * is followed by a menu snapshot. Every later text frame is answered with a rejection, and the
 * count is decremented in finally only if the handshake succeeded.
 */
package com.example.restaurantpos.net

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 단일 클라이언트 WebSocket 세션 처리.
 */
class ClientSessionHandler(private val server: HostServer) {

    suspend fun handle(session: DefaultWebSocketServerSession) {
        val ip = server.getClientIp(session.call)
        val now = System.currentTimeMillis()

        // 레이트 제한 체크
        if (server.isIpInCooldown(ip, now)) {
            session.close(CloseReason(CloseReason.Codes.TRY_AGAIN_LATER, "cooldown"))
            return
        }

        // 인증 헤더 검증
        if (!server.verifyAuthHeaders(session.call)) {
            server.recordIpFailure(ip, now)
            session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "bad_auth"))
            return
        }
        server.recordIpSuccess(ip)

        var helloOk = false
        try {
            for (frame in session.incoming) {
                // Binary and other non-text frames are skipped, so they neither count as the Hello
                // nor get a rejection.
                if (frame !is Frame.Text) continue
                val text = frame.readText()
                if (!helloOk) {
                    // The term is read again from settings for each frame that arrives before the
                    // handshake.
                    val hostTerm = server.repository.loadSettings().hostTerm
                    val hello = runCatching {
                        server.json.decodeFromString(ClientAction.Hello.serializer(), text)
                    }.getOrNull()
                    if (hello == null) {
                        // Hello 파싱 실패 시 연결 종료
                        session.send(Frame.Text(server.json.encodeToString(
                            HostEvent.serializer(),
                            HostEvent.HelloAck(false, "bad_pin", hostTerm, server.hostName)
                        )))
                        session.close()
                        return
                    }
                    // 클라이언트의 term이 더 크면 이 호스트가 뒤처진 것
                    if (hello.term > hostTerm) {
                        session.send(Frame.Text(server.json.encodeToString(
                            HostEvent.serializer(),
                            HostEvent.HelloAck(false, "stale_host", hostTerm, server.hostName)
                        )))
                        session.close()
                        // For example, a client term of 5 against a host term of 4 ends here; the
                        // stop is launched in the session's scope rather than awaited, so handle
                        // returns at once.
                        session.launch { server.stop() }
                        return
                    }
                    helloOk = true
                    // The count rises only once helloOk is set, matching the guarded decrement in
                    // finally.
                    server._connectedClients.update { it + 1 }
                    session.send(Frame.Text(server.json.encodeToString(
                        HostEvent.serializer(),
                        HostEvent.HelloAck(true, term = hostTerm, hostName = server.hostName)
                    )))
                    server.sendMenuSnapshot(session)
                } else {
                    // 원격 액션은 아직 지원하지 않으므로 거부
                    session.send(Frame.Text(server.json.encodeToString(
                        HostEvent.serializer(),
                        HostEvent.ActionRejected("not_implemented_yet")
                    )))
                }
            }
        } finally {
            if (helloOk) {
                server._connectedClients.update { it - 1 }
            }
        }
    }
}
