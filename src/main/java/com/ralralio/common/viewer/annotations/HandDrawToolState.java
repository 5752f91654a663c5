/*
 * Holds the hand-drawing tool, stroke width and colors, plus fixed tables of stroke sizes and ARGB
 * colors. loadFromPreferences builds a state from the default shared preferences, where each
 * choice is stored as an enum ordinal and mapped back through values(). The stroke width is stored
 * per tool, so applyStrokeWidth must run after the tool is set.
 */
package com.ralralio.common.viewer.annotations;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.ralralio.common.Ralralio;

/**
 * 
 * State of hand drawing tool.
 * 
 */
public final class HandDrawToolState
{
	public static enum Tool
	{
		Marker,
		Pencil,
		Corrector,
		Eraser
	}
	
	public static enum MarkerColor
	{
		Blue,
		Green,
		Red,
		Yellow
	}
	
	public static enum PencilColor
	{
		Black,
		Blue,
		Green,
		Red,
		Yellow
	}
	
	public static enum StrokeWidth
	{
		Small,
		Medium,
		Large,
		XLarge
	}
	
	/**
	 * Each stroke size table has four entries, as many as StrokeWidth has constants.
	 */
	public static final int[] strokeSizesTiny=
		new int[]
		{
			1,
			4,
			10,
			18
		};
	
	public static final int[] strokeSizesSmall=
		new int[]
		{
			10,
			18,
			25,
			35
		};
	
	public static final int[] strokeSizesMedium=
		new int[]
		{
			10,
			18,
			25,
			35
		};
	
	public static final int[] strokeSizesLarge=
		new int[]
		{
			18,
			25,
			35,
			60
		};
	
	/**
	 * Marker colors are semi-transparent: alpha is (int)(255*0.4f) = 102 out of 255.
	 */
	public static final int[] markerColors=
		new int[]
		{
			Color.argb(
				(int)(255*0.4f),
				0,
				174,
				239),
			Color.argb(
				(int)(255*0.4f),
				0,
				255,
				26),
			Color.argb(
				(int)(255*0.4f),
				236,
				0,
				140),
			Color.argb(
				(int)(255*0.4f),
				255,
				255,
				0),
		};
	
	/**
	 * Opaque pencil colors, five entries, as many as PencilColor has constants.
	 */
	public static final int[] pencilColors=
		new int[]
		{
			Color.rgb(
				0,
				0,
				0),
			Color.rgb(
				0,
				0,
				255),
			Color.rgb(0,
				128,
				0),
			Color.rgb(
				255,
				0, 
				0),
			Color.rgb(
				255,
				255,
				0)
		};
	
	public Tool tool=Tool.Marker;
	public StrokeWidth strokeWidth=StrokeWidth.Medium;
	public MarkerColor markerColor=MarkerColor.Blue;
	public PencilColor pencilColor=PencilColor.Blue;

	public static final HandDrawToolState loadFromPreferences()
	{
		final HandDrawToolState state=new HandDrawToolState();
		
		final SharedPreferences prefs=
			PreferenceManager.getDefaultSharedPreferences(
				Ralralio.getInstance());
		
		// A stored ordinal outside the enum's range makes values()[...] throw
		// ArrayIndexOutOfBoundsException.
		state.tool=Tool.values()[prefs.getInt(
			"AnnotTool.annot",
			Tool.Marker.ordinal())];
		
		state.markerColor=MarkerColor.values()[prefs.getInt(
			"MarkerColor.annot",
			MarkerColor.Blue.ordinal())];
		
		state.pencilColor=PencilColor.values()[prefs.getInt(
			"PencilColor.annot",
			PencilColor.Blue.ordinal())];
		
		state.applyStrokeWidth(prefs);
		
		return state;		
	}
	
	/**
	 * Reads the width saved for the current tool, each tool with its own key and default: Marker
	 * Large, Pencil Small, Corrector and Eraser Medium.
	 */
	final void applyStrokeWidth(
		final SharedPreferences prefs)
	{
		if(this.tool==Tool.Marker)
		{
			this.strokeWidth=StrokeWidth.values()[prefs.getInt(
				"MarkerWidth.annot",
				StrokeWidth.Large.ordinal())];
		}
		else if(this.tool==Tool.Pencil)
		{
			this.strokeWidth=StrokeWidth.values()[prefs.getInt(
				"PencilWidth.annot",
				StrokeWidth.Small.ordinal())];		
		}
		else if(this.tool==Tool.Corrector)
		{
			this.strokeWidth=StrokeWidth.values()[prefs.getInt(
				"CorrectorWidth.annot",
				StrokeWidth.Medium.ordinal())];					
		}
		else if(this.tool==Tool.Eraser)
		{
			this.strokeWidth=StrokeWidth.values()[prefs.getInt(
				"EraserWidth.annot",
				StrokeWidth.Medium.ordinal())];
		}
	}
}
