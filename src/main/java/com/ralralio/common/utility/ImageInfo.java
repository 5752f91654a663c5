package com.ralralio.common.utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Information about an image.
 */
public final class ImageInfo {

	/** Image height in pixels, -1 if unknown */
	public int height;
	
	/** Image width in pixels, -1 if unknown */
	public int width;

	/** Image horizontal resolution in dots per inch */
	public int horizontalDpi = 0;
	
	/** Image vertical resolution in dots per inch */
	public int verticalDpi = 0;
	
	/** Image type, UNKNOWN if unknown */
	public ImageInfoFormat format = ImageInfoFormat.UNKNOWN;

	/**
	 * Constructor
	 */
	public ImageInfo(File image) throws IOException {
		FileInputStream in = new FileInputStream(image);
		BufferedInputStream din = new BufferedInputStream(in);

		try {
			readHeader(din);
		} finally {
			FileUtils.closeQuietly(din);
		}
	}

	/**
	 * Construtor
	 */
	public ImageInfo(byte[] encoded) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(encoded);

		try {
			readHeader(in);
		} finally {
			FileUtils.closeQuietly(in);
		}
	}

	// //////////////////////
	// ***** Helpers *****
	// //////////////////////

	private static int readUnsigned(InputStream in, int n, boolean bigEndian)
			throws IOException {
		// Reads n bytes (at most 4) as an unsigned value, e.g. bytes 01 02 give 258 big-endian and
		// 513 little-endian; n = 4 with a high bit set comes out negative.
		int shift = 0;
		if (bigEndian) {
			shift = (n - 1) * 8;
		}
		int result = 0;
		for (int i = 0; i < n; i++) {
			int b = in.read();
			result |= b << shift;
			shift += bigEndian ? -8 : 8;
		}
		return result;
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) {
					return;
				}
				s = 1;
			}
			n -= s;
		}
	}

	/**
	 * Width and height stay -1 and format UNKNOWN unless a known signature is matched and parsed.
	 */
	private void readHeader(InputStream in) throws IOException {

		int b0 = in.read();
		int b1 = in.read();
		int b2 = in.read();
		format = ImageInfoFormat.UNKNOWN;
		height = -1;
		width  = -1;
		
		// keep trying to parse the image based on format
		
		if ((b0 == 'G') && (b1 == 'I') && (b2 == 'F')) { // GIF file
			// Three signature bytes are consumed; skipping the 3-byte version reaches the
			// little-endian screen width and height.
			in.skip(3);
			width = readUnsigned(in, 2, false);
			height = readUnsigned(in, 2, false);
			format = ImageInfoFormat.GIF;
		} else if ((b0 == 0xFF) && (b1 == 0xD8)) { // JPEG file
			byte[] idInBytes = new byte[5];
			byte[] JFIF_ID = new byte[]{'J', 'F', 'I', 'F', '\0'};
			
			// Each segment starts with 0xFF, a marker byte, and a big-endian length that counts
			// its own two bytes.
			while (b2 == 0xFF) {
				int marker = in.read();
				int size = readUnsigned(in, 2, true);
				// 14 bytes hold length 2 + id 5 + version 2 + units 1 + densities 4.
				if(marker == 0xE0 && size >= 14) {          //If it is blocked APP/JFIF block, then read how many dots/cm are supported
					int read = in.read(idInBytes, 0, 5);
					if (read == 5) {
						boolean isJFIF = true;
						
						for (int i = 0; i < 5; i++) {      //Check JFIF Marker
							if(idInBytes[i] != JFIF_ID[i]) {
								isJFIF = false; break;
							}
						}
						
						if (isJFIF) {                      //This is the resolution segment. We care about it!
							in.skip(2);                    //Ignore 2 bytes that represent JFIF version number 
							int resType = in.read();  	   //See what units are used to represent resolution.
							// read tracks bytes past the length field so the skip below lands at
							// the segment end: 5 + 3 + 4 = 12, leaving size - 14.
							read += 3;
							if(resType == 1) {             //Its already DPI.
								horizontalDpi = readUnsigned(in, 2, true);
								verticalDpi = readUnsigned(in, 2, true);
								read += 4;
							}
							else if (resType == 2) {	   //It is in Dots/cm. We will convert it to Dots/In.
								// E.g. 118 dots/cm * 2.54 = 299.72, rounded to 300.
								horizontalDpi = Math.round((float)readUnsigned(in, 2, true) * 2.54f); //2.54 cm per inch
								verticalDpi = Math.round((float)readUnsigned(in, 2, true) * 2.54f);   //2.54 cm per inch
								read += 4;
							}
						}
					}
					skipFully(in, size - read - 2);         //Skip to the end of the APP0 block
				} else {
					// Frame markers carry the size; after the length come one precision byte, then
					// height before width. If no such marker is reached, format stays UNKNOWN.
					if (((marker >= 0xC0) && (marker <= 0xCF))
							&& (marker != 0xC4) && (marker != 0xC8)) {
						skipFully(in, 1);
						height = readUnsigned(in, 2, true);
						width = readUnsigned(in, 2, true);
						format = ImageInfoFormat.JPEG;
						return;
					}
					skipFully(in, size - 2);
				}
				b2 = in.read();
			}
		} else if ((b0 == 0x89) && (b1 == 'P') && (b2 == 'N')) { // PNG file
			// Three of the eight signature bytes are read, so skip 5; the first chunk's data
			// begins with width and height.
			format = ImageInfoFormat.PNG;
			in.skip(5);
			int length = readUnsigned(in, 4, true);
			in.skip(4);
			width = readUnsigned(in, 4, true);
			height = readUnsigned(in, 4, true);
			// Skips the rest of the first chunk's data plus its 4-byte CRC.
			in.skip(length - 8 + 4);
			length = readUnsigned(in, 4, true);

			byte[] headerAsBytes = new byte[4];
			byte[] pHYs = new byte[]{'p', 'H', 'Y', 's'};
			// Chunks are length, 4-byte name, data, 4-byte CRC; the scan ends at pHYs or IEND.
			while (length >= 0) {
				in.read(headerAsBytes, 0, 4);           //Read chunk name
				if (headerAsBytes[0] == pHYs[0] && headerAsBytes[1] == pHYs[1] && headerAsBytes[2] == pHYs[2] && headerAsBytes[3] == pHYs[3]) { 
					int dpiX = readUnsigned(in, 4, true);
					int dpiY = readUnsigned(in, 4, true);
					int units = in.read();
					if (units == 1) {                    //Its in pixels/meter
						// E.g. 11811 pixels/m * 0.0254 = 299.99, rounded to 300; unit 0 leaves DPI
						// at 0.
						horizontalDpi = Math.round((float)dpiX * 0.0254f);
						verticalDpi = Math.round((float)dpiY * 0.0254f);
					}
					break;                               //We found pHYs chunk, all done.  There will be only one such chunk.
				}
				if (headerAsBytes[0] == 'I' && headerAsBytes[1] == 'E' && headerAsBytes[2] == 'N' && headerAsBytes[3] == 'D') {
					break;                               //That's not pHys, but it's already the end of file. 						
				}
				
				in.skip(length + 4);
				length = readUnsigned(in, 4, true);
			}
		} else if ((b0 == 'B') && (b1 == 'M')) { // BMP file
			// Skipping 15 after the 3 bytes read reaches offset 18; width and height are read as
			// their low 16 bits.
			in.skip(15);
			width = readUnsigned(in, 2, false);
			in.skip(2);
			height = readUnsigned(in, 2, false);
			in.skip(14);      //Skip fields that are not needed here.
			
			horizontalDpi = Math.round((float)readUnsigned(in, 4, false) * 0.0254f);
			verticalDpi = Math.round((float)readUnsigned(in, 4, false) * 0.0254f);

			format = ImageInfoFormat.BMP;
		} else {
			int b3 = in.read();
			// Byte order mark MM (big-endian) or II (little-endian), then 42 in that order.
			if (((b0 == 'M') && (b1 == 'M') && (b2 == 0) && (b3 == 42))
					|| ((b0 == 'I') && (b1 == 'I') && (b2 == 42) && (b3 == 0))) {
				boolean bigEndian = (b0 == 'M');
				
				// Tiff file...
				int ifdOffset = readUnsigned(in, 4, bigEndian);
				// The IFD offset counts from file start, and 8 header bytes are already read.
				in.skip(ifdOffset - 8);
				int numDirEntries = readUnsigned(in, 2, bigEndian);
				
				for (int i = 1; i <= numDirEntries; i++) {
					int tag = readUnsigned(in, 2, bigEndian);
					int type = readUnsigned(in, 2, bigEndian);
					@SuppressWarnings("unused")
					int count = readUnsigned(in, 4, bigEndian);
					int value;
					// Types 3 and 8 are 16-bit and sit in the first half of the 4-byte value
					// field.
					boolean read2bytes = (type == 3 || type == 8);
					if (read2bytes) {
						value = readUnsigned(in, 2, bigEndian);
						// Skip the remaining 2 bytes of the value field for SHORT fields
						in.skip(2);
					} else {
						value = readUnsigned(in, 4, bigEndian);
					}
					
					// If the directory lacks either tag, format stays UNKNOWN.
					if (tag == 256) {
						width = value;
					} else if (tag == 257) {
						height = value;
					}
					
					if ((width != -1) && (height != -1)) {
						format = ImageInfoFormat.TIFF;
						return;
					}
				}
			} 
		}

	}

}
