/*
 * A WebSocket endpoint at /echo/socket that the web server tests use to see which client address
 * the server resolves for a socket connection.
 */
package host.anzo.core.webserver;

import host.anzo.commons.annotations.webserver.WebSocketsArea;
import host.anzo.commons.utils.IpUtils;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * Answers each message with the sender's real IP and the message.
 */
@WebSocket
@WebSocketsArea(path = "/echo/socket")
public class EchoSocketArea {

	@OnWebSocketMessage
	public void onMessage(Session session, String message) {
		// Callback.NOOP sends the reply without acting on the write's outcome.
		session.sendText(IpUtils.getRealIp(session) + " " + message, Callback.NOOP);
	}
}
