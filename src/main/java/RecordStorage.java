import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStorage {

	/**
	 * Speichert einen Integer in den Record-Store.
	 */
	public static void saveInt(String storeName, int value) {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(storeName, true);
			/*
			 * Der ByteArrayOutputStream implementiert einen Stream, bei dem die
			 * Daten in ein byte-array geschrieben werden. Der DataOutputStream
			 * ist ebenso ein Output-Stream, der in einen nativen Outputstream
			 * schreibt. Es wird ein ByteArrayOutputStream übergeben, der dann
			 * geschrieben wird.
			 */
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				// Four bytes in big-endian order, which is exactly what readInt in loadInt expects
				// back.
				dos.writeInt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] raw = baos.toByteArray();

			// Only record ID 1 is ever used, so the store holds a single value; the first write
			// must go through addRecord because setRecord on an empty store fails.
			if ((recordStore.getNumRecords()) > 0) {
				recordStore.setRecord(1, raw, 0, raw.length);
			} else {
				try {
					recordStore.addRecord(raw, 0, raw.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(recordStore);
		}
	}

	/**
	 * Lädt einen Integer aus dem RMS.
	 */
	public static int loadInt(String storeName) {
		RecordStore recordStore = null;
		// Returned when the store is empty or reading fails, so callers get 1 rather than 0 for a
		// value never saved.
		int value = 1;
		try {
			// Creates the store if missing, so merely loading leaves an empty store that hasStore
			// will then report as existing.
			recordStore = RecordStore.openRecordStore(storeName, true);
			// Throws on a fresh store with no record 1, which lands in the catch and keeps the
			// default; the store is closed either way.
			byte[] raw = recordStore.getRecord(1);
			if (raw != null) {
				/*
				 * Der ByteArrayInputStream implementiert einen Stream, der die
				 * Daten aus einem byte-array liest. Der DataInputStream ist ein
				 * Inputstream, der aus einem nativen Inputstream liest. Ihm wird
				 * ein ByteArrayInputStream mitgegeben.
				 */
				ByteArrayInputStream bais = new ByteArrayInputStream(raw);
				DataInputStream dais = new DataInputStream(bais);
				value = dais.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(recordStore);
		}
		return value;
	}

	private static void close(RecordStore recordStore) {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prüft, ob ein Store existiert.
	 */
	public static boolean hasStore(String storeName) {
		// Returns null, not an empty array, when the suite owns no stores.
		String[] names = RecordStore.listRecordStores();
		if (names == null) {
			return false;
		}
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(storeName)) {
				return true;
			}
		}
		return false;
	}

}
