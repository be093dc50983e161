/*
 * Reads a resource as lines and splits each line at its first '=' into two parallel Vectors, a
 * file and a title, that share one index. If the read fails, both stay empty and size() is 0.
 */
package box;

import java.io.IOException;
import java.util.Vector;

import engine.Resources;

/**
 * The menu files of the catalogue, a "file=title" line each.
 */
final class FileList {
	private Vector files = new Vector(), titles = new Vector();

	public FileList(String name) {
		try {
			Vector lines = Resources.readLines(name);
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				int eq = line.indexOf('=');
				// Each line is expected to contain '='; "a=b=c" gives file "a" and title "b=c".
				files.addElement(line.substring(0, eq));
				titles.addElement(line.substring(eq + 1));
			}
		} catch (IOException e) {
		}
	}

	public final int size() {
		return files.size();
	}

	public final String get(int index) {
		return (String) files.elementAt(index);
	}

	public final String getTitle(int index) {
		return (String) titles.elementAt(index);
	}
}
