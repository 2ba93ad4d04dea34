/*
 * Persists single values in MIDP record stores, keeping one value per named store in record 1. The
 * save methods serialise an int, string or boolean with DataOutputStream and hand the bytes to
 * writeRecord. readRecord fetches record 1 back, and the matching decode method turns those bytes
 * into a value. When the bytes are missing or unreadable, the decode methods fall back to 0, an
 * empty string or false. Errors are printed rather than thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil
{
	public static void writeRecord(byte[] buffer,String name)
	{
		RecordStore store = null;
		
		try
		{
			store = RecordStore.openRecordStore(name,true);
			// setRecord only replaces an existing record; when the store has no record 1 it throws
			// InvalidRecordIDException, which is handled below.
			store.setRecord(1,buffer,0,buffer.length);
			store.closeRecordStore();
		}
		catch(InvalidRecordIDException notFound)
		{
			// In a newly created, empty store the first added record gets ID 1, so later setRecord
			// and getRecord calls on ID 1 find it.
			try
			{
				// The store opened above is still open, so the record is added to it.
				store.addRecord(buffer,0,buffer.length);
				store.closeRecordStore();
			}
			catch(Exception e)
			{
				System.out.println(e.toString());
				try
				{
					store.closeRecordStore();
				}
				catch(Exception e2)
				{
					System.out.println(e2.toString());
				}
			}
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
			try
			{
				store.closeRecordStore();
			}
			catch(Exception e2)
			{
				System.out.println(e2.toString());
			}
		}
	}

	public static void saveInt(int val,String name)
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bstream);
		try
		{
			// writeInt produces four big-endian bytes, which decodeInt reads back.
			os.writeInt(val);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		RecordStoreUtil.writeRecord(bstream.toByteArray(),name);
	}

	public static void saveString(String str,String name)
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bstream);
		try
		{
			// writeUTF writes a two-byte length before the modified UTF-8 bytes, and readUTF in
			// decodeString relies on that length.
			os.writeUTF(str);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		RecordStoreUtil.writeRecord(bstream.toByteArray(),name);
	}

	public static void saveBoolean(boolean val,String name)
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bstream);
		try
		{
			os.writeBoolean(val);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		RecordStoreUtil.writeRecord(bstream.toByteArray(),name);
	}

	public static byte[] readRecord(String name)
	{
		byte[] ret = null;
		RecordStore store = null;
		try
		{
			// Opening with create set to true means a missing store is created empty, so the
			// result is null rather than an exception.
			store = RecordStore.openRecordStore(name,true);
			int size = store.getNumRecords();
			if(size > 0)
			{
				ret = store.getRecord(1);
			}
			store.closeRecordStore();

		}
		catch(Exception e)
		{
			try
			{
				store.closeRecordStore();
			}
			catch(Exception e2)
			{
				System.out.println(e.toString());
			}
		}

		return ret;
	}

	public static void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
	}

	public static boolean hasStore(String name)
	{
		String[] list = RecordStore.listRecordStores();

		// listRecordStores returns null when the MIDlet owns no record stores.
		if(list == null)
			return false;

		for(int i = 0; i < list.length; i++)
		{
			if(list[i].equals(name))
				return true;
		}
		return false;
	}

	public static int decodeInt(byte[] in)
	{
		if(in == null)
			return 0;

		// readInt needs four bytes, so a shorter record yields 0 instead of raising an
		// end-of-stream error.
		if(in.length < 4)
			return 0;

		int ret = 0;
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(in));
		try
		{
			ret = is.readInt();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}
		return ret;
	}

	public static String decodeString(byte[] data)
	{
		if(data == null)
			return "";

		String ret = "";
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

		try
		{
			ret = is.readUTF();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		return ret;
	}

	public static boolean decodeBoolean(byte[] b)
	{
		if(b == null)
			return false;

		boolean ret = false;
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(b));

		try
		{
			// An empty array makes readBoolean throw EOFException, which is caught and leaves the
			// result false.
			ret = is.readBoolean();
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
		}

		return ret;
	
	}
}
