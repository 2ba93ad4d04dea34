import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * One journey for a client. dateCalendar is always set to date.
 */
public final class MileageRecord
{
	public int clientId, distance, odoStart, odoEnd, mileageId;
	public Date date;
	public Calendar dateCalendar = Calendar.getInstance();

	public MileageRecord()
	{
		setDate(new Date());
	}

	public MileageRecord(int clientId,int distance,int odoStart,int odoEnd,Date date,int mileageId)
	{
		this.clientId = clientId;
		this.distance = distance;
		this.odoStart = odoStart;
		this.odoEnd = odoEnd;
		this.mileageId = mileageId;
		setDate(date);
	}

	public void setDate(Date date)
	{
		this.date = date;
		this.dateCalendar.setTime(date);
	}

	/**
	 * Layout: id, client id, distance, odometer start and end as four bytes each, then the date
	 * as eight bytes of milliseconds.
	 */
	public byte[] toBytes()
	{
		ByteArrayOutputStream bstream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bstream);
		try
		{
			os.writeInt(this.mileageId);
			os.writeInt(this.clientId);
			os.writeInt(this.distance);
			os.writeInt(this.odoStart);
			os.writeInt(this.odoEnd);
			os.writeLong(this.date.getTime());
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
		this.mileageId = is.readInt();
		this.clientId = is.readInt();
		this.distance = is.readInt();
		this.odoStart = is.readInt();
		this.odoEnd = is.readInt();
		setDate(new Date(is.readLong()));
	}

	/**
	 * The record list's entry: the date as DD/MM/YY, or MM/DD/YY when useUsDate is set, and the
	 * distance. Example: 5 March 2026 and 45 give "05/03/26 - 45".
	 */
	public String describe(boolean useUsDate)
	{
		int day = this.dateCalendar.get(Calendar.DAY_OF_MONTH),
			month = this.dateCalendar.get(Calendar.MONTH) + 1,
			year = this.dateCalendar.get(Calendar.YEAR) % 100;

		return (useUsDate ? twoDigits(month) + "/" + twoDigits(day) : twoDigits(day) + "/" + twoDigits(month))
			+ "/" + twoDigits(year) + " - " + this.distance;
	}

	private static String twoDigits(int value)
	{
		return value < 10 ? "0" + value : Integer.toString(value);
	}

	public String toString()
	{
		return "MileageRecord[" + this.mileageId + ", client " + this.clientId + ", " + this.distance
			+ " (" + this.odoStart + "-" + this.odoEnd + "), " + this.date + "]";
	}
}
