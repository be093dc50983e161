/*
 * Covers payment and the trial limit on an emulated phone whose SMS result follows
 * Connection.PAID. Tests run in name order and share launches and record stores: b needs the count
 * left by a, and c relies on the restart.
 */
package box;

import static box.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Common;
import org.microemu.cldc.sms.Connection;
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * The form is prefilled with the short number, and the first release code is sent; FIRE then
	 * dismisses state 8.
	 */
	private static void payFirstRelease() throws Exception {
		open("Payment");
		assertEquals(7, App.instance.state);
		assertArrayEquals(new String[] {"SmsBox на месяц", "SmsBox навсегда"}, App.instance.items());
		press(FIRE);
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == App.instance.sendForm);
		assertEquals("1121", App.instance.sendForm.phoneField.getString());
		command(App.instance.sendForm, "sendCommand");
		await(() -> App.instance.state == 8);
		press(FIRE);
	}

	@Test
	public void aUnpaidPaymentStaysLocked() throws Exception {
		payFirstRelease();
		assertTrue(App.instance.sendFailed);
		assertFalse(SmsBox.unlocked);
		assertTrue(App.instance.menu.contains("Payment"));
		assertTrue(Connection.SENT.isEmpty());
	}

	@Test
	public void bTrialAsksForPaymentFromTheFourthStart() throws Exception {
		// Launches 1 to 3 reach the send form, then exit and restart, which raises launchCount;
		// launch 4 gets payment instead.
		for (int launch = 1; launch <= 4; launch++) {
			assertEquals(launch, ShopContent.launchCount);
			open("Texts");
			press(FIRE, FIRE, FIRE, FIRE, FIRE);
			if (launch == 4) {
				assertEquals(7, App.instance.state);
				press(LEFT);
			} else {
				await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == App.instance.sendForm);
				command(App.instance.sendForm, "backCommand");
				while (App.instance.state != 0)
					press(LEFT);
				open("Exit");
				restart();
			}
		}
	}

	@Test
	public void cPaidPaymentUnlocksForGood() throws Exception {
		Connection.PAID = true;
		payFirstRelease();
		assertEquals("1121: BOX 1", Connection.SENT.get(0));
		assertTrue(SmsBox.unlocked);
		assertFalse(App.instance.menu.contains("Payment"));
		open("Exit");
		// After the restart the unlock is still set, read back from the store record.
		restart();
		assertTrue(SmsBox.unlocked);
	}

	@Test
	public void dStoreRecordAndLaunchCounterRules() throws Exception {
		// A missing store fails verification, and so does a record holding another name;
		// afterwards the store has no records.
		RecordStore.deleteRecordStore(SmsBox.storeName);
		assertFalse(SmsBox.verifyStoreRecord());
		RecordStore other = RecordStore.openRecordStore(SmsBox.storeName, true);
		byte[] name = {0, 5, 'O', 't', 'h', 'e', 'r'};
		other.addRecord(name, 0, name.length);
		other.closeRecordStore();
		assertFalse(SmsBox.verifyStoreRecord());
		assertEquals(0, RecordStore.openRecordStore(SmsBox.storeName, true).getNumRecords());

		RecordStorage.deleteStore(RecordStorage.storePrefix + "Shop");
		// The launch counter rises from 1 to 4 and then stays at 4.
		for (int count : new int[] {1, 2, 3, 4, 4})
			assertEquals(count, RecordStorage.bumpLaunchCounter());
	}

	@Test
	public void eReleasesStopAtTheFirstMissingPair() throws Exception {
		Field common = Common.class.getDeclaredField("instance");
		Field field = Common.class.getDeclaredField("jad");
		common.setAccessible(true);
		field.setAccessible(true);
		Attributes jad = ((java.util.jar.Manifest) field.get(common.get(null))).getMainAttributes();
		// Without Release-Code-1 the release list stops at once and payment is off; with both
		// codes but no Payment-Text there are 2 releases and payment is still off.
		jad.remove(new Attributes.Name("Release-Code-1"));
		AppSettings.loadProperties(SmsBox.instance);
		assertEquals(0, AppSettings.getReleaseCount());
		assertFalse(AppSettings.paymentEnabled);
		jad.putValue("Release-Code-1", "BOX 1");
		jad.remove(new Attributes.Name("Payment-Text"));
		AppSettings.loadProperties(SmsBox.instance);
		assertEquals(2, AppSettings.getReleaseCount());
		assertFalse(AppSettings.paymentEnabled);
	}
}
