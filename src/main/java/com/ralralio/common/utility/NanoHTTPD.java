/*
 * start binds a ServerSocket and a daemon listener thread accepts connections, giving each to a
 * new daemon worker that calls handle. handle builds an HttpSession, asks the subclass's serve for
 * a Response, sets its request method so HEAD replies carry no body, sends it and closes the
 * connection. A response carries either a UTF-8 text body or a ByteStream. stop closes the server
 * socket, which ends the listener's loop.
 */
package com.ralralio.common.utility;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small embedded HTTP/1.1 server: one request per connection, each connection on its own thread.
 * The server binds to the loopback address, so only this device can reach it; port 0 picks a free
 * port.
 */
public abstract class NanoHTTPD {

	public enum Method {
		GET, PUT, POST, DELETE, HEAD, OPTIONS
	}

	public static class Response {

		public enum Status {
			OK(200, "OK"), PARTIAL_CONTENT(206, "Partial Content"), NOT_MODIFIED(304, "Not Modified"),
			FORBIDDEN(403, "Forbidden"), NOT_FOUND(404, "Not Found"),
			RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
			INTERNAL_ERROR(500, "Internal Server Error");

			final int code;
			final String description;

			Status(int code, String description) {
				this.code = code;
				this.description = description;
			}
		}

		/**
		 * When serve leaves this null, handle fills in the request's method.
		 */
		public Method requestMethod;
		final Status status;
		final String mimeType;
		final ByteStream data;
		final byte[] text;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Response(Status status, String mimeType, ByteStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
			this.text = null;
		}

		public Response(Status status, String mimeType, String message) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = null;
			// Stored as UTF-8 bytes so Content-Length counts bytes, not characters: "é" counts 2.
			this.text = message.getBytes(Charsets.utf8);
		}

		public void addHeader(String name, String value) {
			headers.put(name, value);
		}

		/**
		 * Writes the status line, the headers and, except for HEAD, the body, then closes the
		 * body's source.
		 */
		void send(OutputStream outputStream) throws IOException {
			try {
				StringBuilder head = new StringBuilder();
				head.append("HTTP/1.1 ").append(status.code).append(' ').append(status.description).append("\r\n");
				if (mimeType != null) {
					head.append("Content-Type: ").append(mimeType).append("\r\n");
				}
				// A Content-Length set through addHeader wins; streamed bodies get no length here.
				if (text != null && !headers.containsKey("Content-Length")) {
					headers.put("Content-Length", String.valueOf(text.length));
				}
				// Put after the caller's headers, so it overrides any Connection value they set.
				headers.put("Connection", "close");
				for (Map.Entry<String, String> header : headers.entrySet()) {
					head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
				}
				head.append("\r\n");
				outputStream.write(head.toString().getBytes(Charsets.utf8));
				if (!Method.HEAD.equals(requestMethod)) {
					if (text != null) {
						outputStream.write(text);
					} else if (data != null) {
						byte[] buffer = new byte[16 * 1024];
						int count;
						// Copies in 16 KB chunks until read returns 0 or less.
						while ((count = data.read(buffer, buffer.length)) > 0) {
							outputStream.write(buffer, 0, count);
						}
					}
				}
				outputStream.flush();
			} finally {
				// The stream is closed even when writing fails or HEAD skipped the body.
				FileUtils.closeQuietly(data);
			}
		}
	}

	private final String hostname;
	private final int port;
	private ServerSocket serverSocket;

	public NanoHTTPD(int port) {
		this.hostname = "127.0.0.1";
		this.port = port;
	}

	public abstract Response serve(HttpSession session);

	public String getHostname() {
		return hostname;
	}

	public final int getListeningPort() {
		// -1 before start and after stop.
		return serverSocket == null ? -1 : serverSocket.getLocalPort();
	}

	public void start() throws IOException {
		final ServerSocket socket = new ServerSocket();
		// Lets the port be bound again while connections from an earlier run linger.
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(hostname, port));
		// The listener loops on the local socket, not the field, so it still sees the close after
		// stop nulls the field.
		serverSocket = socket;
		Thread listener = new Thread(new Runnable() {
			@Override
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket client = socket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								handle(client);
							}
						}, "NanoHttpd Request Processor");
						// Daemon threads do not keep the process alive on their own.
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// accept fails once stop() closes the socket
					}
				}
			}
		}, "NanoHttpd Main Listener");
		listener.setDaemon(true);
		listener.start();
	}

	public void stop() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException ignore) {
			}
			serverSocket = null;
		}
	}

	void handle(Socket client) {
		try {
			HttpSession session = new HttpSession(client.getInputStream());
			Response response = serve(session);
			// serve may preset the method; otherwise the request's own is used.
			if (response.requestMethod == null) {
				response.requestMethod = session.getMethod();
			}
			response.send(new BufferedOutputStream(client.getOutputStream()));
		} catch (IOException e) {
			// the client went away; nothing to answer
		} catch (Exception e) {
			// Any other failure from parsing or serve is logged and no response is sent; the
			// socket is still closed below.
			Log.wtf("Ralralio", e);
		} finally {
			FileUtils.closeQuietly(client);
		}
	}
}
