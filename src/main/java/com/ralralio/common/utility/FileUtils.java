/*
 * Static file and path helpers: asset, file and descriptor reads, writes, copies and deletes, HTTP
 * downloads, ZIP extraction, data-URI and URL streams, string-level path arithmetic, and
 * charset-aware text and XML loading. Most I/O methods log failures and return null or false
 * rather than throwing, releasing their streams through closeQuietly in a finally block. Asset,
 * cache and library locations come from Ralralio.getInstance(). readTextFile and parseXml share
 * readFileBytes and an optional FileTransformer that may rewrite the bytes first; readTextFile
 * then picks a charset from a byte-order mark or an XML declaration.
 */
package com.ralralio.common.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.ralralio.common.Ralralio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class FileUtils {
	/**
	 * Utility method to read an asset file as a string.
	 */
	public static String readAssetText(final String path) {
		InputStream ip = null;
		// Assets come from Ralralio.getInstance(), so that instance must exist before this is
		// called.
		final AssetManager assetManager = Ralralio.getInstance().getAssets();

		try {
			ip = assetManager.open(path);
			final byte[] buffer = new byte[ip.available()];
			ip.read(buffer);
			final String text = new String(buffer, "UTF-8");
			return text;
		} catch(final IOException err) {
			Log.e("Ralralio", "File read error", err);
		} finally {
			closeQuietly(ip);
		}

		// Reached when the asset cannot be opened or read; the error is logged.
		return null;
	}

	/**
	 * Null is a no-op; RuntimeExceptions are rethrown, while IOExceptions and Errors from close
	 * are swallowed.
	 */
	public static void closeQuietly(final Closeable closeable) {
		try {
			if(closeable != null) {
				closeable.close();
			}
		} catch(final RuntimeException rethrown) {
			throw rethrown;
		} catch(final Throwable err) {
		}
	}

	/** Deletes everything inside the directory, failing on the first file that cannot be deleted. */
	public static void deleteContents(final File dir) throws IOException {
		// listFiles returns null for a non-directory or an unlistable one, which is reported as an
		// IOException rather than treated as empty.
		final File[] files = dir.listFiles();
		if(files == null) {
			throw new IOException("not a readable directory: " + dir);
		}
		for(final File file : files) {
			// Subdirectories are emptied first because File.delete fails on a non-empty directory;
			// dir itself is kept.
			if(file.isDirectory()) {
				deleteContents(file);
			}
			if(!file.delete()) {
				throw new IOException("failed to delete file: " + file);
			}
		}
	}

	public static void closeQuietly(final Socket socket) {
		try {
			if(socket != null) {
				socket.close();
			}
		} catch(final RuntimeException rethrown) {
			throw rethrown;
		} catch(final Throwable err) {
		}
	}

	/**
	 * Creates or truncates writeTo; a failure is only logged, so the caller cannot tell whether
	 * the write happened.
	 */
	public static void writeBytesToFile(final byte[] bytes, final File writeTo) {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(writeTo);
			outputStream.write(bytes);
		} catch(final IOException err) {
			Log.e("Ralralio", "File write error", err);
		} finally {
			closeQuietly(outputStream);
		}
	}

	/**
	 * Closing the stream in finally also closes fd itself.
	 */
	public static void writeBytesToDescriptor(final byte[] bytes, final FileDescriptor fd) {
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(fd);
			outputStream.write(bytes);
		} catch(final IOException err) {
			Log.e("Ralralio", "File write error", err);
		} finally {
			closeQuietly(outputStream);
		}
	}

	/**
	 * downloadToStream catches its own IOExceptions, so this catch only covers failing to open the
	 * target. After a failed download, the file, created empty or partly written, is deleted
	 * before finally closes the stream.
	 */
	public static boolean downloadToFile(final String from, final File to) {
		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(to);
			if(downloadToStream(from, outputStream)) {
				return true;
			}
			to.delete();
		} catch(final IOException error) {
			Log.wtf("Ralralio", error);
		} finally {
			FileUtils.closeQuietly(outputStream);
		}

		return false;
	}

	public static boolean downloadToStream(final String from, final OutputStream outputStream) {
		HttpURLConnection openConnection = null;
		InputStream inputStream = null;

		try {
			openConnection = (HttpURLConnection)new URL(from).openConnection();

			// Only HTTP_OK counts as success; any other status returns false.
			if(openConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = openConnection.getInputStream();
				final byte[] bytes = new byte[4096];

				int bytesRead;
				// Copies in 4096-byte chunks until read returns -1; the caller's outputStream is
				// neither flushed nor closed here.
				while((bytesRead = inputStream.read(bytes)) > 0) {
					outputStream.write(bytes, 0, bytesRead);
				}

				return true;
			}

			// Any status other than 200 is logged and reported as false.
			Log.e("Ralralio", "Error " + openConnection.getResponseCode() + " when access resource " + from);
		} catch(final IOException error) {
			Log.wtf("Ralralio", error);
		} finally {
			// The connection is disconnected on every path, including after the success return.
			FileUtils.closeQuietly(inputStream);
			if(openConnection != null) {
				openConnection.disconnect();
			}
		}

		return false;
	}

	public static byte[] readDescriptorBytes(FileDescriptor fd) {
		FileInputStream stream = null;
		byte[] bytes = null;

		try {
			stream = new FileInputStream(fd);
			final FileChannel channel = stream.getChannel();

			// The whole descriptor is read into one heap buffer sized by channel.size() cast to
			// int; null is returned after logging on an IOException.
			final ByteBuffer buffer = ByteBuffer.allocate((int)channel.size());
			channel.read(buffer);

			bytes = buffer.array();
		} catch(final IOException err) {
			Log.e("Ralralio", "File read error", err);
		} finally {
			closeQuietly(stream);
		}

		return bytes;
	}

	public static byte[] readFileBytes(final File readFrom) {
		FileInputStream inputStream = null;

		try {
			inputStream = new FileInputStream(readFrom);
			// The array is sized from readFrom.length() and filled by one read call; null is
			// returned after logging if the file cannot be opened or read.
			final byte[] dataStored = new byte[(int)readFrom.length()];
			inputStream.read(dataStored);
			return dataStored;
		} catch(final IOException err) {
			Log.e("Ralralio", "File read error", err);
		} finally {
			closeQuietly(inputStream);
		}

		return null;
	}

	public static File createTempFile(String fileExt) {
		try {
			// Creates a uniquely named empty file in the app cache dir, named tmp_, a random part
			// and the extension, e.g. ending in .png; null if creation fails.
			return File.createTempFile("tmp_", "." + fileExt, Ralralio.getInstance().getCacheDir());
		} catch(IOException ex) {
			Log.wtf("Ralralio", ex);
		}

		return null;
	}

	/**
	 * Best effort: delete failures are ignored, and a directory whose listing fails is still
	 * attempted. Children go first because a non-empty directory cannot be deleted.
	 */
	public static void deleteRecursively(File fileOrDir) {
		if(fileOrDir.isDirectory()) {
			final File[] children = fileOrDir.listFiles();
			if(children != null) {
				for(File child : children) {
					deleteRecursively(child);
				}
			}
		}

		fileOrDir.delete();
	}

	/**
	 * Copies through NIO channels; closing the streams in finally also closes their channels.
	 */
	public static boolean copyFile(File source, File target) {
		FileChannel sourceChannel = null;
		FileChannel targetChannel = null;
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;

		try {
			inputStream = new FileInputStream(source);
			outputStream = new FileOutputStream(target);

			sourceChannel = inputStream.getChannel();
			targetChannel = outputStream.getChannel();

			final long size = sourceChannel.size();
			long position = 0;
			// transferTo may move fewer bytes than asked, so it repeats from the new position; a
			// zero result ends the loop, and true is returned only when every byte arrived.
			while(position < size) {
				final long transferred = sourceChannel.transferTo(position, size - position, targetChannel);
				if(transferred <= 0) {
					break;
				}
				position += transferred;
			}

			return position == size;
		} catch(Exception err) {
			Log.wtf("Ralralio", err);
		}

		finally {
			FileUtils.closeQuietly(inputStream);
			FileUtils.closeQuietly(outputStream);
		}

		return false;
	}

	/**
	 * Recreates from's tree under to, creating to as needed and skipping entries that are neither
	 * file nor directory. Returns false if from cannot be listed or any nested copy fails.
	 */
	public static boolean copyDirectory(final File from, final File to) {
		boolean result = true;
		final File[] files = from.listFiles();
		if(files != null) {
			to.mkdirs();

			for(final File file : files) {
				if(file.isDirectory()) {
					// The copy call stands before && result so that one failure does not
					// short-circuit the remaining copies.
					result = copyDirectory(file, new File(to, file.getName())) && result;
				} else if(file.isFile()) {
					result = copyFile(file, new File(to, file.getName())) && result;
				}
			}
		} else {
			result = false;
		}
		return result;
	}

	public static boolean unzipStream(final InputStream stream, final File outputDir) {
		ZipInputStream zipInputStream = null;
		OutputStream outputStream = null;
		File zippedFile = null;

		try {
			if(!outputDir.exists()) {
				outputDir.mkdirs();
			}

			zipInputStream = new ZipInputStream(stream);

			ZipEntry zipEntry = null;
			while((zipEntry = zipInputStream.getNextEntry()) != null) {
				// The separator appended to the canonical output path below keeps a sibling such
				// as /data/out2 from counting as inside /data/out, and skips an entry that
				// resolves to the output directory itself.
				zippedFile = new File(outputDir, zipEntry.getName());

				// skip entries that would land outside the output directory
				if(!zippedFile.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
					zipInputStream.closeEntry();
					continue;
				}

				// Only the parent is created here, so a directory entry's own folder appears when
				// a file inside it is extracted.
				zippedFile.getParentFile().mkdirs();

				if(!zipEntry.isDirectory()) {
					zippedFile.createNewFile();

					// An existing file is overwritten, since FileOutputStream truncates it.
					outputStream = new FileOutputStream(zippedFile);
					outputStream = new BufferedOutputStream(outputStream, 2048);

					final byte[] buffer = new byte[2048];
					// read returns -1 at the end of the current entry, not of the whole archive.
					for(int c = zipInputStream.read(buffer, 0, buffer.length); c != -1; c = zipInputStream.read(buffer,
							0, buffer.length)) {
						outputStream.write(buffer, 0, c);
					}

					outputStream.flush();
					// Each entry's stream is closed here; the finally block closes whichever one
					// is left open after an exception.
					FileUtils.closeQuietly(outputStream);
				}

				zipInputStream.closeEntry();
			}
		} catch(IOException error) {
			Log.e("Ralralio", "ZIP decompress error", error);
			// Entries extracted before the error stay on disk.
			return false;
		} finally {
			FileUtils.closeQuietly(outputStream);
			// Closing the ZipInputStream also closes the caller's stream.
			FileUtils.closeQuietly(zipInputStream);
		}

		// True even when the archive has no entries or every entry was skipped.
		return true;
	}

	/**
	 * Unzip a zip file. 1. it will create the folder if it is not exist 2. it will over write if the file is existed
	 */
	public static boolean unzipFile(final File zipFile, final File outputDir) {
		try {
			// unzipStream closes this FileInputStream through the wrapping ZipInputStream; only a
			// zipFile that cannot be opened is caught here.
			return unzipStream(new BufferedInputStream(new FileInputStream(zipFile)), outputDir);
		} catch(IOException error) {
			Log.e("Ralralio", "Zip decompress error", error);
		}

		return false;
	}

	public static boolean writeStreamToFile(final InputStream stream, final File file) {
		OutputStream out = null;

		try {
			// Parent directories are created first; stream is closed in finally along with the
			// file, so the caller hands it over.
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);

			final byte[] buf = new byte[8192];
			int len;

			while((len = stream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			return true;
		} catch(final IOException error) {
			Log.e("Ralralio", "File write error", error);
		} finally {
			FileUtils.closeQuietly(out);
			FileUtils.closeQuietly(stream);
		}

		return false;
	}

	public static InputStream openDataOrUrlStream(String value) {
		try {
			if(value.startsWith("data:")) {
				// The search starts at 5, just past "data:"; a data URI with no comma yields null.
				int pos = value.indexOf(',', 5);

				if(pos == -1) {
					return null;
				}

				String mimeType = value.substring(5, pos).toLowerCase(Locale.US);

				// The lower-cased header is split on ';', and base64 applies only when one token
				// equals "base64"; e.g. "data:text/plain;base64,..." gives tokens text/plain and
				// base64.
				boolean isBase64 = org.apache.commons.lang3.ArrayUtils.indexOf(org.apache.commons.lang3.StringUtils.split(mimeType, ';'),
						"base64") >= 0;

				String contentText = value.substring(pos + 1);
				byte[] content;

				if(isBase64) {
					content = Base64.decode(contentText, Base64.DEFAULT);
				} else {
					// A payload that is not base64 is taken as-is, encoded with the platform
					// default charset.
					content = contentText.getBytes();
				}

				return new ByteArrayInputStream(content);
			}

			// Anything that is not a data URI is fetched as a URL. Any failure returns null.
			return new URL(value).openStream();
		} catch(Throwable throwable) {
			Log.wtf("Ralralio", throwable);
			return null;
		}

	}

    /**
     * Context.getDir creates the private "Library" directory if it does not exist yet.
     */
    public static File getLibraryDir() {
        return Ralralio.getInstance().getDir("Library", Context.MODE_PRIVATE);
    }

    public static String getRelativePath(File file, File to) {
        // StringUtils.split drops empty tokens, so the leading separator of an absolute path
        // yields no empty segment.
        String[] relSegs = org.apache.commons.lang3.StringUtils.split(to.getAbsolutePath(), File.separatorChar); 
        String[] fileSegs = org.apache.commons.lang3.StringUtils.split(file.getAbsolutePath(), File.separatorChar);

        String result;

        // Counts leading segments the two paths share; with none in common, file's absolute path
        // is returned unchanged.
        int diverge = 0;
        while ((diverge < relSegs.length) && (diverge < fileSegs.length) &&
                relSegs[diverge].equals(fileSegs[diverge]))
            diverge++;

        if (diverge == 0)
            result = file.getAbsolutePath();
        else {
            StringBuffer buffer = new StringBuffer();
            // One ".." per segment of to beyond the shared prefix, then file's remaining segments.
            // Example: file /a/b/c.txt and to /a/d share only a, giving ../b/c.txt.
            for (int i = diverge; i < relSegs.length; i++)
                buffer.append("..").append(File.separatorChar);
            for (int i = diverge; i < fileSegs.length; i++) {
                if (i > diverge) buffer.append(File.separatorChar);
                buffer.append(fileSegs[i]);
            }
            result = buffer.toString();
        }

        return result;
    }

    public static File[] listFilesMatching(File dir, String[] extensions) {
        // ExtensionFilter decides the matches; a null listing, for a non-directory or an I/O
        // error, becomes an empty array.
        File[] filenames = dir.listFiles(new ExtensionFilter(extensions));
        if (filenames == null)
            filenames = new File[0];
        return filenames;
    }

    // resolves "." and ".." path segments
    public static String normalizePath(String path) {
        // Null, empty and dot-free paths are returned unchanged.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(path) && (path.indexOf('.') >= 0)) {
            int refcount = 0;
            // Empty segments are kept, so a leading separator survives as an empty first element
            // and an absolute path stays absolute.
            String[] elements = org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(path, File.separatorChar);
            int write = elements.length - 1, elen = write;
            // Walks from the end: ".." raises a pending count, "." is dropped, and each ordinary
            // segment is either cancelled by one pending ".." or moved toward the array end at
            // write. Example: a/./b/../c gives a/c.
            for (int i = elen; i >= 0; i--) {
                String element = elements[i];
                if (element.equals("..")) {
                    refcount++;
                } else if (element.equals(".")) {
                    // skip
                } else if (i < write) {
                    if (refcount == 0)
                        elements[write--] = element;
                    else
                        refcount--;
                } else {
                    write--;
                }
            }
            // Unmatched ".." segments are placed in front, so ../x stays ../x.
            while (refcount > 0) {
                elements[write--] = "..";
                refcount--;
            }

            write++;
            // Only the kept tail, from write to the end, is joined.
            path = org.apache.commons.lang3.StringUtils.join(elements, File.separatorChar, write, elements.length);
        }
        return path;
    }

    public static String resolveSibling(String filename, String sibling) {
        File file = new File(filename);
        // For a bare name, getParentFile is null and the result is just sibling.
        return new File(file.getParentFile(), sibling).getPath();
    }

    public static String getExtension(String filename) {
        String extension;

        int dot = filename.lastIndexOf('.');
        // A dot counts only after the last separator, so dir.d/file has no extension; the result
        // is lower-cased, e.g. /x/Photo.JPG gives jpg.
        if (dot > filename.lastIndexOf(File.separatorChar))
            extension = filename.substring(dot + 1).toLowerCase(Locale.US);
        else
            extension = "";

        return extension;
    }

    public static String getBaseName(String filename) {
        int sep = filename.lastIndexOf(File.separatorChar),
        dot = filename.lastIndexOf('.');
        // Example: /x/archive.tar.gz gives archive.tar; a last segment without a dot is returned
        // whole.
        if (dot <= sep) dot = filename.length();
        return filename.substring(sep + 1, dot);
    }

    public static String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // Keeps the directory and drops only the last extension: /x/archive.tar.gz gives
        // /x/archive.tar.
        if (dot > filename.lastIndexOf(File.separatorChar))
            filename = filename.substring(0, dot);
        return filename;
    }

    /**
     * Cuts at the first dot of the last segment but keeps the directory part: /x/archive.tar.gz
     * gives /x/archive; dots in directory names are ignored.
     */
    public static String getNameBeforeFirstDot(String filename) {
        int sep = filename.lastIndexOf(File.separatorChar);
        int dot = filename.indexOf('.', sep + 1);
        return dot >= 0 ? filename.substring(0, dot) : filename;
    }

	//Finds the closing '>' of a tag, skipping quoted values and escaped characters
	public static int findTagEnd(final String fragment, final int offset) {
		final int length = fragment.length();
		// quote holds the open quote character, '\0' meaning none; '>' ends the tag only when no
		// quote is open.
		char quote = '\0';
		for(int i = offset;i < length;i++) {
			final char c = fragment.charAt(i);
			if(quote == '\0' && c == '>') {
				return i;
			}
			else if(c == quote) {
				quote = '\0';
			}
			else if(quote == '\0' && (c == '"' || c == '\'')) {
				quote = c;
			}
			else if(c == '\\') {
				// A backslash skips the following character, inside or outside quotes. Example:
				// a="x>y"> scanned from 0 returns the index of the last '>'.
				++i;
			}
		}
		// No unquoted '>' after offset.
		return -1;
	}

	public static String readTextFile(final File file, final FileTransformer transformer) {
		// A transformer returning null, like an unreadable file, makes the result null.
		byte[] bytes = FileUtils.readFileBytes(file);
		if(bytes != null && transformer != null) {
			bytes = transformer.transform(file, bytes);
		}
		if(bytes == null) {
			return null;
		}
		Pair<Charset, byte[]> parts = null;
		//Try to find the BOM in the first bytes
		final Charset[] candidates = new Charset[] { Charsets.utf8, Charsets.utf32Be, Charsets.utf32Le, Charsets.utf16Be, Charsets.utf16Le };
		// Candidates are tried in array order and the first whose encoded U+FEFF prefixes the data
		// wins, so a longer signature must come before any shorter one it begins with; the matched
		// mark is stripped from the text.
		for(final Charset charset : candidates) {
			final byte[] bomSignature = "\uFEFF".getBytes(charset);
			if(ByteArrays.startsWith(bytes, bomSignature)) {
				parts = new Pair<Charset, byte[]>(charset, Arrays.copyOfRange(bytes, bomSignature.length, bytes.length));
				break;
			}
		}
		//If no BOM, try to autodetect
		if(parts == null) {
			// Without a mark, the XML declaration's encoding is used, falling back to
			// Charsets.utf8.
			final Charset charset = detectXmlCharset(bytes);
			parts = new Pair<Charset, byte[]>(charset, bytes);
		}
		return new String(parts.second, parts.first);
	}

	/**
	 * Reads the encoding name only from an XML declaration at the very start of the data.
	 */
	private static Charset detectXmlCharset(final byte[] bytes) {
		try {
			final boolean isXml = ByteArrays.startsWith(bytes, "<?xml".getBytes());
			if(isXml) {
				final int headerEnd = ByteArrays.indexOf(bytes, "?>", 50);
				if(headerEnd >= 0) {
					final int encodingAttr = ByteArrays.indexOf(bytes, "encoding=", headerEnd);
					if(encodingAttr >= 0) {
						// The byte after "encoding=" serves as the quote, and the name runs to the
						// next matching byte before headerEnd: encoding="ISO-8859-1" yields
						// ISO-8859-1.
						final byte delim = bytes[encodingAttr + "encoding=".length()];
						final int startIndex = encodingAttr + "encoding=".length() + 1;
						int closeIndex = -1;
						for(int i = startIndex, len = Math.min(headerEnd, bytes.length);i < len;i++) {
							if(bytes[i] == delim) {
								closeIndex = i;
								break;
							}
						}
						if(closeIndex >= 0) {
							return Charset.forName(new String(Arrays.copyOfRange(bytes, startIndex, closeIndex), Charsets.ascii));
						}
					}
				}
			}
		}
		catch(IllegalCharsetNameException ex) {/*ignore*/}
		catch(UnsupportedCharsetException ex) {/*ignore*/}
		// Reached when there is no declaration or encoding attribute, or the name is illegal or
		// unsupported.
		return Charsets.utf8;
	}

	/**
	 * With a transformer the whole file is read and transformed in memory, and a null read or
	 * transform leaves input null, so null is returned without parsing. Without one the file is
	 * streamed through a buffer. Any exception is logged and gives null; input is closed in
	 * finally.
	 */
	public static Document parseXml(final File file, final boolean isNamespaceAware, final FileTransformer transformer) {
		Document result = null;
		InputStream input = null;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(isNamespaceAware);
			if(transformer != null) {
				final byte[] buffer = FileUtils.readFileBytes(file);
				if(buffer != null) {
					final byte[] transformed = transformer.transform(file, buffer);
					if(transformed != null) {
						input = new ByteArrayInputStream(transformed);
					}
				}
			}
			else {
				input = new FileInputStream(file);
				input = new BufferedInputStream(input);
			}
			if(input != null) {
				final DocumentBuilder builder = factory.newDocumentBuilder();
				result = builder.parse(input);
			}
		}
		catch(Exception ex) {
			Log.wtf("Ralralio",ex);
		}
		finally {
			FileUtils.closeQuietly(input);
		}
		return result;
	}

	/**
	 * Searches direct children only and returns the first match, or null. Local names are
	 * compared, and when getLocalName returns null, as for nodes built without namespace support,
	 * the node name is compared instead; && binds tighter than ||.
	 */
	public static Element findChildElement(final Element parent, final String childName) {
		Node n = parent.getFirstChild();
		while(n != null) {
			if(n.getNodeType() == Node.ELEMENT_NODE) {
				final String name = n.getLocalName();
				if(childName.equals(name) || name == null && childName.equals(n.getNodeName())) {
					return (Element)n;
				}
			}
			n = n.getNextSibling();
		}
		return null;
	}
}
