/*
 * Drives one emulated SmsBox with key presses and direct ShopContent calls. NAME_ASCENDING runs
 * the tests in name order, so each one starts where the previous one left off and zExit comes
 * last.
 */
package box;

import static box.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void startLoadsSettingsAndStores() {
		assertEquals("SmsBox", AppSettings.appName);
		// The first start counts as launch 1, and no number is selected yet.
		assertEquals(1, ShopContent.launchCount);
		assertEquals("", ShopContent.selectedNumber);
		assertEquals("Выход", engine.TextUtil.translate("Exit"));
		assertTrue(App.instance.menu.contains("Texts"));
	}

	@Test
	public void browseToATextAndBackOut() throws Exception {
		open("Texts");
		// Opens the first catalogue file, then goes forward, down one row, and forward into a
		// submenu.
		press(FIRE, FIRE, DOWN, FIRE);
		assertEquals("Длинно", ShopContent.currentTitle());
		press(DOWN, FIRE);
		assertEquals(2, App.instance.state);
		assertEquals(122, ShopContent.currentScreen().id);
		press(LEFT);
		assertEquals(1, App.instance.state);
		assertEquals("Длинно", ShopContent.currentTitle());
		// Three more LEFTs reach the catalogue root.
		press(LEFT, LEFT, LEFT);
		assertTrue(ShopContent.isAtRoot());
		// The third file yields no texts, so the list stays at the root with emptyMenu set.
		press(DOWN, DOWN, FIRE);
		assertTrue(App.instance.emptyMenu);
		assertTrue(ShopContent.isAtRoot());
		press(LEFT);
		assertEquals(0, App.instance.state);
	}

	@Test
	public void parseMenuNestsByTheDepthDigit() {
		ShopContent.parseMenu("/data/greetings.txt", "Поздравления");
		// A menu Vector holds its title at 0, its parent at 1 and its children from 2; here 20
		// elements means 18 children.
		Vector birthday = (Vector) ShopContent.rootScreens.elementAt(2);
		Vector holidays = (Vector) ShopContent.rootScreens.elementAt(3);
		assertEquals(4, ShopContent.rootScreens.size());
		assertEquals("День рождения", birthday.elementAt(0));
		assertSame(ShopContent.rootScreens, birthday.elementAt(1));
		Vector shortTexts = (Vector) birthday.elementAt(2);
		assertEquals(20, shortTexts.size());
		TextItem first = (TextItem) shortTexts.elementAt(2);
		assertEquals(101, first.id);
		assertEquals("С днём рождения!", first.text);
		assertEquals("Длинно", ((Vector) birthday.elementAt(3)).elementAt(0));
		assertEquals("8 Марта", ((Vector) holidays.elementAt(3)).elementAt(0));
	}

	@Test
	public void goBackFromATextListPopsOnTheSecondPress() {
		ShopContent.parseMenu("/data/friends.txt", "Друзьям");
		ShopContent.reset();
		ShopContent.goForward();
		ShopContent.goForward();
		assertFalse(ShopContent.popPending);
		ShopContent.goForward();
		// Entering the text list sets popPending, so the first goBack keeps stackIndex at 3 and
		// only the second pops to 2.
		assertTrue(ShopContent.popPending);
		ShopContent.setPosition(1);
		assertEquals(1, ShopContent.goForward());
		assertEquals("Проснись и улыбнись!", ShopContent.currentScreen().text);
		ShopContent.goBack();
		assertEquals(3, ShopContent.stackIndex);
		assertTrue(ShopContent.popPending);
		ShopContent.goBack();
		assertEquals(2, ShopContent.stackIndex);
		assertEquals("Привет", ShopContent.currentTitle());
		ShopContent.goBack();
		ShopContent.goBack();
		assertTrue(ShopContent.isAtRoot());
	}

	@Test
	public void zExitEndsTheMidlet() throws Exception {
		while (App.instance.state != 0)
			press(LEFT);
		open("Exit");
		// Waits until the emulator's current MIDlet is no longer SmsBox.
		await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof SmsBox));
	}
}
