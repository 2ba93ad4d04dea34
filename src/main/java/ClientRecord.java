import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A client that mileages are tracked for. Mileages refer to it by clientId.
 */
public final class ClientRecord
{
	public String name;
	public int clientId;

	public ClientRecord()
	{
		this("",0);
	}

	public ClientRecord(String name,int clientId)
	{
		this.name = name;
		this.clientId = clientId;
	}

	/**
	 * Layout: the name as writeUTF, then the id as four bytes.
	 */
	public byte[] toBytes()
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bstream);
		try
		{
			os.writeUTF(this.name);
			os.writeInt(this.clientId);
		}
		catch(IOException e)
		{
			System.out.println(e.toString());
		}
		return bstream.toByteArray();
	}

	public void fromBytes(byte[] data) throws IOException
	{
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
		this.name = is.readUTF();
		this.clientId = is.readInt();
	}

	public String toString()
	{
		return "ClientRecord[" + this.clientId + ", " + this.name + "]";
	}
}
