/*
 * Static helpers over MIDP record stores, plus a loader for JAR resources. Each store helper opens
 * the named store, does one operation and closes it again. Failures are not thrown. They surface
 * as false, record ID -1, a one-byte array holding -1, or a null stream, and a store left open by
 * a failed call is closed.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStorage
{
    /**
     * Opening with create set makes the store if it is absent. Closing right away keeps the open
     * count balanced.
     */
    public static final boolean createStore(String name)
    {
        try
        {
            RecordStore record;
            (record = RecordStore.openRecordStore(name, true)).closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Opening without create throws when the store is missing, and that is reported here as false.
     */
    public static final boolean exists(String name)
    {
        try
        {
            RecordStore record;
            (record = RecordStore.openRecordStore(name, false)).closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the new record ID. In a fresh store, the first two calls get IDs 1 and 2.
     */
    public static final int addRecord(String name, byte[] data)
    {
        int recordId = -1;
        RecordStore store = null;

        try
        {
            recordId = (store = RecordStore.openRecordStore(name, false)).addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            close(store);
        }

        return recordId;
    }

    public static final boolean writeRecord(String name, int recordId, byte[] data)
    {
        RecordStore store = null;

        try
        {
            (store = RecordStore.openRecordStore(name, false)).setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch (Exception e)
        {
            close(store);
            return false;
        }
    }

    /**
     * On failure this returns {-1} rather than null, so a caller reading element 0 gets a nonzero
     * byte.
     */
    public static final byte[] readRecord(String name, int recordId)
    {
        RecordStore record = null;

        try
        {
            byte[] data = new byte[(record = RecordStore.openRecordStore(name, false)).getRecordSize(recordId)];
            record.getRecord(recordId, data, 0);
            record.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            close(record);
            return new byte[] {-1};
        }
    }

    /** Closes a store left open by a failed call; a null store or a failing close is ignored. */
    private static void close(RecordStore store)
    {
        if (store != null)
        {
            try { store.closeRecordStore(); } catch (Exception closing) { }
        }
    }

    public static final DataInputStream openResource(String resourceUri)
    {
        try
        {
            return new DataInputStream(new Object().getClass().getResourceAsStream(resourceUri));
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
