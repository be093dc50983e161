/*
 * Holds the app's shared menu and shop state in static fields, along with the code that fills it.
 * parseMenu builds a tree of Vectors in which each node holds its title at index 0, its parent at
 * index 1, and its children (sub-nodes or TextItems) from index 2 on. goForward and goBack walk
 * this tree, keeping the selected position for each depth. loadShopItems downloads either the item
 * list or one product's image and text, and loadFeatureText picks today's featured entry.
 * loadItemLists resolves the selected section's stored SMS records into parallel arrays.
 */
package box;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import engine.Resources;

final class ShopContent {
	/* stack methods */	
	public static int stackIndex = 0;
	/**
	 * Holds one selected position per depth, indexed by stackIndex; the nine slots bound the depth
	 * to stackIndex 8.
	 */
	private static int[] stackPositions = new int[9];
	
	static {
		stackPositions[ stackIndex ] = defaultPosition();
	}

	public static void reset() {
		resetFlag = false;
		popPending = false;
		stackPositions = new int[9];
		stackIndex = 0;
		stackPositions[ stackIndex ] = defaultPosition();
	}
	
	public static int defaultPosition() {
		return 0;
	}

	public static final int currentPosition() {
		return stackPositions[ stackIndex ];
	}

	public static final void setPosition( int position ) {
		stackPositions[ stackIndex ] = position;
	}
	
	public static Vector screenStack;
	public static Vector rootScreens;
	public static boolean popPending;
	public static Vector smsRecords;

	public static String selectedSection = "";
	public static String selectedNumber;

	public static int[] numberIds;

	public static int selectedItem = -1;

	public static String currentTitle() {
		return (String) screenStack.elementAt(0);
	}

	public static TextItem currentScreen() {
		// Children start at index 2, after the title and parent slots, so position 0 is element 2.
		return (TextItem) screenStack.elementAt(currentPosition() + 2);
	}

	public static int historySize() {
		// Counts children only, leaving out the title and parent slots.
		return screenStack.size() - 2;
	}

	/**
	 * Resets this level's position to 0, then goes up one level. When the level's first child is a
	 * TextItem and no pop is pending, the first call only sets popPending and stays, so a second
	 * call is needed to leave. Moving up to depth 0 leaves screenStack unchanged.
	 */
	public static void goBack() {
		setPosition( 0 );
		if ((screenStack.elementAt(2) instanceof TextItem) && !popPending) {
			popPending = true;
			return;
		}
		stackIndex--;

		if (!isAtRoot())
			screenStack = (Vector) screenStack.elementAt(1);
		if (popPending)
			popPending = false;
	}

	/**
	 * @return 1 if a pending pop was cleared instead of moving forward, otherwise 0
	 */
	public static byte goForward() {
		if (popPending) {
			popPending = false;
			return 1;
		}

		// From depth 0, the next level is rootScreens itself; from deeper levels, it is the child
		// at the current position. Entering a level whose first child is a TextItem sets
		// popPending, which the next goBack or goForward consumes.
		if (isAtRoot())
			screenStack = rootScreens;
		else
			screenStack = (Vector) screenStack.elementAt(currentPosition() + 2);
		stackIndex++;
		if (screenStack.elementAt(2) instanceof TextItem)
			popPending = true;
		return 0;
	}

	public static final boolean isAtRoot() {
		if (stackIndex == 0)
			return true;
		else
			return false;
	}
	/* end of stack methods */	

	/* shop methods */	
	public static FileList mainList;

	public static int shopIndex;

	public static String[] productInfo;

	public static Image productImage;

	public static Vector shopItems;
	
	public static String featureText, featureTitle;

	public static byte featureType;

	public static boolean shopMode;

	public static int launchCount;

	public static boolean cacheReady;

	public static int pendingCount, pendingLimit;
	
	public static int errorCode;
	
	public static void initMainList() {
		ShopContent.mainList = new FileList("/data/main.lst");
	}
	
	public static boolean loadShopItems() {
		// Sets the number of bytes per progress step: large for the product download, small for
		// the list.
		int packetSize = shopMode ? 1024 : 8;
		HttpConnection ic = null;
		DataInputStream is = null;

		try {
			String url = null;

			if (!shopMode) {
				url = AppSettings.shopUrl + "?commandId=0&Shop-ReleaseId="
						+ AppSettings.shopReleaseId + "&waplink=" + 0;
			} else {
				url = AppSettings.shopUrl + "?commandId=1&Id_Release="
						+ ((ShopItem) shopItems.elementAt(shopIndex)).releaseId + "&Shop-URLPrefix="
						+ AppSettings.shopUrlPrefix + "&Shop-URLPartnerId=" + AppSettings.shopPartnerId
						+ "&waplink=" + 0;
			}

			ic = (HttpConnection) Connector.open(url);
			int rc = ic.getResponseCode();

			if (rc != HttpConnection.HTTP_OK) {
				ic.close();
				return false;
			}

			// retrieve file length for progress bar
			is = ic.openDataInputStream();
			int cnt = is.readInt();
			long contentLength = ic.getLength();
			// The stream starts with a byte count. It must not be negative, and when the server
			// reports a length (getLength gives -1 otherwise) it must not exceed what follows the
			// count. In product mode a second int gives the image length; those 4 bytes are
			// included in cnt, hence cnt -= 4, and the image must fit in what remains.
			if (cnt < 0 || (contentLength >= 0 && cnt > contentLength - 4)) {
				is.close();
				ic.close();
				return false;
			}
			int imgLen = 0;
			if (shopMode) {
				imgLen = is.readInt();
				cnt -= 4;
				if (cnt < 0 || imgLen < 0 || imgLen > cnt) {
					is.close();
					ic.close();
					return false;
				}
			}

			//two extra progress steps besides the transfer
			App.progressBar.configure(cnt / packetSize + 1 + 2, 1);

			byte[] data = new byte[cnt];

			// Once errorCode is non-zero, the remaining iterations read nothing and the branch
			// below reports the error. A stream that ends early throws EOFException, which the
			// final catch turns into false.
			for (int i = 0; i < cnt; i++) {
				if (errorCode == 0) {
					if (i % packetSize == 0)
						App.progressBar.advance();
					int b = is.read();
					if (b < 0)
						throw new EOFException();
					data[i] = (byte) b;
				}
			}

			/* download errors */
			if (errorCode != 0 || cnt <= 0) {
				App.instance.showError(errorCode);
				if (is != null) {
					is.close();
				}
				if (ic != null) {
					ic.close();
				}
				return false;
			}
			
			if (shopMode) {
				ShopContent.productImage = Image.createImage(data, 0, imgLen);
				// Text after the image holds fields split by 0x01: four delimited fields then a
				// tail; a seventh separator overflows productInfo and the exception returns false.
				String s = decodeCp1251(data, imgLen, data.length
						- imgLen);
				productInfo = new String[6];
				int index = 0;
				int field = 0;
				int lastIndex = 0;
				int strLen = s.length();
				while (index < strLen) {
					if (s.charAt(index) == (char) 0x01) {
						productInfo[field] = s.substring(lastIndex, index);
						lastIndex = index + 1;
						field++;
					}
					index++;
				}
				productInfo[4] = s.substring(lastIndex, index);
				productInfo[5] = ((ShopItem) shopItems.elementAt(shopIndex)).releaseId;
			} else {
				/* !shopMode */
				String s = decodeCp1251(data, 0, data.length);
				// The list text alternates release id and title, separated by 0x01, with no
				// separator after the last title. For example, 12<0x01>A<0x01>34<0x01>B yields
				// items 12/A and 34/B. The loop is bounded by cnt because decodeCp1251 yields one
				// char per byte. Text with no separator leaves currentShopItem null, and the
				// resulting NullPointerException returns false.
				shopItems = new Vector();
				int index2 = 0;
				int lastIndex = 0;
				boolean currentGoodId = true;
				ShopItem currentShopItem = null;
				while (index2 < cnt) {
					if (s.charAt(index2) == (char) 0x01) {
						if (currentGoodId) {
							currentShopItem = new ShopItem();
							currentShopItem.releaseId = s.substring(lastIndex, index2);
							lastIndex = index2 + 1;
							currentGoodId = false;
						} else {
							currentShopItem.title = s.substring(lastIndex,
									index2);
							shopItems.addElement(currentShopItem);
							lastIndex = index2 + 1;
							currentGoodId = true;
						}
					}
					index2++;
				}
				currentShopItem.title = s.substring(lastIndex, index2);
				shopItems.addElement(currentShopItem);
			}
			if (is != null) {
				is.close();
			}
			if (ic != null) {
				ic.close();
			}
			
			App.progressBar.advance();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (is != null)
					is.close();
				if (ic != null)
					ic.close();
			} catch (IOException e2) {
			}
		}
		return false;
	}

	/**
	 * Reads /data/featureText/<month>.txt, with month from 1 to 12, whose records have the form
	 * day~title~type~textId~, and takes the record for today. The text id is resolved through
	 * findFeatureText. The menu tree is nulled first, so parseMenu must run again before the
	 * screenStack-based methods are used. If no day matches or parsing fails, the fixed defaults
	 * at the end apply.
	 */
	public static void loadFeatureText() {
		Calendar today = Calendar.getInstance();
		String filename = null;
		rootScreens = null;
		screenStack = null;
		System.gc();
		try {
			filename = "/data/featureText/" + Integer.toString ( today.get( Calendar.MONTH ) + 1 ) + ".txt";
			String s = Resources.readText( filename ).toString();
			int index = 0;
			int lastIndex = 0;
			//find index, where is the number of day
			int curDay = today.get(Calendar.DAY_OF_MONTH);
			int strLen = s.length();
			while (index < strLen) {
				if (s.charAt(index) == '~') {
					if (Integer.parseInt(s.substring(lastIndex, index)) == curDay) {
						index += 1;
						lastIndex = index;
						while (s.charAt(index) != '~') {
							index++;
						}
						featureTitle = s.substring(lastIndex, index);
						//jump to the featureType
						index += 1;
						lastIndex = index;
						while (s.charAt(index) != '~') {
							index++;
						}
						featureType = Byte.parseByte(s.substring(lastIndex, index));
						//jump to the featureText
						index += 1;
						lastIndex = index;
						while (s.charAt(index) != '~') {
							index++;
						}
						featureText = s.substring(lastIndex, index);
						// On a day match the method returns without applying the defaults.
						// featureText ends up null if no file has the id, and stays the raw id
						// string if that string is not a number.
						try {
							//look up the product text by its id
							featureText = findFeatureText(Integer.parseInt(featureText));
							return;
						} catch (Exception e) {
							return;
						}
					} else {
						//jump over the next three delimiters
						index += 1;
						while (s.charAt(index) != '~') {
							index++;
						}
						index += 1;
						while (s.charAt(index) != '~') {
							index++;
						}
						index += 1;
						while (s.charAt(index) != '~') {
							index++;
						}
						//jump to the next line
						lastIndex = index += 3;
						continue;
					}
				}
				index++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		featureTitle = "Sobitie";
		featureText = "Text";
		featureType = 1;
	}

	/**
	 * Finds the last section in smsRecords whose name equals selectedSection and fills the three
	 * item arrays from its SMS record ids, in reverse order. For example, section ["s", 5, 9] puts
	 * record 9 at index 0 and record 5 at index 1. With no match, the arrays keep their previous
	 * contents.
	 */
	public static void loadItemLists() {
		int cntSections = smsRecords.size();
		for (int i = cntSections - 1 ; i >= 0 ; i--) {
			Vector section = (Vector)smsRecords.elementAt(i);
			if (((String)section.elementAt(0)).compareTo(selectedSection) == 0) {
				int cntItems = section.size();
				itemSizes = new long[cntItems - 1];
				itemCodes = new int[cntItems - 1];
				itemNames = new String[cntItems - 1];
				for (int j = cntItems - 1, k = 0 ; j >= 1 ; j--, k++) {
					RecordStorage.readSmsRecord(((Integer)section.elementAt(j)).intValue(), itemNames, itemCodes, itemSizes, k);
				}
				return;
			}
		}
	}
	
	public static int[] itemCodes;
	
	public static String[] itemNames;
	
	public static long[] itemSizes;
	
	/* end of shop methods */	

	public static boolean resetFlag;

	public static boolean ready;

	/**
	 * Builds the menu tree from a text resource; a failed read leaves rootScreens with only its
	 * title and a null parent. A '^' ends a node title and is followed by one character, which is
	 * the node's depth digit when it comes after an entry; otherwise the depth simply grows by
	 * one. A type-0 entry is two type digits, an id, '~', the text and '~', and is added to the
	 * node at the current depth. For example, "A^x007~Hi~" adds node "A" under the root, with
	 * TextItem 7 holding "Hi" under it.
	 */
	public static void parseMenu(String filename, String addTitle) {
		String s = "";
		String currentTitle = null;
		rootScreens = null;
		screenStack = null;
		System.gc();

		rootScreens = new Vector();

		rootScreens.addElement( addTitle );
		rootScreens.addElement( null );
		try {
			s = Resources.readText( filename ).toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int index2 = 0;
		int curDepth = 0;
		int lastIndex = 0;
		boolean findNextTag = false;
		int strLen = s.length();
		while (index2 < strLen) {
			if (s.charAt(index2) == '^') {
				index2 += 1;
				if (findNextTag) {
					findNextTag = false;
					curDepth = Integer.parseInt(s.substring(index2, index2 + 1));
				} else {
					curDepth++;
				}
				Vector root = null;
				// A depth-1 node attaches to rootScreens. Deeper nodes start at the last root
				// child and descend depth - 2 times through last children.
				if (curDepth > 1) {
					root = (Vector) rootScreens.elementAt(rootScreens.size() - 1);
					for (int i = 0; i < (curDepth - 2); i++)
						root = (Vector) root.elementAt(root.size() - 1);
				} else
					root = rootScreens;

				currentTitle = s.substring(lastIndex, index2 - 1);

				Vector element = new Vector();
				element.addElement(currentTitle);
				element.addElement(root);
				root.addElement(element);

				lastIndex = index2 + 1;
				index2 += 1;
			} else if (s.charAt(index2) == '~') {
				findNextTag = true;
				Vector root = null;
				if ((curDepth + 1) > 1) {
					root = (Vector) rootScreens.elementAt(rootScreens.size() - 1);
					for (int i = 0; i < (curDepth - 1); i++)
						root = (Vector) root.elementAt(root.size() - 1);
				} else
					root = rootScreens;
				// Entries of other types consume only up to their first '~'.
				int entryType = Integer.parseInt(s.substring(lastIndex, lastIndex + 2));

				lastIndex = lastIndex + 2;
				switch (entryType) {
				// Text
				case 0: {
					App.instance.emptyMenu = false;
					TextItem item = new TextItem();
					item.id = Integer.parseInt( s.substring( lastIndex, index2 ) );
					index2 += 1;
					lastIndex = index2;

					while (s.charAt(index2) != '~')
						index2++;
					item.text = s.substring(lastIndex, index2);
					root.addElement(item);
					break;
				}
				default:
					break;
				}
				index2 += 1;
				lastIndex = index2;				
			} else
				index2++;
		}
	}

	/**
	 * Scans every file in mainList for a type-0 entry with a matching id and returns its text, or
	 * null when none matches. It skips each '^' together with its depth character and parses
	 * entries the same way parseMenu does.
	 */
	private static String findFeatureText(int id) {
		String s = "";
		System.gc();
		int cntFiles = mainList.size();
		for (int i = 0; i < cntFiles; i++) {
			try {
				s = Resources.readText( mainList.get(i) ).toString();
			} catch (IOException e) {
				e.printStackTrace();
			}
			int index = 0;
			int lastIndex = 0;
			int strLen = s.length();
			while (index < strLen) {
				if (s.charAt(index) == '^') {
					index += 2;
					lastIndex = index;
				} else if (s.charAt(index) == '~') {
					int entryType = Integer.parseInt(s.substring(lastIndex, lastIndex + 2));
					int valueStart = lastIndex + 2;
					switch (entryType) {
					// Text
					case 0: {
						int itemId = Integer.parseInt(s.substring(valueStart, index));
						index += 1;
						int textStart = index;
						while (s.charAt(index) != '~')
							index++;
						if (itemId == id)
							return s.substring(textStart, index);
						break;
					}
					default:
						break;
					}
					index += 1;
					lastIndex = index;
				} else
					index++;
			}
		}
		return null;
	}

	private static String decodeCp1251(byte[] b, final int offset, final int len) {
		// One char is appended per input byte, so the result's length equals len.
		StringBuffer sb = new StringBuffer(len);
		int i = 0;
	    while (i < len) {
	    	// Bytes 192 to 255 map to 'А' + (code - 192), so 192 is 'А' and 255 is 'я'; bytes 128
	    	// to 191 are looked up in the cp1251 table; ASCII bytes pass unchanged.
	    	int code = b[i + offset] & 0xFF;
	      switch (code) {
	        case 168: sb.append('Ё'); break;
	        case 184: sb.append('ё'); break;
	        default:
	          if ((code >= 192) && (code <= 255))
	            sb.append((char)('А' + (code - 192)));
	          else if (code >= 128)
	            sb.append("ЂЃ‚ѓ„…†‡€‰Љ‹ЊЌЋЏђ‘’“”•–—?™љ›њќћџ\u00A0ЎўЈ¤Ґ¦§Ё©Є«¬\u00AD®Ї°±Ііґµ¶·ё№є»јЅѕї".charAt(code - 128));
	          else sb.append((char) b[i + offset]);
	      }
	      i++;
	    }
	    return sb.toString();
	}

	static {
		errorCode = 0;
	}
	
	/**
	 * Opening creates "AccessToHttp" when it is absent. Returns true only when the store holds no
	 * records; if it holds any, the store is deleted and false is returned, so the next call sees
	 * a fresh empty store. Any exception yields false.
	 */
	public static final boolean checkAccessRecord() {
		boolean ok = false;
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore ( "AccessToHttp", true );

			ok = recordStore.getNumRecords() < 1 ;

			recordStore.closeRecordStore();
			
			if ( !ok )
			{
				RecordStore.deleteRecordStore( "AccessToHttp" );
			}

		} catch (Throwable e) {
		}
		return ok;
	}

}
