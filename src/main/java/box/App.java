/*
 * App is the box package's only Screen, and it moves between menu states. Each frame, handleKeys
 * turns latched key presses into moves within a list, a select or a back. select and back change
 * state only through setState. draw paints a title bar, a body that depends on the state, and the
 * rows from items(). Sending opens an SmsSendForm through openForm, which records the state that
 * dismissing result state 8 returns to. Shop loading runs on its own thread in state 9 and then
 * makes the canvas draw this App.
 */
package box;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import engine.Resources;
import engine.Screen;
import engine.Sprite;
import engine.TextRenderer;
import engine.TextUtil;
import platform.MainCanvas;

/**
 * The main screen. States: 0 main menu, 1 texts, 2 text view, 3 sent numbers, 4 texts sent to
 * one number, 5 shop list, 6 product, 7 payment, 8 send result, 9 loading, 11 sending, 25 event
 * of the day.
 */
public final class App implements Screen {
	/**
	 * Set by the constructor, so it holds the most recently built App; the tests reach the screen
	 * through it.
	 */
	public static App instance;
	/**
	 * Replaced by each openForm and loadShop call; showError reads its y and height, so it needs
	 * one of those calls to have run first.
	 */
	public static ProgressBar progressBar;
	public SmsSendForm sendForm;
	/**
	 * paintPending is set by loadShop's thread, which yields while it stays true. emptyMenu is set
	 * to true before parseMenu and read after it, and while it is true draw shows "No texts" above
	 * the root list.
	 */
	public boolean paintPending, sendFailed, emptyMenu;
	public Sprite[] sprites = Resources.sprites;
	public TextRenderer textRenderer = new TextRenderer();
	/**
	 * Written only through setState in this class, which also resets selected to 0.
	 */
	byte state;
	/**
	 * The state that FIRE or LEFT on result state 8 goes back to; openForm sets it.
	 */
	private byte returnState;
	/**
	 * True from choosing a release in state 7 until the result is dismissed; while it is true, a
	 * successful setState(8) stores the unlock.
	 */
	private boolean paying;
	/**
	 * The row for every state except 1 and 4, which keep their row in ShopContent.
	 */
	private int selected;
	/**
	 * Holds untranslated keys: select compares them as written, and items() translates them for
	 * display.
	 */
	Vector menu = new Vector();
	private MainCanvas canvas;
	private ScrollIndicator scrollIndicator;

	public App(MainCanvas canvas) {
		instance = this;
		this.canvas = canvas;
		scrollIndicator = new ScrollIndicator(canvas);
		setState((byte) 0);
	}

	/**
	 * Synchronized on this App, the same lock MainCanvas holds around handleKeys and draw, so the
	 * loader thread cannot change state in the middle of a frame.
	 */
	public final synchronized void setState(byte state) {
		this.state = state;
		selected = 0;
		// A sent payment unlocks before its result is shown.
		if (state == 8 && paying && !sendFailed) {
			SmsBox.saveStoreRecord();
			SmsBox.unlocked = true;
		}
		// The menu is rebuilt on every entry, so it follows the current settings and unlock; after
		// a paid payment, "Payment" is no longer listed.
		if (state == 0) {
			menu.removeAllElements();
			menu.addElement("Texts");
			menu.addElement("Event of the day");
			menu.addElement("Sent");
			if (AppSettings.shopUrl != null)
				menu.addElement("Shop");
			if (AppSettings.friendSms != null)
				menu.addElement("Tell a friend");
			if (AppSettings.paymentEnabled && !SmsBox.unlocked)
				menu.addElement("Payment");
			menu.addElement("Exit");
		}
	}

	/**
	 * Puts the translated "Error <code>" text 8 px below the current progress bar.
	 */
	public final void showError(int code) {
		ProgressBar.pendingMessage = TextUtil.translate("Error " + code);
		ProgressBar.messageY = progressBar.y + progressBar.height + 8;
	}

	public final void markDirty() {
	}

	public final void idle() {
	}

	public final void handleKeys() {
		// takePressedKeys clears the latch, so each press is handled exactly once.
		int pressed = canvas.takePressedKeys();
		// On the result screen only FIRE or LEFT act, and both clear paying before returning.
		if (state == 8) {
			if ((pressed & (GameCanvas.FIRE_PRESSED | GameCanvas.LEFT_PRESSED)) != 0) {
				paying = false;
				setState(returnState);
			}
			return;
		}
		String[] items = items();
		// States that have no list give null and count 0. FIRE still selects there, but in a list
		// with no rows FIRE does nothing and only LEFT leaves; an empty sent list in state 3 is
		// one example.
		int count = items == null ? 0 : items.length;
		if ((pressed & GameCanvas.UP_PRESSED) != 0 && position() > 0)
			setPosition(position() - 1);
		if ((pressed & GameCanvas.DOWN_PRESSED) != 0 && position() < count - 1)
			setPosition(position() + 1);
		// FIRE, LEFT and RIGHT form an else chain, so when several are latched in one frame FIRE
		// wins; UP and DOWN are checked separately.
		if ((pressed & GameCanvas.FIRE_PRESSED) != 0 && (items == null || count > 0))
			select();
		else if ((pressed & GameCanvas.LEFT_PRESSED) != 0)
			back();
		else if ((pressed & GameCanvas.RIGHT_PRESSED) != 0 && state == 4) {
			// The open number becomes the selected one; its texts are marked in the catalogue.
			ShopContent.selectedNumber = ShopContent.selectedSection;
			ShopContent.numberIds = ShopContent.itemCodes;
			RecordStorage.saveSelectedNumber(ShopContent.selectedNumber);
		}
	}

	/**
	 * The catalogue list (1) and the numbered texts (4) keep their row in ShopContent; all other
	 * states use selected.
	 */
	private int position() {
		if (state == 1)
			return ShopContent.currentPosition();
		if (state == 4)
			return ShopContent.selectedItem;
		return selected;
	}

	private void setPosition(int position) {
		if (state == 1)
			ShopContent.setPosition(position);
		else if (state == 4)
			ShopContent.selectedItem = position;
		else
			selected = position;
	}

	private void select() {
		int position = position();
		switch (state) {
			case 0: {
				// The key is the untranslated menu string; the final else handles "Exit".
				String key = (String) menu.elementAt(position);
				if (key.equals("Texts")) {
					// The catalogue file list is built on first use only.
					if (ShopContent.mainList == null)
						ShopContent.initMainList();
					ShopContent.reset();
					emptyMenu = false;
					setState((byte) 1);
				} else if (key.equals("Event of the day")) {
					if (ShopContent.mainList == null)
						ShopContent.initMainList();
					ShopContent.loadFeatureText();
					setState((byte) 25);
				} else if (key.equals("Sent"))
					setState((byte) 3);
				else if (key.equals("Shop")) {
					// cacheReady becomes true after a successful load, so later visits skip
					// loading.
					if (ShopContent.cacheReady)
						setState((byte) 5);
					else
						loadShop(false);
				} else if (key.equals("Tell a friend"))
					openForm(TextUtil.translate(key), (byte) 3, AppSettings.friendSms + (AppSettings.wapLink == null ? "" : " " + AppSettings.wapLink), (byte) 0);
				else if (key.equals("Payment"))
					setState((byte) 7);
				else
					SmsBox.instance.exitApp();
				break;
			}
			case 1:
				// At the root the rows are catalogue files. parseMenu reads the chosen file, and
				// it steps forward only if emptyMenu was cleared; otherwise the list stays at the
				// root.
				if (ShopContent.isAtRoot()) {
					emptyMenu = true;
					ShopContent.parseMenu(ShopContent.mainList.get(position), ShopContent.mainList.getTitle(position));
					ShopContent.reset();
					ShopContent.setPosition(position);
					if (!emptyMenu)
						ShopContent.goForward();
				} else if (ShopContent.goForward() == 1)
					setState((byte) 2);
				break;
			case 2:
				if (trialOver())
					setState((byte) 7);
				else {
					openForm(title(), (byte) 2, text(), (byte) 2);
					// ready is true when the text was reached from the sent list, so the number
					// field is filled with that number.
					if (ShopContent.ready)
						sendForm.phoneField.setString(ShopContent.selectedSection);
				}
				break;
			case 3:
				// Element 0 of each sent record is the number, which becomes the title of state 4.
				ShopContent.selectedSection = (String) ((Vector) ShopContent.smsRecords.elementAt(position)).elementAt(0);
				ShopContent.ready = true;
				ShopContent.loadItemLists();
				ShopContent.selectedItem = 0;
				setState((byte) 4);
				break;
			case 4:
				setState((byte) 2);
				break;
			case 5:
				// Loading a product then shows state 6 on success or returns to state 5 on
				// failure.
				ShopContent.shopIndex = position;
				loadShop(true);
				break;
			case 7:
				// The send uses the release code as the text and the short number as the
				// recipient; in the test, release 1 goes out as "1121: BOX 1".
				paying = true;
				openForm(AppSettings.getReleaseName(position), (byte) 3, AppSettings.getReleaseCode(position), (byte) 0);
				sendForm.phoneField.setString(AppSettings.shortNumber);
				break;
			case 25:
				if (trialOver())
					setState((byte) 7);
				else
					openForm(ShopContent.featureTitle, (byte) 6, ShopContent.featureText, (byte) 25);
				break;
		}
	}

	/**
	 * States 0, 8, 9 and 11 ignore LEFT here; state 8 is handled in handleKeys.
	 */
	private void back() {
		switch (state) {
			case 1:
				if (ShopContent.isAtRoot())
					setState((byte) 0);
				else
					ShopContent.goBack();
				break;
			case 2:
				// A text opened from the sent list goes back to that number's texts, and one
				// opened from the catalogue goes back to the list.
				if (ShopContent.ready)
					setState((byte) 4);
				else {
					// goBack only sets popPending here; the list keeps its row.
					int position = ShopContent.currentPosition();
					ShopContent.goBack();
					ShopContent.setPosition(position);
					setState((byte) 1);
				}
				break;
			case 4:
				// Clearing ready makes title() and text() read the catalogue again.
				ShopContent.ready = false;
				setState((byte) 3);
				break;
			case 6:
				setState((byte) 5);
				break;
			case 3:
			case 5:
			case 7:
			case 25:
				setState((byte) 0);
		}
	}

	/**
	 * All three must hold: not unlocked, payment on, and at least four launches. In PaymentTest
	 * launches 1 to 3 open the send form and launch 4 shows payment.
	 */
	private boolean trialOver() {
		return !SmsBox.unlocked && AppSettings.paymentEnabled && ShopContent.launchCount >= 4;
	}

	private void openForm(String title, byte mode, String text, byte returnState) {
		this.returnState = returnState;
		// The bar is built fresh for each form, at the spot that state 11 draws it.
		progressBar = new ProgressBar(200, 12, 2, false, false, 30);
		progressBar.x = 20;
		progressBar.y = 150;
		sendForm = new SmsSendForm(title, mode);
		sendForm.setMessageText(text);
		sendForm.show(SmsBox.instance);
	}

	/**
	 * Loads on its own thread, so the progress screen goes on drawing and reading keys.
	 */
	private void loadShop(final boolean product) {
		// State 9 draws "Loading" and the bar while the thread works.
		setState((byte) 9);
		progressBar = new ProgressBar(200, 12, 2, true, true, 0);
		progressBar.x = 20;
		progressBar.y = 150;
		new Thread() {
			public void run() {
				// The thread goes on only once paintPending has been cleared.
				paintPending = true;
				while (paintPending)
					Thread.yield();
				// The keys that led here must not count as the bar's cancel keys.
				canvas.reset();
				progressBar.start();
				// Cleared so that a failure which leaves no code shows "Error 0"; the 2 s sleep
				// keeps the message on screen before the state changes.
				ShopContent.errorCode = 0;
				ShopContent.shopMode = product;
				boolean loaded = ShopContent.loadShopItems();
				if (!loaded) {
					if (ShopContent.errorCode == 0)
						showError(0);
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
				// The OR keeps the cache ready once any load has succeeded.
				ShopContent.cacheReady |= loaded;
				// A list load goes to 5 on success and 0 on failure; a product load goes to 6 or
				// back to 5.
				setState(loaded ? (product ? (byte) 6 : (byte) 5) : (product ? (byte) 5 : (byte) 0));
				// From the next frame the canvas draws this App.
				canvas.screen = App.this;
			}
		}.start();
	}

	/**
	 * States without a case, such as 0, 8, 9 and 11, show the app name.
	 */
	private String title() {
		switch (state) {
			case 1:
				return ShopContent.isAtRoot() ? TextUtil.translate("Texts") : ShopContent.currentTitle();
			case 2:
				return ShopContent.ready ? ShopContent.selectedSection : ShopContent.currentTitle();
			case 3:
				return TextUtil.translate("Sent");
			case 4:
				// A " *" marks the number that RIGHT in state 4 stored as selected.
				return ShopContent.selectedSection + (ShopContent.selectedSection.equals(ShopContent.selectedNumber) ? " *" : "");
			case 5:
				return TextUtil.translate("Shop");
			case 6:
				return ((ShopItem) ShopContent.shopItems.elementAt(ShopContent.shopIndex)).title;
			case 7:
				return TextUtil.translate("Payment");
			case 25:
				return ShopContent.featureTitle;
		}
		return AppSettings.appName;
	}

	private String text() {
		// From the sent list, the text is the chosen name for that number; otherwise it is the
		// current catalogue screen's text.
		return ShopContent.ready ? ShopContent.itemNames[ShopContent.selectedItem] : ShopContent.currentScreen().text;
	}

	/**
	 * The rows of a list state; null for the others.
	 */
	String[] items() {
		String[] items = null;
		switch (state) {
			case 0:
				items = new String[menu.size()];
				for (int i = 0; i < items.length; i++)
					items[i] = TextUtil.translate((String) menu.elementAt(i));
				break;
			case 1:
				if (ShopContent.isAtRoot()) {
					items = new String[ShopContent.mainList.size()];
					for (int i = 0; i < items.length; i++)
						items[i] = ShopContent.mainList.getTitle(i);
					break;
				}
				items = new String[ShopContent.historySize()];
				for (int i = 0; i < items.length; i++) {
					// Elements 0 and 1 of a menu Vector are its title and parent, and children
					// start at 2. Texts show their text with "* " when their id is in numberIds,
					// and submenus show their title.
					Object child = ShopContent.screenStack.elementAt(i + 2);
					if (child instanceof TextItem)
						items[i] = (wasSent(((TextItem) child).id) ? "* " : "") + ((TextItem) child).text;
					else
						items[i] = (String) ((Vector) child).elementAt(0);
				}
				break;
			case 3:
				items = new String[ShopContent.smsRecords.size()];
				for (int i = 0; i < items.length; i++)
					items[i] = (String) ((Vector) ShopContent.smsRecords.elementAt(i)).elementAt(0);
				break;
			case 4:
				// The array itself is returned, not a copy.
				items = ShopContent.itemNames;
				break;
			case 5:
				items = new String[ShopContent.shopItems.size()];
				for (int i = 0; i < items.length; i++)
					items[i] = ((ShopItem) ShopContent.shopItems.elementAt(i)).title;
				break;
			case 7:
				items = new String[AppSettings.getReleaseCount()];
				for (int i = 0; i < items.length; i++)
					items[i] = AppSettings.getReleaseName(i);
		}
		return items;
	}

	private boolean wasSent(int id) {
		// A linear search; a null numberIds means nothing was sent.
		for (int i = 0; ShopContent.numberIds != null && i < ShopContent.numberIds.length; i++)
			if (ShopContent.numberIds[i] == id)
				return true;
		return false;
	}

	/**
	 * Everything assumes a 240x320 screen. The title is clipped to a bar line+4 high and the body
	 * starts at line+8. The list, if there is one, is drawn below the y the body leaves.
	 */
	public final void draw(Graphics g) {
		int line = textRenderer.lineHeight;
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x204080);
		g.fillRect(0, 0, 240, line + 4);
		g.setClip(0, 0, 240, line + 4);
		textRenderer.drawText(g, 4, 2, title());
		g.setClip(0, 0, 240, 320);
		int y = line + 8;
		switch (state) {
			case 1:
				if (emptyMenu)
					y = textRenderer.drawText(g, 4, y, TextUtil.translate("No texts")) + 4;
				break;
			case 2:
				textRenderer.drawText(g, 4, y, text());
				break;
			case 6:
				if (ShopContent.productImage != null) {
					g.drawImage(ShopContent.productImage, 120, y, Graphics.TOP | Graphics.HCENTER);
					y += ShopContent.productImage.getHeight() + 4;
				}
				// Five productInfo lines, each placed below the previous one.
				for (int i = 0; i < 5; i++)
					y = textRenderer.drawText(g, 4, y, ShopContent.productInfo[i]);
				break;
			case 7:
				y = textRenderer.drawText(g, 4, y, AppSettings.paymentText) + 4;
				break;
			case 8:
				textRenderer.drawText(g, 4, y, TextUtil.translate(sendFailed ? "Failed" : "Done"));
				break;
			case 9:
			case 11:
				textRenderer.drawText(g, 20, 120, TextUtil.translate(state == 9 ? "Loading" : "Sending"));
				progressBar.draw(g);
				break;
			case 25:
				// featureText is null when the day's id names no text.
				if (ShopContent.featureText != null)
					textRenderer.drawText(g, 4, y, ShopContent.featureText);
		}
		String[] items = items();
		if (items != null)
			drawList(g, y, items);
	}

	/**
	 * Keeps the highlighted row on screen by making it the last visible row once it is past the
	 * first page. For example, with row 20 and top 24, 14 rows fit, so position 20 shows rows 7 to
	 * 20.
	 */
	private void drawList(Graphics g, int top, String[] items) {
		int row = textRenderer.lineHeight + 4;
		int rows = (320 - top) / row;
		int position = position();
		int first = position < rows ? 0 : position - rows + 1;
		for (int i = first; i < items.length && i < first + rows; i++) {
			int y = top + (i - first) * row;
			if (i == position) {
				g.setColor(0x806020);
				// The width of 234 leaves the right strip for the indicator at x 236.
				g.fillRect(0, y, 234, row);
			}
			g.setClip(0, y, 234, row);
			textRenderer.drawText(g, 6, y + 2, items[i]);
			g.setClip(0, 0, 240, 320);
		}
		// The indicator appears only when the rows overflow; its range, items.length-1, matches
		// the row index range.
		scrollIndicator.visible = items.length > rows;
		if (scrollIndicator.visible) {
			scrollIndicator.x = 236;
			scrollIndicator.y = top;
			scrollIndicator.length = rows * row;
			scrollIndicator.thumbLength = 24;
			scrollIndicator.range = items.length - 1;
			scrollIndicator.position = position;
			scrollIndicator.paint(g);
		}
	}
}
