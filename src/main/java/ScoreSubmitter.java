/*
 * Sends a player's score to a web script as a form-encoded HTTP POST and passes the result text to
 * the midlet. The constructor does all the work on the calling thread. It builds the body from
 * three separately encoded fields, writes it, reads the reply only on status 200, and reports
 * either that reply or a failure message. urlEncode supplies the escaping.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ScoreSubmitter extends Thread {

	private static boolean running;

	private boolean interrupted;

	ScoreSubmitter(String imei, String nick, String score,
	    VerticalineMIDlet midlet) {

		String url = "http://www.games.example/submitscore.php";
		// each value is encoded on its own so that '&' and '=' in it cannot add parameters
		String data = "imei=" + urlEncode(String.valueOf(imei)) + "&name="
		    + urlEncode(String.valueOf(nick)) + "&score="
		    + urlEncode(String.valueOf(score));
		String contentType = "application/x-www-form-urlencoded";
		// Declared outside the try so the finally block can close whatever was opened.
		HttpConnection hc = null;
		InputStream in = null;
		OutputStream out = null;
		// Collects the reply body, which stays empty unless the status is 200.
		StringBuffer response = new StringBuffer();

		try {

			hc = (HttpConnection) Connector.open(url);
			hc.setRequestMethod(HttpConnection.POST);
			hc.setRequestProperty("User-Agent", "Example Games Verticaline 1.0;" + imei);
			hc.setRequestProperty("Content-Type", contentType);
			// getBytes uses the platform default encoding, and Content-Length counts those bytes,
			// not characters.
			byte[] body = data.getBytes();
			hc.setRequestProperty("Content-Length", "" + body.length);
			out = hc.openOutputStream();
			out.write(body);

			// Read the reply of the PHP script only on success
			int resp = hc.getResponseCode();
			// Any other status is a failed submission, reported as when the connection fails.
			if(resp == HttpConnection.HTTP_OK) {
				in = hc.openDataInputStream();
				int ch;
				// Each byte is appended as one char, with no charset decoding.
				while ((ch = in.read()) != -1) {
					response.append((char) ch);
				}

			} else {
				throw new IOException("HTTP " + resp);
			}

			midlet
			    .showSubmittedHighscore("Your highscore was submited. The highest score in games.example is: "
			        + response.toString());
	  } catch(IOException ex) {
		  midlet.showSubmittedHighscore("Your highscore could not be submitted.");
	  } finally {
		  // Closed innermost first, and close errors are ignored so one failure does not skip the
		  // rest.
		  if(in != null)
			  try {
				  in.close();
			  } catch(IOException ex0) {
			  }
		  if(out != null)
			  try {
				  out.close();
			  } catch(IOException ex0) {
			  }
		  if(hc != null)
			  try {
				  hc.close();
			  } catch(IOException ex0) {
			  }

	  }
	}

	public final void run() {
		running = false;
		interrupted = false;
		for (;;) {
			try {
				for (;;) {
					sleep(100);

				}
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Percent-escapes only the sixteen listed characters. Letters, digits and every other
	 * character, including non-ASCII ones, are copied unchanged, so "a b&c" becomes "a%20b%26c".
	 */
	private static String urlEncode(String original) {
		StringBuffer coded = new StringBuffer();
		for (int i = 0; i < original.length(); i++) {
			char coded_char = original.charAt(i);
			switch (coded_char) {
				case (' ') : // 20
					coded.append("%20");
					continue;
				case ('#') : // 23
					coded.append("%23");
					continue;
				case ('%') : // 25
					coded.append("%25");
					continue;
				case ('&') : // 26
					coded.append("%26");
					continue;
				case ('\'') : // 27
					coded.append("%27");
					continue;
				case ('+') : // 2b
					coded.append("%2b");
					continue;
				case ('<') : // 3c
					coded.append("%3c");
					continue;
				case ('=') : // 3d
					coded.append("%3d");
					continue;
				case ('>') : // 3e
					coded.append("%3e");
					continue;
				case ('[') : // 5b
					coded.append("%5b");
					continue;
				case ('\\') : // 5c
					coded.append("%5c");
					continue;
				case (']') : // 5d
					coded.append("%5d");
					continue;
				case ('^') : // 5e
					coded.append("%5e");
					continue;
				case ('{') : // 7b
					coded.append("%7b");
					continue;
				case ('}') : // 7d
					coded.append("%7d");
					continue;
				case ('~') : // 7e
					coded.append("%7e");
					continue;

			}
			coded.append(original.charAt(i));

		}
		return coded.toString();
	}

}
