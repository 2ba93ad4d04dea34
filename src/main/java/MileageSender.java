import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MileageSender extends Thread {

	private MileageTracker tracker;
	private StringBuffer postData;

	/**
	 * Each element of entries is a Vector of fields sent as one CSV row ending in CRLF. The whole
	 * CSV is URL-encoded into the data parameter.
	 */
	public MileageSender(Vector entries, String email,MileageTracker tracker ) {
		this.tracker = tracker;

		// The email is encoded on its own, so an & or = in it cannot split the form fields.
		postData = new StringBuffer("email=" + urlEncode(email) + "&data=");

		StringBuffer sbEntries = new StringBuffer();
		Vector recEntry = null;
		String fieldVal = null;
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {

			recEntry = (Vector) e.nextElement();

			boolean first = true;

			for(Enumeration h = recEntry.elements(); h.hasMoreElements(); ) {
				fieldVal = h.nextElement().toString();

				// Double quotes become single quotes, so a quoted field never contains one. For
				// example, fields a,b and 5 give "a,b",5 followed by CRLF.
				fieldVal = fieldVal.replace('\"', '\'');
				if(fieldVal.indexOf(",") != -1) {
					fieldVal = '"' + fieldVal + '"';
				}
				if(!first)
					sbEntries.append(',');

				sbEntries.append(fieldVal);

				first = false;
			}
			sbEntries.append("\r\n");
		}

		postData.append(urlEncode(sbEntries.toString()));

		System.out.println(">>" + postData.toString());
	}

	public final void run() {

			DataInputStream tempInputStream = null;
			HttpConnection temp=null;
			StringBuffer result = new StringBuffer();
			byte buffer[];

			DataOutputStream tempOutputStream = null;
			byte[] data;

			// urlEncode escapes every code above 126, so the body is ASCII. Its byte count
			// therefore equals its character count, which Content-Length relies on.
			data = postData.toString().getBytes();

			try
			{
				//Open connection and set all request header fields
				temp = (HttpConnection)Connector.open("http://www.tracker.example/mtrack.php", Connector.READ_WRITE);

				temp.setRequestMethod(HttpConnection.POST);
				temp.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				temp.setRequestProperty( "Content-Length", Integer.toString(data.length));
				temp.setRequestProperty( "Connection", "close");

				tempOutputStream = temp.openDataOutputStream();

				//Submit the data
				for(int i=0; i < data.length; i++)
				{
					tempOutputStream.writeByte(data[i]);
				}
				tempOutputStream.close();

				//Read the response
				tempInputStream = new DataInputStream(temp.openInputStream());
				// getLength returns -1 when the server sends no length, which selects the
				// read-to-end loop.
				int buffer_length = (int)temp.getLength();

				//If content-length is specified, we'll just read that many bytes
				if(buffer_length  > 0)
				{
					buffer = new byte[buffer_length];
					tempInputStream.read(buffer);
					result.append(new String(buffer));
				}
				//There's no content length, so we read until end of stream.
				else
				{
					while((buffer_length = tempInputStream.read()) != -1)
					{
						result.append((char)buffer_length);
					}
				}
			}

			catch(Exception e)
			{
				System.out.println(e.toString());
				e.printStackTrace();
				tracker.showInfoForm("Connection Error","An error occurred connecting to the network");
				// The finally block still closes the connection on this early return.
				return;
			}

			finally
			{
				try
				{
					if(temp != null)
						temp.close();

					if(tempInputStream != null)
						tempInputStream.close();

					if(tempOutputStream != null)
						tempOutputStream.close();
				}
				catch(Exception e)
				{
					System.out.println(e.toString());
					e.printStackTrace();
				}
			}

			// The server replies with a bare number: 1, 2 and 3 are errors, and any other number
			// counts as success. A reply that is no number is shown as the send error, 3.
			int resultCode;
			try
			{
				resultCode  = Integer.parseInt(result.toString().trim());
			}
			catch(NumberFormatException e)
			{
				resultCode = 3;
			}

			//Display result
			if(resultCode == 1) {
				tracker.showInfoForm("Error","Invalid email address specified.");
			}
			else if(resultCode == 2) {
				tracker.showInfoForm("Error","No data to send");
			}
			else if(resultCode == 3) {
				tracker.showInfoForm("Email Error","Sorry, an error occurred while trying to send your email.");
			}
			else {
				tracker.showInfoForm("Data Sent","Your data has been sent successfully");
			}
	}

	private static String urlEncode(String str) {

		StringBuffer sb = new StringBuffer();
		char[] s_char = str.toCharArray();
		int i;
		int temp;

		for(i = 0; i < s_char.length;i++) {
			temp = (int)s_char[i];

			//Characters above 255 have no one-byte code, so they are sent as '?'
			if(temp > 255 || temp < 0) {
				temp = 63;
			}

			// Letters, digits and - _ . ! * ' ( ) pass through unchanged. A space becomes %20, not
			// +.
			if(temp < 32||
				temp == 36	|| temp == 38 || temp == 43||
				temp == 44  || temp == 47 || temp == 58||
				temp == 59	|| temp == 61 || temp == 63||
				temp == 64  || temp == 32 || temp == 34||
				temp == 60  || temp == 62 || temp == 35||
				temp == 37  || temp == 123|| temp == 125||
				temp == 124 || temp == 92 || temp == 94 ||
				temp == 126 || temp == 91 || temp == 93 ||
				temp == 96  || temp > 126) {
					String newStr = Integer.toHexString(temp);
					// Single hex digits are padded, so a tab (9) becomes %09 and a comma (44)
					// becomes %2C.
					if(newStr.length() < 2)
						newStr = "0" + newStr;

					sb.append("%" + newStr.toUpperCase());
			}
			else {
				sb.append((char)temp);
			}
		}

		return sb.toString();
	}
}
