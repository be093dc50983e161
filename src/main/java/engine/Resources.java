/*
 * Loads the static string table and the sprite images from resource paths. Both the table and the
 * line reading are built on readText, which decodes a resource as UTF-8. TextUtil.translate reads
 * strings, and App copies the sprites array.
 */
package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Resources {
	/**
	 * Bit flags that can be ORed into load's flags.
	 */
	public static final int STRINGS = 2;
	public static final int SPRITES = 4;

	public static Hashtable strings = new Hashtable();
	public static Sprite[] sprites = new Sprite[11];

	/**
	 * flags: STRINGS reads path + lang + ".lng" (key=value lines); SPRITES reads path + "sprites/"
	 * + i + ".png" for each slot, leaving slots without a file empty.
	 */
	public static final void load(int flags, String path, String lang) throws IOException {
		if ((flags & SPRITES) != 0) {
			for (int i = 0; i < sprites.length; i++) {
				try {
					// The Sprite is created before its image loads, so a missing file leaves a
					// Sprite with a null image in that slot.
					sprites[i] = new Sprite();
					sprites[i].image = Image.createImage(path + "sprites/" + i + ".png");
				} catch (IOException e) {
				}
			}
		}
		if ((flags & STRINGS) != 0) {
			Vector lines = readLines(path + lang + ".lng");
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				int eq = line.indexOf('=');
				// The split is at the first '='; a later duplicate key overwrites an earlier one.
				strings.put(line.substring(0, eq), line.substring(eq + 1));
			}
		}
	}

	/**
	 * The resource's non-empty lines, trimmed.
	 */
	public static final Vector readLines(String name) throws IOException {
		String s = readText(name).toString();
		Vector lines = new Vector();
		int start = 0;
		while (start < s.length()) {
			int end = s.indexOf('\n', start);
			if (end < 0)
				end = s.length();
			// trim also strips the '\r' of "\r\n" line ends.
			String line = s.substring(start, end).trim();
			if (line.length() > 0)
				lines.addElement(line);
			start = end + 1;
		}
		return lines;
	}

	public static final StringBuffer readText(String name) throws IOException {
		InputStream is = Resources.class.getResourceAsStream(name);
		// A missing resource becomes an IOException carrying its name.
		if (is == null)
			throw new IOException(name);
		InputStreamReader r = new InputStreamReader(is, "UTF-8");
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = r.read()) != -1)
			sb.append((char) c);
		r.close();
		return sb;
	}
}
