/*
 * Drives the SMS sending flow through the emulated phone with the Phone helpers and checks what
 * results: the line the Connection stub adds to SENT, the sections in ShopContent.smsRecords and
 * RecordStorage, and the send form's saved number history. Tests share App.instance, ShopContent
 * and storage, and later tests rely on numbers sent by earlier ones.
 */
package box;

import static box.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/**
 * Name order is needed: bRecentNumbersFillTheForm expects the three numbers aSendATextAndFail
 * tried, and each test starts on the screen the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void aSendATextAndFail() throws Exception {
		open("Texts");
		press(FIRE, FIRE, FIRE, FIRE);
		press(FIRE);
		send("9161112233");
		assertFalse(App.instance.sendFailed);
		assertEquals("9161112233: С днём рождения!", Connection.SENT.get(Connection.SENT.size() - 1));
		// A section is a Vector of the number followed by Integer record ids; the id here reads
		// back code 101.
		Vector entry = (Vector) ShopContent.smsRecords.lastElement();
		assertEquals("9161112233", entry.elementAt(0));
		assertEquals(101, RecordStorage.readSmsCode(((Integer) entry.elementAt(1)).intValue()));
		Vector stored = new Vector();
		RecordStorage.loadSmsInfo(stored);
		assertEquals(1, stored.size());
		press(FIRE);
		assertEquals(2, App.instance.state);

		press(FIRE);
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == App.instance.sendForm);
		assertEquals("9161112233", App.instance.sendForm.phoneField.getString());
		// With the number cleared the send command keeps state 2; nothing here waits on a
		// condition, so the sleep gives the command time to be handled.
		App.instance.sendForm.phoneField.setString("");
		command(App.instance.sendForm, "sendCommand");
		Thread.sleep(300);
		assertEquals(2, App.instance.state);
		send("777");
		// The stub Connection rejects numbers of six digits or fewer unless PAID is set, so "777"
		// fails and SENT stays at one line.
		assertTrue(App.instance.sendFailed);
		assertEquals(1, Connection.SENT.size());
		press(FIRE);
	}

	@Test
	public void bRecentNumbersFillTheForm() throws Exception {
		press(FIRE);
		send("9165554433");
		press(FIRE, FIRE);
		SmsSendForm form = App.instance.sendForm;
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == form);
		command(form, "historyCommand");
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() instanceof List);
		List list = (List) Display.getDisplay(SmsBox.instance).getCurrent();
		// The list is newest first and holds "777" although its send failed; DOWN, DOWN then picks
		// index 2.
		assertEquals("9165554433", list.getString(0));
		assertEquals("777", list.getString(1));
		assertEquals("9161112233", list.getString(2));
		press(DOWN, DOWN, FIRE);
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == form);
		assertEquals("9161112233", form.phoneField.getString());
		command(form, "backCommand");
		// Backs out until state 0 so the next test's open starts from there.
		while (App.instance.state != 0)
			press(LEFT);
	}

	@Test
	public void cTellAFriend() throws Exception {
		open("Tell a friend");
		send("9160000001");
		assertEquals("9160000001: " + AppSettings.friendSms + " http://localhost/smsbox", Connection.SENT.get(Connection.SENT.size() - 1));
		press(FIRE);
		assertEquals(0, App.instance.state);
	}

	@Test
	public void dRecordSentDropsTheOldestAndMovesTheNumberLast() throws Exception {
		// Before the send the sections hold 1 + 97 + 2 = 100 ids; afterwards the oldest section is
		// gone, its record reads code 0, and 222222222 is last with 97 + 1 = 98 ids, 99 elements
		// with the number, so the total is again 100.
		ShopContent.smsRecords = new Vector();
		int oldest = RecordStorage.addSmsRecord(1, "old", 0);
		ShopContent.smsRecords.addElement(entry("111111111", 1, oldest));
		ShopContent.smsRecords.addElement(entry("222222222", 97, 1000));
		ShopContent.smsRecords.addElement(entry("333333333", 2, 2000));
		ShopContent.selectedNumber = "222222222";
		ShopContent.numberIds = new int[] {5};
		ShopContent.parseMenu("/data/friends.txt", "Друзьям");
		ShopContent.reset();
		ShopContent.goForward();
		ShopContent.goForward();
		ShopContent.goForward();
		SmsSendForm form = new SmsSendForm("t", (byte) 2);
		form.phoneField.setString("222222222");
		form.setMessageText("Доброе утро!");
		form.recordSent();
		assertEquals(2, ShopContent.smsRecords.size());
		assertEquals("333333333", ((Vector) ShopContent.smsRecords.elementAt(0)).elementAt(0));
		Vector moved = (Vector) ShopContent.smsRecords.elementAt(1);
		assertEquals("222222222", moved.elementAt(0));
		assertEquals(99, moved.size());
		assertEquals(0, RecordStorage.readSmsCode(oldest));
		assertArrayEquals(new int[] {5, 201}, ShopContent.numberIds);
		press(FIRE);
	}

	/**
	 * Builds a section: the number, then count consecutive Integer ids from firstId.
	 */
	private static Vector entry(String number, int count, int firstId) {
		Vector entry = new Vector();
		entry.addElement(number);
		for (int i = 0; i < count; i++)
			entry.addElement(new Integer(firstId + i));
		return entry;
	}

	@Test
	public void eSaveHistoryKeepsFiveWithoutDuplicates() throws Exception {
		// saveHistory is private, so it is called through reflection; each new form reads the
		// saved history back.
		Method save = SmsSendForm.class.getDeclaredMethod("saveHistory");
		save.setAccessible(true);
		SmsSendForm form = new SmsSendForm("t", (byte) 2);
		for (int i = 1; i <= 6; i++) {
			form.phoneField.setString("90000000" + i);
			save.invoke(form);
		}
		// After six saves only the last five remain, in the order saved.
		assertEquals("[900000002, 900000003, 900000004, 900000005, 900000006]", history(new SmsSendForm("t", (byte) 2)).toString());
		form.phoneField.setString("900000006");
		save.invoke(form);
		// Saving 900000006 again leaves no second copy, and the expected list is four long,
		// without 900000002.
		assertEquals("[900000003, 900000004, 900000005, 900000006]", history(new SmsSendForm("t", (byte) 2)).toString());
	}

	private static Vector history(SmsSendForm form) throws Exception {
		Field history = SmsSendForm.class.getDeclaredField("history");
		history.setAccessible(true);
		return (Vector) history.get(form);
	}
}
