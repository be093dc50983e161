package box;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import platform.MainCanvas;

/**
 * Starts SmsBox as the phone does, in MicroEmulator without a window, and presses its keys.
 */
final class Phone {
	/**
	 * Negative device key codes, given to the emulator's display as they are.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	static void start() throws Exception {
		// Headless, at the 240 x 320 the App draws for, with the project's JAD as properties.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/SmsBox.jad", "box.SmsBox"});
		awaitMenu();
	}

	/** Starts SmsBox again on the same record stores, after its Exit. */
	static void restart() throws Exception {
		// Cleared so awaitMenu waits for the new App, not the old one.
		App.instance = null;
		Field common = Common.class.getDeclaredField("instance");
		common.setAccessible(true);
		((Common) common.get(null)).initMIDlet(true);
		awaitMenu();
	}

	static void awaitMenu() {
		// Ready once the App is the canvas's screen and in the main menu.
		await(() -> App.instance != null && MainCanvas.instance.screen == App.instance && App.instance.state == 0);
	}

	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(key);
			// 100 ms on each side, longer than a 40 ms frame, so each press is read on its own.
			Thread.sleep(100);
			display.keyReleased(key);
			Thread.sleep(100);
		}
	}

	/** Chooses a main menu entry by its key. */
	static void open(String entry) throws InterruptedException {
		// The main menu opens at its top row; an entry at row 0 or missing takes no DOWN.
		for (int i = App.instance.menu.indexOf(entry); i > 0; i--)
			press(DOWN);
		press(FIRE);
	}

	/** Chooses a command of the send form, as its soft key does. */
	static void command(Object form, String field) throws Exception {
		Field command = SmsSendForm.class.getDeclaredField(field);
		command.setAccessible(true);
		((SmsSendForm) form).commandAction((Command) command.get(form), App.instance.sendForm);
	}

	/** Fills the number into the open send form and chooses Send; waits for the result. */
	static void send(String number) throws Exception {
		await(() -> Display.getDisplay(SmsBox.instance).getCurrent() == App.instance.sendForm);
		App.instance.sendForm.phoneField.setString(number);
		command(App.instance.sendForm, "sendCommand");
		await(() -> App.instance.state == 8);
	}

	static void await(BooleanSupplier condition) {
		// Gives up after 15 seconds, naming the state and screen it stuck in.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in state " + App.instance.state + " on " + MainCanvas.instance.screen);
			Thread.yield();
		}
	}
}
