package box;

/**
 * A text of a menu file: parseMenu reads "00<id>~<text>~".
 */
final class TextItem {
	/**
	 * The id marks a text as sent when it is among numberIds.
	 */
	public int id;
	public String text;
}
