/*
 * Reads saved data from the platform record store by store name. recordStoreExists probes by
 * opening a store without creating it. openRecordStream wraps the newest record's bytes in an
 * in-memory stream, or returns null when the store is missing or cannot be read.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStores
{
    public static boolean recordStoreExists(String key)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(key, false);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {}
        return false;
    }


    public static InputStream openRecordStream(String key)
    {
        byte[] data;
        if ((data = readRecord(key)) == null) return null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        return bais;
    }


    private static byte[] readRecord(String key)
    {
        // A leading slash is dropped, so "/save" and "save" name the same store.
        if (key.charAt(0) == '/') key = key.substring(1);
        Object obj = null;
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(key, false);
            // the most recently added record
            int id = rs.getNextRecordID() - 1;
            // If that newest record ID was deleted, getRecord throws and the method returns null.
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            try
            {
                rs.closeRecordStore();
            } catch (Exception closeError) {}
        }
        return null;
    }
}
