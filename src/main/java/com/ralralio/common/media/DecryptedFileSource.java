package com.ralralio.common.media;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads a file encrypted as Crypto.decryptWithKey expects it (AES/CBC with its fixed IV and
 * PKCS7 padding) at any offset: a CBC block decrypts from itself and the cipher block before it,
 * so only the blocks a read touches are read and decrypted. The range is half-open, [start, end),
 * in decrypted bytes.
 */
final class DecryptedFileSource extends MediaSource {

	// the IV of Crypto.decryptWithKey
	private static final byte[] IV = { -110, 64, -65, 111, 23, 3, 113, 119, -25, 121, -4, 112, 79, 32, 114, -100 };

	RandomAccessFile file;
	Cipher cipher;
	SecretKeySpec key;
	long fileLength;
	long start;
	long end;
	long position;

	public DecryptedFileSource(RandomAccessFile file, byte[] key) throws IOException {
		this.file = file;
		this.key = new SecretKeySpec(key, "AES");
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception e) {
			throw new IOException(e);
		}
		long cipherLength = file.length();
		if (cipherLength == 0 || cipherLength % 16 != 0) {
			throw new IOException("not an encrypted file");
		}
		// The last block's padding byte tells how many bytes to drop.
		byte[] last = decrypt(cipherLength - 16, 16);
		int padding = last[15] & 0xff;
		if (padding < 1 || padding > 16) {
			throw new IOException("bad padding");
		}
		start = 0;
		end = fileLength = cipherLength - padding;
		position = start;
	}

	/** Decrypts count bytes (whole blocks) of the file from the block-aligned offset. */
	private byte[] decrypt(long offset, int count) throws IOException {
		byte[] iv = IV;
		if (offset >= 16) {
			iv = new byte[16];
			file.seek(offset - 16);
			file.readFully(iv);
		}
		byte[] data = new byte[count];
		file.seek(offset);
		file.readFully(data);
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public int read(byte[] buffer, int count) {
		// Never reads past end. When position equals end, count is 0.
		if (end - position < count) {
			count = (int) (end - position);
		}
		if (count <= 0) {
			return 0;
		}
		try {
			long blockStart = position - position % 16;
			long blockEnd = Math.min((position + count + 15) / 16 * 16, file.length());
			byte[] plain = decrypt(blockStart, (int) (blockEnd - blockStart));
			System.arraycopy(plain, (int) (position - blockStart), buffer, 0, count);
			position += count;
			return count;
		} catch (Exception e) {
			// On an I/O error the failure is logged and 0 is returned.
			Log.wtf("Reader", e);
			return 0;
		}
	}

	@Override
	public long length() {
		return fileLength;
	}

	@Override
	public void setRange(long newStart, long newLen) {
		start = newStart;
		end = start + newLen;
		if (end > fileLength) {
			end = fileLength;
		}
		position = start;
	}

	@Override
	public long remaining() {
		return end - position;
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
