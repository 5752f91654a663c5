package com.ralralio.common.utility;

import android.graphics.Typeface;

import com.ralralio.common.Ralralio;

import java.io.IOException;

/**
 * Font faces offered for reflowable books: the system families, then each font file in the
 * assets folder "fonts" under its file name without extension.
 */
public final class FontFaces {

	static final String[] SYSTEM_FACES = { "serif", "sans-serif", "monospace" };

	public static String[] getNames() {
		final String[] files = listFontFiles();
		final String[] names = new String[SYSTEM_FACES.length + files.length];
		System.arraycopy(SYSTEM_FACES, 0, names, 0, SYSTEM_FACES.length);
		for (int i = 0; i < files.length; i++)
			names[SYSTEM_FACES.length + i] = FileUtils.getBaseName(files[i]);
		return names;
	}

	public static Typeface getTypeface(final String name) {
		final String file = findFontFile(name);
		if (file != null)
			return Typeface.createFromAsset(Ralralio.getInstance().getAssets(), "fonts/" + file);
		return Typeface.create(name, Typeface.NORMAL);
	}

	/**
	 * The @font-face rule that lets a page use a font from the assets, or "" for a system family.
	 */
	public static String getFontFaceCss(final String name) {
		final String file = findFontFile(name);
		if (file == null)
			return "";
		return "@font-face { font-family: '" + name + "'; src: url('file:///android_asset/fonts/" + file + "'); }\n";
	}

	private static String findFontFile(final String name) {
		for (final String file : listFontFiles()) {
			if (FileUtils.getBaseName(file).equals(name))
				return file;
		}
		return null;
	}

	private static String[] listFontFiles() {
		try {
			final String[] files = Ralralio.getInstance().getAssets().list("fonts");
			return files != null ? files : new String[0];
		}
		catch (final IOException ex) {
			return new String[0];
		}
	}
}
