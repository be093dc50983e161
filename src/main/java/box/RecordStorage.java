/*
 * Persists small app values in separate MIDP record stores whose names all begin with storePrefix:
 * a launch counter, the selected number, SMS sections and single SMS records. Single-value stores
 * are rewritten by deleting the store, reopening it (which creates it) and adding one record, so
 * readers can take the first enumerated record. Section records hold record ids from the SMS
 * store, so loadSmsInfo and readSmsRecord or readSmsCode are used together to resolve them.
 * Failures are swallowed, and callers get a default value instead.
 */
package box;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
	public static String storePrefix = "Trax";
	
	/**
	 * Returns the launch number, which stops growing at 4. The stored value is rewritten only
	 * while the new count is below 4, so the store keeps 3 once reached and successive launches
	 * return 1, 2, 3, 4, 4, and so on. A missing or unreadable store counts as 0.
	 */
	public static int bumpLaunchCounter() {
		int count = 0;
		RecordStore storage = null;
		try {
			storage = openStore( storePrefix + "Shop" );
			RecordEnumeration re = storage.enumerateRecords(null, null, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			count = dis.readInt();
			closeStore( storage );
		} catch (Throwable ignore) {
			closeStore( storage );
		}
		count++;
		if (count < 4) {
			try {
				deleteStore( storePrefix + "Shop" );
				storage = openStore( storePrefix + "Shop" );
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeInt( count );
				storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				closeStore(storage);
			} catch (Throwable ignore) {
				closeStore( storage );
			}
		}
		return count;
	}

    /**
     * Returns an empty string when the store is missing or empty, because nextRecord then throws
     * and smsStr keeps its initial value.
     */
    public static String loadSelectedNumber() {
    	String smsStr = "";
    	RecordStore storage = null;
    	try {
    		storage = openStore( storePrefix + "SelNum" );
			RecordEnumeration re = storage.enumerateRecords(null, null, true);
			ByteArrayInputStream bais = new ByteArrayInputStream(re.nextRecord());
			DataInputStream dis = new DataInputStream(bais);
			smsStr = dis.readUTF();
			closeStore( storage );
		} catch (Throwable ignore) {
			closeStore( storage );
		}
    	return smsStr;    	
    }

    public static void saveSelectedNumber(String selNum) {
    	RecordStore storage = null;
    	try {
    		// Deleting first leaves exactly one record in the store, the one loadSelectedNumber
    		// reads back.
    		deleteStore( storePrefix + "SelNum" );
    		storage = openStore( storePrefix + "SelNum" );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(selNum);
			storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			closeStore(storage);
		} catch (Throwable ignore) {
			closeStore( storage );
		}
    }

    public static void deleteStore(String name) {
    	try {
    		RecordStore.deleteRecordStore(name);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Creates the store when it is absent. Returns null on failure, so the caller's next call on
     * it throws and lands in its catch block.
     */
    private static RecordStore openStore ( String name ) {
		try {
			return RecordStore.openRecordStore( name, true );
		} catch ( Exception e ) {
			return null;
		}
    }
    
    /**
     * Swallows every exception, including the NullPointerException from a null store, so catch
     * blocks can call it with whatever openStore returned.
     */
    private static void closeStore ( RecordStore storage ) {
		try {
			storage.closeRecordStore();
		} catch ( Exception ignore ) {
		}    	
    }
    
    /**
     * Writes one record per section: the name as UTF, then section.size() (which counts the name
     * slot), then each following element as an int. For example, section ["x", 5, 9] is written as
     * "x", 3, 5, 9. Sections are taken by index from ShopContent.smsRecords, for indices below
     * sms.size().
     */
    public static void saveSmsInfo(Vector sms) {
    	RecordStore storage = null;
    	try {
    		deleteStore( storePrefix + "SMSInf" );
    		storage = openStore( storePrefix + "SMSInf" );
			int cntSections = sms.size();
			for (int i = 0 ; i < cntSections ; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				Vector section = (Vector)ShopContent.smsRecords.elementAt(i);
				dos.writeUTF((String)section.elementAt(0));
				int smsCnt = section.size();
				dos.writeInt(smsCnt);
				for (int j = 1 ; j < smsCnt ; j++) {
					int buf = ((Integer)section.elementAt(j)).intValue();
					dos.writeInt(buf);
				}
				storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			}
			closeStore( storage );
		} catch (Exception e) {
			closeStore( storage );
			e.printStackTrace();
		}
    }

    /**
     * Puts each record before those read so far, reversing the enumeration's order. The stored
     * count includes the name slot, so count - 1 ids are read:
     * a section saved with count 3 yields two ids.
     */
    public static void loadSmsInfo(Vector sms) {
    	RecordStore storage = null;
    	try {
    		storage = openStore( storePrefix + "SMSInf" );
			RecordEnumeration re = storage.enumerateRecords(null, null, true);
			try {
				while ( re.hasNextElement() )
				{
					int recordID = re.nextRecordId();
					ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(recordID));
					DataInputStream dis = new DataInputStream(bais);
					Vector section = new Vector();
					String sectionName = dis.readUTF();
					section.addElement(sectionName);
					int smsCount = dis.readInt();
					for (int i = 1 ; i < smsCount ; i++) {
						Integer buf = new Integer(dis.readInt());
						section.addElement(buf);
					}
					sms.insertElementAt(section, 0);
				}
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
			}
			closeStore( storage );
		} catch (Exception e) {
			closeStore( storage );
			e.printStackTrace();
		}
    }
    
    /**
     * The record layout is int code, long size, then UTF section, which is the order readSmsRecord
     * and readSmsCode read it back in. Returns the new record id, or -1 on any failure.
     */
    public static int addSmsRecord(int code, String section, long size) {
    	RecordStore storage = null;
    	try {
    		storage = openStore( storePrefix + "SMS" );
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeInt(code);
			dos.writeLong(size);
			dos.writeUTF(section);
			int index = storage.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			closeStore(storage);
			return index;
		} catch (Exception e) {
			closeStore( storage );
			return -1;
		}
    }
    
    /**
     * An unknown id is ignored.
     */
    public static void deleteSmsRecord(int index) {
    	RecordStore storage = null;
    	try {
    		storage = openStore( storePrefix + "SMS" );
			try {
				storage.deleteRecord(index);
			} catch (InvalidRecordIDException e) {								
			}
			closeStore( storage );
		} catch (Exception e) {
			closeStore( storage );
		}    	
    }
    
    /**
     * Fills slot offset of each array from the record. If the id is unknown or reading fails,
     * those slots keep their previous contents.
     */
    public static void readSmsRecord(int index, String[] name, int[] code, long[] size, int offset) {
    	RecordStore storage = null;
    	try {
    		storage = openStore( storePrefix + "SMS" );
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				code[offset] = dis.readInt();
				size[offset] = dis.readLong();
				name[offset] = dis.readUTF();					
			} catch (InvalidRecordIDException e) {								
			}
			closeStore( storage );
		} catch (Exception e) {
			closeStore( storage );
		}    	
	}
    
    /**
     * Reads only the leading int and yields 0 for an unknown id or any failure.
     */
    public static int readSmsCode(int index) {
    	RecordStore storage = null;
    	int code = 0;
    	try {
    		storage = openStore( storePrefix + "SMS" );
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(storage.getRecord(index));
				DataInputStream dis = new DataInputStream(bais);
				code = dis.readInt();
			} catch (InvalidRecordIDException e) {								
			}
			closeStore( storage );
			return code;
		} catch (Exception e) {
			closeStore( storage );
		}   
		return code;
	}    
}
