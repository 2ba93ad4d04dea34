/*
 * Sends recorded mileage entries to a web server as a form-encoded HTTP POST and reports the
 * outcome through the tracker. The constructor formats everything up front: it turns the entries
 * into CSV text, percent-encodes it with urlEncode and stores the whole request body in postData.
 * Because the class is a Thread, the caller starts it, and run then writes those bytes and reads
 * the reply. Each way out of run ends in exactly one call to tracker.showInfoForm.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MileageSender extends Thread {

	private MileageTracker tracker;
	private StringBuffer postData;

	public MileageSender(Vector entries, String email,MileageTracker tracker ) {
		this.tracker = tracker;

		postData = new StringBuffer("email=" + urlEncode(email) + "&data=");

		StringBuffer sbEntries = new StringBuffer();
		Vector recEntry = null;
		String fieldVal = null;
		// Each element of entries is itself a Vector of field values, and each one becomes a CSV
		// row ending in CRLF.
		for (Enumeration e = entries.elements(); e.hasMoreElements(); ) {

			recEntry = (Vector) e.nextElement();

			boolean first = true;

			for(Enumeration h = recEntry.elements(); h.hasMoreElements(); ) {
				fieldVal = h.nextElement().toString();

				// Double quotes become single quotes first, so the quotes added around
				// comma-containing fields are the only ones in the row; for example, the fields
				// a,b and 5 give the row "a,b",5.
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

		// The whole CSV text is encoded as one value, so its commas and line breaks travel as
		// percent escapes inside the data parameter.
		postData.append(urlEncode(sbEntries.toString()));

		System.out.println(">>" + postData.toString());
	}

	public final void run() {

			DataInputStream inputStream = null;
			HttpConnection connection=null;
			StringBuffer result = new StringBuffer();
			byte buffer[];

			DataOutputStream outputStream = null;
			byte[] data;

			// urlEncode emits only characters below 127, so getBytes yields one byte per character
			// and data.length is the exact body size.
			data = postData.toString().getBytes();

			try
			{
				//Open connection and set all request header fields
				connection = (HttpConnection)Connector.open("http://www.tracker.example/mtrack.php", Connector.READ_WRITE);

				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				// Content-Length must equal the number of bytes written below, which is why data
				// is built before the connection is opened.
				connection.setRequestProperty( "Content-Length", Integer.toString(data.length));
				connection.setRequestProperty( "Connection", "close");

				outputStream = connection.openDataOutputStream();

				//Submit the data
				for(int i=0; i < data.length; i++)
				{
					outputStream.writeByte(data[i]);
				}
				outputStream.close();

				//Read the response
				inputStream = new DataInputStream(connection.openInputStream());
				// getLength returns -1 when the server sends no Content-Length, which selects the
				// read-until-end loop below.
				int buffer_length = (int)connection.getLength();

				//If content-length is specified, we'll just read that many bytes
				if(buffer_length  > 0)
				{
					buffer = new byte[buffer_length];
					inputStream.read(buffer);
					result.append(new String(buffer));
				}
				//There's no content length, so we read until end of stream.
				else
				{
					while((buffer_length = inputStream.read()) != -1)
					{
						result.append((char)buffer_length);
					}
				}
			}

			catch(Exception e)
			{
				System.out.println(e.toString());
				e.printStackTrace();
				// On any failure the user sees the connection error and the reply parsing below is
				// skipped; the finally block still closes the connection and both streams.
				tracker.showInfoForm("Connection Error","An error occurred connecting to the network");
				return;
			}

			finally
			{
				try
				{
					if(connection != null)
						connection.close();

					if(inputStream != null)
						inputStream.close();

					if(outputStream != null)
						outputStream.close();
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
				// trim drops whitespace or line breaks around the number, so a reply of "0\n"
				// parses as 0 and counts as success.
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

	/**
	 * Percent-encodes a form value: characters below 32, characters above 126 and a fixed set of
	 * punctuation become % plus two uppercase hex digits, and all other characters are copied. For
	 * example, the line-break character 10 gives hex "a", which is padded to "0a" and written as
	 * %0A.
	 */
	private static String urlEncode(String str) {

		StringBuffer sb = new StringBuffer();
		char[] chars = str.toCharArray();
		int i;
		int code;

		for(i = 0; i < chars.length;i++) {
			code = chars[i];

			//Characters above 255 have no one-byte code, so they are sent as '?'
			if(code > 255 || code < 0) {
				code = 63;
			}

			if(code < 32||
				code == 36	|| code == 38 || code == 43||
				code == 44  || code == 47 || code == 58||
				code == 59	|| code == 61 || code == 63||
				code == 64  || code == 32 || code == 34||
				code == 60  || code == 62 || code == 35||
				code == 37  || code == 123|| code == 125||
				code == 124 || code == 92 || code == 94 ||
				code == 126 || code == 91 || code == 93 ||
				code == 96  || code > 126) {
					String newStr = Integer.toHexString(code);
					if(newStr.length() < 2)
						newStr = "0" + newStr;

					sb.append("%" + newStr.toUpperCase());
			}
			else {
				sb.append((char)code);
			}
		}

		return sb.toString();
	}
}
