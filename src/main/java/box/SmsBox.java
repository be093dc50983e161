/*
 * Serves as the MIDlet entry point. startApp shows a splash screen while it loads settings, the
 * unlock state, resources, stored SMS sections and the launch count, then hands the canvas to the
 * main App screen. The unlock state comes from a store holding the app name, which
 * verifyStoreRecord checks and saveStoreRecord writes.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import engine.Resources;
import platform.MainCanvas;

public class SmsBox extends MIDlet {
	public static boolean unlocked; //set on startup from the vote key or the stored record
	public static String storeName = RecordStorage.storePrefix + "Demo";
	/**
	 * -~~~5 evaluates to 6, since ~~~5 equals ~5, which is -6.
	 */
	public static int loadFlags = -~~~5;
	private boolean paused = false, exitRequested;
	public static SmsBox instance;

	protected final void startApp() {
		// After pauseApp, a later startApp is a resume, and this flag makes it skip
		// reinitialisation.
		if (paused) {
			paused = false;
			return;
		}
		
		instance = this;
		
		MainCanvas canvas = new MainCanvas();
		SplashScreen splash = new SplashScreen(canvas);
		try {
			splash.splashImage = Image.createImage("/logo-smsbox.png");
		} catch (IOException e) {};
		canvas.screen = splash;

		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
		// The first finishWait blocks until 2000 ms after scheduleDelay, so the logo shows at
		// least that long. The second delay then runs while loading proceeds, and the later
		// finishWait waits out whatever remains of it.
		splash.scheduleDelay(2000);
		splash.finishWait();
		try {
			splash.splashImage = Image.createImage("/splash.png");
			splash.scheduleDelay(2000);
		} catch (IOException e) {};
		AppSettings.loadProperties(this);

		ShopContent.checkAccessRecord();

		if ((AppSettings.voteKey != null) && (AppSettings.voteKey.compareTo("99") == 0))
			unlocked = true;
		else {
			unlocked = verifyStoreRecord();
		}
		
		try {
			Resources.load(loadFlags, "/data/", "ru");
		} catch (IOException e) {
		}

		// read sms codes
		ShopContent.smsRecords = new Vector();
		RecordStorage.loadSmsInfo(ShopContent.smsRecords);
		ShopContent.selectedNumber = RecordStorage.loadSelectedNumber();
		int cntRecords = ShopContent.smsRecords.size();
		// For every section whose name equals the selected number, numberIds receives the SMS code
		// of each stored record id. If several sections match, the last one wins; with none,
		// numberIds is left as it was.
		for (int i = 0 ; i < cntRecords ; i++) {
			Vector smsRecord = (Vector)ShopContent.smsRecords.elementAt(i);
			if (((String)smsRecord.elementAt(0)).compareTo(ShopContent.selectedNumber) == 0) {
				ShopContent.numberIds = new int[smsRecord.size() - 1];
				for (int j = 1 ; j < smsRecord.size() ; j++) {
					ShopContent.numberIds[j - 1] = RecordStorage.readSmsCode(((Integer)smsRecord.elementAt(j)).intValue());
				}
			}
		}
		
		ShopContent.launchCount = RecordStorage.bumpLaunchCounter();

		App mainMenu = new App(canvas);
		splash.finishWait();
		synchronized(canvas.screen) {
			canvas.getKeyStates();
			canvas.screen = mainMenu;
		}
	}

	protected final void pauseApp() {
		paused = true;
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void exitApp() {
		exitRequested = true;
		notifyDestroyed();
	}

	/**
	 * Returns true when the first enumerated record holds AppSettings.appName as UTF, and deletes
	 * the store when it holds some other value. An empty store throws at nextRecordId, so false is
	 * returned and the store is kept.
	 */
	public final static boolean verifyStoreRecord() {
		boolean ok = false;
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore(storeName, true);

			RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(re.nextRecordId()));
			DataInputStream dis = new DataInputStream(bais);

			String s = dis.readUTF();
			if ( s.compareTo(AppSettings.appName) == 0 )
			{
				ok = true;
			}

			recordStore.closeRecordStore();
			
			if ( !ok )
			{
				RecordStore.deleteRecordStore(storeName);
			}

		} catch (Throwable e) {
		}
		return ok;
	}

	/**
	 * Appends a record without clearing the store first.
	 */
	public final static void saveStoreRecord() {
		try {
			RecordStore recordStore;
			recordStore = RecordStore.openRecordStore(storeName, true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeUTF(AppSettings.appName);
			recordStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);

			recordStore.closeRecordStore();

		} catch (Throwable e) {
		}
	}
}
