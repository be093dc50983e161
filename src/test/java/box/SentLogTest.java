/*
 * Checks the sent log: numbers listed under "Sent", the texts kept for each, resending one, the
 * selected number surviving a restart, and RecordStorage saving and loading sections unchanged.
 * Tests run in name order and share the app and storage.
 */
package box;

import static box.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SentLogTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void aSentLogListsTheNumbersAndSendsAgain() throws Exception {
		open("Texts");
		press(DOWN, FIRE, FIRE, FIRE, FIRE, FIRE);
		send("9161111111");
		press(FIRE, LEFT, DOWN, FIRE, FIRE);
		send("9161111111");
		press(FIRE, LEFT, LEFT, DOWN, FIRE, FIRE, FIRE);
		send("9162222222");
		press(FIRE, LEFT, LEFT, LEFT, LEFT, LEFT);
		open("Sent");
		// 9161111111 was sent to twice but is listed once.
		assertArrayEquals(new String[] {"9161111111", "9162222222"}, App.instance.items());
		press(FIRE);
		assertEquals(4, App.instance.state);
		assertArrayEquals(new String[] {"Проснись и улыбнись!", "Доброе утро! Хорошего дня!"}, App.instance.items());
		press(DOWN, FIRE);
		assertEquals(2, App.instance.state);
		press(FIRE);
		send("9161111111");
		// Fourth line in SENT, after the three sends above.
		assertEquals("9161111111: Доброе утро! Хорошего дня!", Connection.SENT.get(3));
		press(FIRE, LEFT);
		assertEquals("Доброе утро! Хорошего дня!", App.instance.items()[0]);
		assertEquals(3, App.instance.items().length);
	}

	@Test
	public void bSelectedNumberMarksItsTextsAfterARestart() throws Exception {
		// RIGHT stores the number, which loadSelectedNumber reads back.
		press(RIGHT);
		assertEquals("9161111111", RecordStorage.loadSelectedNumber());
		press(LEFT, LEFT);
		open("Exit");
		// After the restart selectedNumber comes back from storage, and texts sent to it carry a
		// "* " mark while texts in the other section do not.
		Phone.restart();
		assertEquals("9161111111", ShopContent.selectedNumber);
		open("Texts");
		press(DOWN, FIRE, FIRE, FIRE);
		assertArrayEquals(new String[] {"* Доброе утро! Хорошего дня!", "* Проснись и улыбнись!"}, App.instance.items());
		press(LEFT, DOWN, FIRE);
		assertArrayEquals(new String[] {"Спокойной ночи!", "Сладких снов!"}, App.instance.items());
	}

	@Test
	public void cSmsInfoRoundTripAndItemListsNewestFirst() {
		Vector saved = ShopContent.smsRecords;
		ShopContent.smsRecords = new Vector();
		Vector section = new Vector();
		section.addElement("9163333333");
		// Codes 7 then 8 are added in that order, so loadItemLists, listing the selected section
		// newest first, gives second, first and 8, 7.
		section.addElement(new Integer(RecordStorage.addSmsRecord(7, "first", 1)));
		section.addElement(new Integer(RecordStorage.addSmsRecord(8, "second", 2)));
		ShopContent.smsRecords.addElement(section);
		// The first section kept from the earlier tests is added too, so the round trip covers
		// more than one section.
		ShopContent.smsRecords.addElement(saved.elementAt(0));
		RecordStorage.saveSmsInfo(ShopContent.smsRecords);
		Vector loaded = new Vector();
		RecordStorage.loadSmsInfo(loaded);
		assertEquals(ShopContent.smsRecords, loaded);
		ShopContent.smsRecords = loaded;
		ShopContent.selectedSection = "9163333333";
		ShopContent.loadItemLists();
		assertArrayEquals(new String[] {"second", "first"}, ShopContent.itemNames);
		assertArrayEquals(new int[] {8, 7}, ShopContent.itemCodes);
	}

	@Test
	public void dLoadSelectedNumberIsEmptyWhenNothingWasSaved() {
		// With the store deleted, loadSelectedNumber gives an empty string rather than null.
		RecordStorage.deleteStore(RecordStorage.storePrefix + "SelNum");
		assertEquals("", RecordStorage.loadSelectedNumber());
	}
}
