package com.ralralio.common.utility;

/**
 * Possible raster image formats.
 */
public enum ImageInfoFormat {
	/** unknown format */
	UNKNOWN, 
	
	/** gif format */
	GIF, 
	
	/** jpg format */
	JPEG, 
	
	/** png format */
	PNG, 
	
	/** bmp format */
	BMP, 
	
	/** tiff format */
	TIFF 
}
