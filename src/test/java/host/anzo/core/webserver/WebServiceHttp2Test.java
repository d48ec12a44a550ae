/*
 * Starts the web service with HTTP/2 enabled and checks that its port answers HTTP/2 by writing
 * the client preface over a plain socket and reading the first frame back.
 */
package host.anzo.core.webserver;

import host.anzo.core.config.WebServerConfig;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class WebServiceHttp2Test {

	@Test
	void http2FlagMakesThePortSpeakHttp2() throws Exception {
		// Binding port 0 and then closing the socket picks a free port for the service to take.
		try (ServerSocket socket = new ServerSocket(0)) {
			WebServerConfig.PORT = socket.getLocalPort();
		}
		WebServerConfig.ENABLE_HTTP2 = true;
		WebService.getInstance();

		try (Socket socket = new Socket("127.0.0.1", WebServerConfig.PORT)) {
			socket.setSoTimeout(5000);
			// The HTTP/2 connection preface, then an empty SETTINGS frame.
			socket.getOutputStream().write("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			// This is a nine-byte frame header: a three-byte length of 0, type 4 (SETTINGS), flags
			// 0 and a four-byte stream id of 0.
			socket.getOutputStream().write(new byte[]{0, 0, 0, 4, 0, 0, 0, 0, 0});
			InputStream in = socket.getInputStream();
			byte[] frameHeader = in.readNBytes(9);
			assertEquals(9, frameHeader.length);
			// Byte 3 of a frame header holds the frame type.
			assertEquals(4, frameHeader[3], "the server answers with its SETTINGS frame");
		}
	}
}
