/*
 * Downloads a resource over HTTPS into a byte array and reports the outcome through the caller's
 * PtError. getFile marks errorInfo as failed first and switches it to success only after the whole
 * body has been read. On any failure it logs, sets a cause and returns null. The connection is
 * kept in a field and disconnected in the finally block on every exit path.
 */
package com.pt.ws;

import com.pt.TLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * HTTP get to download file from a web url.
 *
 * This class is based on HttpURLConnection and always requests the file over https.
 */
public class AwsClient {
  private static final int BUFFER_SIZE = 4096;
  HttpURLConnection mConnection;

  public byte [ ] getFile(String url, PtError errorInfo)
  {
    int total;
    byte [ ] data = null;
    
    // Failure is the default here, and only the success path below resets error and statusCode.
    errorInfo.error = "EC_FAIL";
    errorInfo.statusCode = -1;
    try {
      total = 0;
      // The scheme is added here, so url is expected without one, for example "host/path".
      URL fileURL = new URL("https://" + url);
      TLog.d("PT", "GET: " + fileURL.toString());
      this.mConnection = (HttpURLConnection) fileURL.openConnection();

      this.mConnection.setRequestMethod("GET");
      this.mConnection.connect();
      
      InputStream inStm = this.mConnection.getInputStream();
      if (inStm != null) {
        Integer dataSize = this.mConnection.getContentLength();
        TLog.d("PT", "Response: " + this.mConnection.getResponseCode() + ", content-length:" + dataSize);
        boolean unknownSize = dataSize < 0;
        // With a known length the array is sized exactly; otherwise it starts at 4096 bytes and
        // grows as data arrives.
        data = new byte[unknownSize ? BUFFER_SIZE : dataSize];
        byte [ ] buffer = new byte[BUFFER_SIZE];
        int length;
        
        while((length = inStm.read(buffer)) != -1) {
          if (unknownSize && (total + length) > data.length) {
            // The array grows by at least doubling, so copies stay rare: 4096 bytes already held
            // plus a 4096-byte read gives 8192.
            data = Arrays.copyOf(data, Math.max(data.length * 2, total + length));
          } else if (!unknownSize && (total + length) > dataSize) {
            // A body longer than the declared Content-Length is treated as an error rather than
            // growing the array.
            TLog.e("PT", "Overflow: " + (total + length) + " greater than " + dataSize);
            errorInfo.cause = "i/o error";
            return null;
          }
          System.arraycopy(buffer, 0, data, total, length);
          total += length;
        }
        if (unknownSize) {
          // Trims the grown array to the number of bytes actually read.
          data = Arrays.copyOf(data, total);
        }
        errorInfo.error = "EC_NONE";
        errorInfo.statusCode = 0;
        inStm.close();
      } else {
        TLog.e("PT", "No input stream");
        errorInfo.cause = "No input stream";
        return null;
      }
    } catch (IOException error) {
      TLog.e("PT", "IO Exception", error.fillInStackTrace());
      errorInfo.cause = error.getLocalizedMessage();
      return null;
    } finally {
      if (this.mConnection != null)
        this.mConnection.disconnect();
    }
    return data;
  }
}
