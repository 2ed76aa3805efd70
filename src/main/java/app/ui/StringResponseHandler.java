/*
 * Reads an HTTP response body into a String in 300-byte chunks, reporting percent progress to
 * TelsaNixClient.invoiceImageScreen after each chunk. The total for the percentage comes from a
 * "Length" header, or is taken as 40000 bytes when that header is absent. The collected bytes are
 * decoded with the platform default charset.
 */
package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;

import com.evremex.telsanix.TelsaNixClient;

public class StringResponseHandler implements ResponseHandler<String> {
	private TelsaNixClient appState = TelsaNixClient.getInstance();

	public String readResponse (HttpResponse response) throws IOException {
		int length = response.getLastHeader("Length") == null ? 40000 : new Integer (response.getLastHeader("Length").getValue()).intValue();
		// Collect the raw bytes and decode them once, so multi-byte characters split between reads stay intact
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();  
		InputStream content = response.getEntity().getContent();  
		byte [] buffer = new byte [300];
		int bytesRead = 0;
		int totalRead = 0;
		while ((bytesRead = content.read (buffer, 0, 300)) != -1){
		    // A short read copies only bytesRead bytes, so the unused part of the buffer is not
		    // written.
		    if (bytesRead < 300) {
		    	 byte[] trimmedBytes = new byte [bytesRead];
		    	 System.arraycopy (buffer, 0, trimmedBytes, 0, bytesRead);
				bytes.write(trimmedBytes, 0, trimmedBytes.length);  
		    } else {
				bytes.write(buffer, 0, buffer.length);
		    }

			totalRead += bytesRead;
		    
		    // After 12000 of an assumed 40000 bytes, fraction is 0.3 and percent is 30.
		    float fraction = (float) totalRead / (float) length;
		    int percent = (int)(fraction * 100f);
	    	// invoiceImageScreen must be set before handleResponse runs, because every chunk calls
	    	// it.
	    	TelsaNixClient.invoiceImageScreen.onProgress (percent);

			buffer = new byte [300];
	    }

		return bytes.toString();
	}

	@Override
	public String handleResponse (HttpResponse response) throws IOException {
		return readResponse(response);
	}
	
}
