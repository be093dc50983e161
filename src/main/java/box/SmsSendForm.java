/*
 * An SMS compose form that keeps a short history of recipient numbers in a record store. Modes 2,
 * 3 and 6 build a form with a phone field, a message field and a send button; mode 1 is a picker
 * list of past numbers that writes the choice back into App.instance.sendForm. Sending saves the
 * number to history and hands phone and text to an SmsSender. recordSent and cancelSend both
 * return the canvas to state 8, and in mode 2 recordSent also logs the message into ShopContent's
 * per-number lists.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import engine.TextUtil;
import platform.MainCanvas;

final class SmsSendForm extends Form implements sms.SmsListener, CommandListener, ItemCommandListener {
	private sms.SmsSender sender;
	public TextField phoneField;
	public TextField textField;
	public List phoneList;
	private static String storeName;
	private StringItem sendItem;
	public byte mode;
	private Command backCommand;
	private Command sendCommand;
	private Command historyCommand;
	/**
	 * Set while a send is in progress: send and commandAction ignore input while it is true, and
	 * recordSent or cancelSend clear it.
	 */
	private boolean sending;
	/**
	 * Holds recipient numbers, oldest first and at most five; a mode 1 picker shares this same
	 * Vector with the form that opened it.
	 */
	private Vector history;

	static {
		storeName = new StringBuffer().append(RecordStorage.storePrefix).append("Phone").toString();
	}

	public SmsSendForm(String title, byte mode) {
		super(title);
		this.mode = mode;

		// Mode 1 defers buildUi because its list is built from history, which the caller must
		// assign first.
		if (mode != 1) {
			buildUi();
		}
	}

	private void buildUi() {
		switch (mode) {
			case 2:
			case 3:
			case 6: {
				sender = new sms.SmsSender(this);
				phoneField = new TextField(TextUtil.translate("To:"), null, 15, TextField.PHONENUMBER);
				historyCommand = new Command("Последние номера", Command.BACK, 0);
				phoneField.addCommand(historyCommand);
				append(phoneField);
				phoneField.setItemCommandListener(this);

				// In mode 3 the text field is never appended, so its content comes only from
				// setMessageText.
				if (mode == 3) {
					textField = new TextField("Hidden", null, 1000, TextField.ANY);
				} else {
					textField = new TextField(TextUtil.translate("Text:"), null, 1000, TextField.ANY);
					append(textField);
				}

				sendCommand = new Command(TextUtil.translate("Send"), Command.ITEM, 0);
				backCommand = new Command(TextUtil.translate("Back"), Command.BACK, 0);
				addCommand(sendCommand);
				addCommand(backCommand);

				sendItem = new StringItem("", TextUtil.translate("Send"), Item.BUTTON);
				sendItem.setLayout(Item.LAYOUT_CENTER);
				append(sendItem);
				sendItem.setDefaultCommand(sendCommand);
				sendItem.setItemCommandListener(this);
				loadHistory();
				setCommandListener(this);
				break;
			}

			case 1: {
				int count = history.size();
				String[] items = new String[count];
				int index = 0;

				// The list shows the newest number first: history a, b, c gives items c, b, a.
				while (index < count) {
					items[index] = (String) history.elementAt(count - 1 - index);
					index++;
				}

				phoneList = new List("Выберите номер", List.IMPLICIT, items, null);
				sendCommand = new Command("Вставить", Command.OK, 0);
				backCommand = new Command("Назад", Command.BACK, 0);
				phoneList.addCommand(sendCommand);
				phoneList.addCommand(backCommand);
				phoneList.setCommandListener(this);
			}
		}
	}

	public final void show(MIDlet midlet) {
		switch (mode) {
			case 1:
				Display.getDisplay(midlet).setCurrent(phoneList);
				break;

			case 2:
			case 3:
			case 6:
				Display.getDisplay(midlet).setCurrent(this);
				break;
		}

		append(" ");
		delete(size() - 1);
	}

	public final void setMessageText(String text) {
		textField.setString(text);
	}

	private void setPhone(String phone) {
		phoneField.setString(phone);
	}

	private void loadHistory() {
		history = new Vector(6);
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(storeName, true);

			// Only the first record is read, and it holds up to five UTF strings. If it holds
			// fewer, readUTF throws, the catch closes the store and the numbers already read are
			// kept.
			if (rs.getNumRecords() > 0) {
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
				DataInputStream dis = new DataInputStream(bais);
				int i = 0;

				while (i < 5) {
					history.addElement(dis.readUTF());
					i++;
				}
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException ex2) {
			} catch (RecordStoreException ex2) {
			}
		}

		if (history.size() != 0) {
			phoneField.setString((String) history.elementAt(history.size() - 1));
		}
	}

	private void saveHistory() {
		// Drops the oldest number when five are stored, before the duplicate check, then appends
		// the current number only if it is not already present.
		if (history.size() >= 5) {
			history.removeElementAt(0);
		}

		int size = history.size();
		boolean exists = false;
		int i = 0;

		while (i < size) {
			if (((String) history.elementAt(i)).compareTo(phoneField.getString()) == 0) {
				exists = true;
			}

			i++;
		}

		if (!exists) {
			history.addElement(phoneField.getString());
		}

		RecordStore rs = null;

		try {
			// The store is deleted and recreated so the new record is its only one; any exception
			// only closes the store, and nothing is retried.
			RecordStore.deleteRecordStore(storeName);
			rs = RecordStore.openRecordStore(storeName, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int count = history.size();
			int index = 0;

			while (index < count) {
				dos.writeUTF((String) history.elementAt(index));
				index++;
			}

			rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException ex2) {
			} catch (RecordStoreException ex2) {
			}
		}
	}

	private void send() {
		// Input is ignored while a send is running or when no number has been entered; history is
		// saved before the message goes out, whatever the outcome of the send.
		if (sending || phoneField.getString().equals("")) {
			return;
		}

		sending = true;
		saveHistory();

		// The third argument is true only while sender.started is still false.
		if (!sender.started) {
			sender.send(phoneField.getString(), textField.getString(), true);
			return;
		}

		sender.send(phoneField.getString(), textField.getString(), false);
	}

	public final void commandAction(Command cmd, Item item) {
		commandAction(cmd, this);
	}

	public final void commandAction(Command cmd, Displayable screen) {
		if (sending) {
			return;
		}

		if (cmd == sendCommand) {
			switch (mode) {
				case 1:
					if (phoneList.size() != 0) {
						App.instance.sendForm.setPhone(phoneList.getString(phoneList.getSelectedIndex()));
					}

					App.instance.sendForm.show(SmsBox.instance);
					break;

				case 2:
				case 3:
				case 6:
					send();
					break;
			}

			return;
		}

		if (cmd == backCommand) {
			switch (mode) {
				case 1:
					App.instance.sendForm.show(SmsBox.instance);
					break;

				case 2:
				case 3:
				case 6:
					// Back from mode 2 sets state 2 and back from mode 6 sets state 25; mode 3
					// keeps the current state before the canvas is shown again.
					if (mode == 2) {
						App.instance.setState((byte) 2);
					} else if (mode == 6) {
						App.instance.setState((byte) 25);
					}

					MainCanvas.instance.reset();
					MainCanvas.show(SmsBox.instance);
					break;
			}

			return;
		}

		if (cmd == historyCommand) {
			// The picker is created in mode 1, given this form's history Vector, and only then
			// built.
			SmsSendForm sendForm = new SmsSendForm(TextUtil.translate("Sending"), (byte) 1);
			sendForm.history = history;
			sendForm.buildUi();
			sendForm.show(SmsBox.instance);
			return;
		}

		if ((mode == 1) && (cmd == List.SELECT_COMMAND)) {
			App.instance.sendForm.setPhone(phoneList.getString(phoneList.getSelectedIndex()));
			App.instance.sendForm.show(SmsBox.instance);
		}
	}

	public final void awaitResult() {
		App.instance.setState((byte) 11);
		App.instance.paintPending = true;
		MainCanvas.instance.reset();
		MainCanvas.show(SmsBox.instance);

		// Spins until a paint clears paintPending, so the canvas has painted state 11 before start
		// makes the progress bar the current screen.
		while (App.instance.paintPending) {
			Thread.yield();
		}

		App.progressBar.start();
	}

	public final void recordSent() {
		sending = false;
		App.instance.sendFailed = false;

		switch (mode) {
			case 2: {
				long timestamp = System.currentTimeMillis() / 1000L;
				int itemId;

				// The item id comes from the current screen while the shop content is not ready,
				// and from the selected item's code once it is.
				if (!ShopContent.ready) {
					itemId = ShopContent.currentScreen().id;
				} else {
					itemId = ShopContent.itemCodes[ShopContent.selectedItem];
				}

				// In each smsRecords entry, element 0 is a phone number and the remaining elements
				// are Integer record ids, so every entry adds its size minus 1 to the total.
				int totalSms = 0;
				int count = ShopContent.smsRecords.size();
				int i = 0;

				while (i < count) {
					totalSms += ((Vector) ShopContent.smsRecords.elementAt(i)).size() - 1;
					i++;
				}

				// At exactly 100 logged messages, the oldest id of the first entry is removed and
				// its record deleted; an entry holding only that id is dropped whole.
				if (totalSms == 100) {
					Vector first = (Vector) ShopContent.smsRecords.elementAt(0);
					int deletedId = ((Integer) first.elementAt(1)).intValue();

					if (first.size() == 2) {
						ShopContent.smsRecords.removeElementAt(0);
					} else {
						first.removeElementAt(1);
					}

					RecordStorage.deleteSmsRecord(deletedId);
				}

				int recordId = RecordStorage.addSmsRecord(itemId, textField.getString(), timestamp);

				// A negative id means the record was not added, so the in-memory lists stay
				// unchanged but are still saved below.
				if (recordId > -1) {
					int phoneCount = ShopContent.smsRecords.size();
					boolean found = false;
					int index = 0;

					while (index < phoneCount) {
						Vector entry = (Vector) ShopContent.smsRecords.elementAt(index);

						if (((String) entry.elementAt(0)).compareTo(phoneField.getString()) == 0) {
							// The matching entry is moved to the end with the new id appended,
							// which keeps smsRecords ordered by most recent send.
							ShopContent.smsRecords.removeElementAt(index);
							entry.addElement(new Integer(recordId));
							ShopContent.smsRecords.addElement(entry);
							found = true;

							// When this number is the currently selected one, numberIds is copied
							// into an array one element longer and the item id fills the last
							// slot.
							if (ShopContent.selectedNumber.compareTo(phoneField.getString()) == 0) {
								int[] oldIds = ShopContent.numberIds;
								ShopContent.numberIds = new int[oldIds.length + 1];
								int j = 0;

								while (j < oldIds.length) {
									ShopContent.numberIds[j] = oldIds[j];
									j++;
								}

								ShopContent.numberIds[ShopContent.numberIds.length - 1] = itemId;
							}

							break;
						}

						index++;
					}

					if (!found) {
						Vector entry = new Vector();
						entry.addElement(phoneField.getString());
						entry.addElement(new Integer(recordId));
						ShopContent.smsRecords.addElement(entry);
					}

					// Once the shop content is ready, a number that differs from selectedSection
					// raises pendingLimit, and a matching one increments selectedItem.
					if (ShopContent.ready) {
						if (ShopContent.selectedSection.compareTo(phoneField.getString()) != 0) {
							ShopContent.pendingLimit++;
						} else {
							ShopContent.selectedItem++;
						}
					}
				}

				RecordStorage.saveSmsInfo(ShopContent.smsRecords);

				if (ShopContent.ready) {
					ShopContent.loadItemLists();
				}
			}
		}

		// Every mode ends here: the canvas returns to state 8 as the current screen and the
		// progress bar reference is dropped.
		App.instance.setState((byte) 8);
		MainCanvas.instance.screen = App.instance;
		App.progressBar = null;
	}

	public final void cancelSend() {
		sending = false;
		// Takes the same return path as recordSent, but sets sendFailed and logs nothing.
		App.instance.sendFailed = true;
		App.instance.setState((byte) 8);
		MainCanvas.instance.screen = App.instance;
		App.progressBar = null;
	}
}
