/*
 * Local HTTP server that serves cached media files by handle and decrypts them when a key is
 * known. The first segment of a request URI names a handle, which is looked up in the service's
 * pathCache; the rest of the URI must start with the entry's prefix and contain no ".." segment.
 * The entry's own file is read with the entry's key. Any other file uses the key of the entry that
 * pathRedirects maps it to, or is read as plain bytes. Responses honour single byte ranges, ETag
 * and If-None-Match.
 */
package com.ralralio.common.media;

import android.util.Log;

import com.ralralio.common.utility.FileUtils;
import com.ralralio.common.utility.NanoHTTPD;
import com.ralralio.common.utility.HttpSession;
import com.ralralio.common.utility.ByteStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.Map;

final class MediaHttpServer extends NanoHTTPD {

	final DecrypterService service;

	public MediaHttpServer(DecrypterService service, int port) {
		super(port);
		this.service = service;
	}

	/**
	 * Both newResponse overloads tag the response with the request method and advertise byte
	 * ranges; this one uses the stream as the body for 200 and 206 replies.
	 */
	private static Response newResponse(Method method, Response.Status status, String mimeType, ByteStream inputStream) {
		Response response = new Response(status, mimeType, inputStream);
		response.requestMethod = method;
		response.addHeader("Accept-Ranges", "bytes");
		return response;
	}

	/**
	 * Splits on '/' and matches whole segments, so "/a/../b" is rejected while "/a/..b" is not.
	 */
	private static boolean hasParentSegment(String path) {
		for (String segment : path.split("/")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	private static Response newResponse(Method method, Response.Status status, String mimeType, String message) {
		Response response = new Response(status, mimeType, message);
		response.requestMethod = method;
		response.addHeader("Accept-Ranges", "bytes");
		return response;
	}

	@Override
	public Response serve(HttpSession session) {
		Response response;
		Method method = session.getMethod();

		if (Method.GET.equals(method) || Method.HEAD.equals(method)) {

			Map<String, String> headers = session.getHeaders();
			String uri = session.getUri();

			// The search starts at index 1 to skip the leading slash: "/abc/x/y.js" gives handle
			// "abc" and storedPath "/x/y.js", with the slash kept.
			int firstSlashIndex = uri.indexOf('/', 1);
			if (firstSlashIndex > 0) {
				MediaEntry entry;
				byte[] storedPassword;

				String storedHandle = uri.substring(1, firstSlashIndex);
				String storedPath = uri.substring(firstSlashIndex);

				entry = (MediaEntry) service.pathCache.get(storedHandle);
				if (entry != null && storedPath.startsWith(entry.prefix) && !hasParentSegment(storedPath)) {
					/*
					 * Pick the key: the entry's own file uses the entry's key,
					 * any other file uses the key of the entry it is mapped to.
					 */
					String path = entry.path;
					if (storedPath.equals(path)) {
						storedPassword = entry.bytes;
					} else {
						// The redirect value is itself a pathCache key; if either lookup fails,
						// the file is served undecrypted.
						path = (String) service.pathRedirects.get(storedPath);
						if (path != null) {
							entry = (MediaEntry) service.pathCache.get(path);
							if (entry != null) {
								storedPassword = entry.bytes;
							} else {
								storedPassword = null;
							}
						} else {
							storedPassword = null;
						}
						// Only the key comes from the mapped entry; the bytes are still read from
						// the requested file.
						path = storedPath;
					}

					try {
						File file = new File(path);
						RandomAccessFile raf = new RandomAccessFile(file, "r");
						MediaSource source;
						if (storedPassword != null) {
							source = new DecryptedFileSource(raf, storedPassword);
						} else {
							source = new PlainFileSource(raf);
						}

						// Ranges, headers and the ETag all use the length the source reports, not
						// the raw file size.
						long fileLen = source.length();

						// The ETag is a hex hash of the absolute path, modification time and
						// length, so it changes when any of them changes.
						String etag =
							Integer.toHexString((file.getAbsolutePath() + file.lastModified() + fileLen).hashCode());
						long start = 0;
						long end = -1;
						String range = headers.get("range");

						// Change return code and add Content-Range header when skipping is requested
						if ((range != null) && range.startsWith("bytes=")) {
							range = range.substring("bytes=".length());
							int minusSignIndex = range.indexOf('-');
							// For "bytes=100-199", start is 100 and end is 199; a malformed number
							// leaves whatever was parsed before it.
							if (minusSignIndex > 0) {
								try {
									// For "bytes=500-", start is parsed before the empty end
									// throws. That leaves start 500 and end -1, so the range runs
									// to the end of the file.
									start = Long.parseLong(range.substring(0, minusSignIndex));
									end = Long.parseLong(range.substring(minusSignIndex + 1));
								} catch (NumberFormatException ignore) {
								}
							} else if (minusSignIndex == 0) {
								// With fileLen 1000, "bytes=-300" gives start 700 while end stays
								// -1, which is later widened to 999; a suffix longer than the file
								// starts at 0.
								try {
									// "bytes=-500" asks for the last 500 bytes.
									start = Math.max(fileLen - Long.parseLong(range.substring(1)), 0);
								} catch (NumberFormatException ignore) {
								}
							}
						}
						String mime;
						// The MIME type comes from the extension alone; any extension not listed
						// is sent as application/octet-stream.
						String ext = FileUtils.getExtension(path);
						if (ext.equals("html") || ext.equals("htm")) {
							mime = "text/html";
						} else if (ext.equals("css")) {
							mime = "text/css";
						} else if (ext.equals("js")) {
							mime = "text/javascript";
						} else if (ext.equals("jpeg") || ext.equals("jpg")) {
							mime = "image/jpeg";
						} else if (ext.equals("png")) {
							mime = "image/png";
						} else {
							mime = "application/octet-stream";
						}

						// support for partial content (download resumption / progress)
						if ((range != null) && (start >= 0)) {
							// An empty file makes every range unsatisfiable, since start 0 is not
							// below fileLen 0.
							if (start >= fileLen) {
								// return 416 if byte range is sensible but not satisfiable
								response =
									newResponse(
										method,
										Response.Status.RANGE_NOT_SATISFIABLE,
										"text/plain",
										"");
								response.addHeader("Content-Range", "bytes */" + fileLen);
								response.addHeader("ETag", etag);
								raf.close();
								return response;
							}

							// An open or too-large end is clamped to the last byte: start 100 and
							// end 199 in a 1000-byte file give newLen 100 and "bytes
							// 100-199/1000".
							if (end < 0 || end >= fileLen) {
								end = fileLen - 1;
							}
							long newLen = end - start + 1;
							// An end before the start, as in "bytes=500-100", yields a zero-length
							// body.
							if (newLen < 0) {
								newLen = 0;
							}

							// setRange positions the source so the response streams only the
							// chosen bytes.
							source.setRange(start, newLen);
							response = newResponse(method, Response.Status.PARTIAL_CONTENT, mime, source);
							response.addHeader("Content-Length", String.valueOf(newLen));
							response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLen);
							response.addHeader("ETag", etag);
						} else {
							String matchHeader = (String) headers.get("if-none-match");
							// A matching ETag gets a 304 with an empty body, so the file is closed
							// here instead of being handed to the response.
							if (etag.equals(matchHeader)) {
								response = newResponse(method, Response.Status.NOT_MODIFIED, mime, "");
								raf.close();
							} else {
								response = newResponse(method, Response.Status.OK, mime, source);
								response.addHeader("Content-Length", String.valueOf(fileLen));
								response.addHeader("ETag", etag);
							}
						}
					} catch (FileNotFoundException e) {
						// Error replies are built directly, without the Accept-Ranges header or
						// request method that newResponse sets.
						response =
							new Response(
								Response.Status.NOT_FOUND,
								"text/plain",
								"Error 404 - File not found.");
					} catch (Exception e) {
						// Any other failure while opening or reading is logged and answered with a
						// 500.
						Log.wtf("Reader", e);
						response =
							new Response(
								Response.Status.INTERNAL_ERROR,
								"text/plain",
								"Error 500 - Internal server error.");
					}
				} else {
					response =
						new Response(
							Response.Status.NOT_FOUND,
							"text/plain",
							"Error 404 - File not found.");
				}
			} else {
				response =
					new Response(
						Response.Status.NOT_FOUND,
						"text/plain",
						"Error 404 - File not found.");
			}
		} else {
			// Methods other than GET and HEAD get a 403.
			response =
				new Response(
					Response.Status.FORBIDDEN,
					"text/plain",
					"Error 403 - Forbidden");
		}

		return response;
	}
}
