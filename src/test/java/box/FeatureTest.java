/*
 * Checks the event of the day against today's line in the month file. Split on '~', the line gives
 * the title as field 1 and an id as field 3, and a menu file must contain "00<id>~<text>~". The
 * event is then sent through the form, and cancelling or finishing returns to state 25. Tests run
 * in name order on one emulated phone.
 */
package box;

import static box.Phone.*;
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

import engine.Resources;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeatureTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void aEventOfTheDayIsShownAndSent() throws Exception {
		open("Event of the day");
		assertEquals(25, App.instance.state);
		Calendar today = Calendar.getInstance();
		String month = Resources.readText("/data/featureText/" + (today.get(Calendar.MONTH) + 1) + ".txt").toString();
		String line = month.split("\r\n")[today.get(Calendar.DAY_OF_MONTH) - 1];
		assertEquals(line.split("~")[1], ShopContent.featureTitle);
		String id = line.split("~")[3];
		String menus = Resources.readText("/data/greetings.txt").toString() + Resources.readText("/data/friends.txt");
		assertTrue(menus.contains("00" + id + "~" + ShopContent.featureText + "~"));

		press(FIRE);
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == App.instance.sendForm);
		// The form's back command leaves state 25 in place.
		command(App.instance.sendForm, "backCommand");
		assertEquals(25, App.instance.state);
		press(FIRE);
		send("9164444444");
		// The emulator records each sent message as "number: text".
		assertEquals("9164444444: " + ShopContent.featureText, Connection.SENT.get(0));
		// FIRE on the result screen returns to the recorded state 25.
		press(FIRE);
		assertEquals(25, App.instance.state);
	}

	@Test
	public void bTextsAreParsedAgainAfterTheEvent() throws Exception {
		press(LEFT);
		open("Texts");
		press(FIRE, FIRE, FIRE, FIRE);
		assertEquals(2, App.instance.state);
		assertEquals("С днём рождения!", ShopContent.currentScreen().text);
		press(LEFT, LEFT, LEFT, LEFT, LEFT);
	}

	@Test
	public void cAnIdWithoutATextKeepsTheTitle() throws Exception {
		FileList catalogue = ShopContent.mainList;
		// A list whose files contain no such id leaves featureText null; the catalogue is restored
		// at the end.
		ShopContent.mainList = new FileList("/data/none.lst");
		open("Event of the day");
		assertEquals(25, App.instance.state);
		assertNotEquals("Sobitie", ShopContent.featureTitle);
		assertNull(ShopContent.featureText);
		press(LEFT);
		assertEquals(0, App.instance.state);
		ShopContent.mainList = catalogue;
	}
}
