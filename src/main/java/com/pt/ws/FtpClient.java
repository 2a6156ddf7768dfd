package com.pt.ws;

import com.pt.TLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Simple FTP client utility class.
 */
public class FtpClient {
  public static final String TAG = "PT";
  
  public byte [ ] getFile(String url, PtError error)
  {
    error.error = "EC_FAIL";
    error.statusCode = -1;
    ByteArrayOutputStream out = null;
    FTPClient ftp = null;
    try {
      URL ftpurl = new URL(url);
      ftp = new FTPClient();
      ftp.setConnectTimeout(10000);
      ftp.connect(ftpurl.getHost(), ftpurl.getPort());
      String userInfo = ftpurl.getUserInfo();
      // The user info is split on ":", with index 0 taken as the user name and index 1 as the
      // password.
      String [ ] userinfo = userInfo.split(":");
      TLog.v(TAG, "UHT: FTP: " + userinfo[0]);
      if (!(Boolean.valueOf(ftp.login(userinfo[0], userinfo[1])))) {
        ftp.disconnect();
        TLog.e(TAG, "FTP login failed");
        error.cause = "FTP login failed";
        return null;
      }
      // Force to binary file type.
      out = new ByteArrayOutputStream(640 * 1200);
      // Binary type keeps the image bytes unchanged, while ASCII mode may rewrite line endings.
      ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
      if (!(Boolean.valueOf(ftp.retrieveFile(ftpurl.getFile(), out)))) {
        ftp.disconnect();
        TLog.e(TAG, "FTP file retrieval failed");
        error.cause = "FTP file retrieval failed";
        return null;
      }
      ftp.disconnect();
      error.error = "EC_NONE";
      error.statusCode = 0;
      return out.toByteArray();
    } catch (MalformedURLException e) {
      TLog.e(TAG, "MalformedURL Exception", e.fillInStackTrace());
      error.cause = e.getLocalizedMessage();
      return null;
    } catch (SocketException e) {
      TLog.e(TAG, "Socket Exception", e.fillInStackTrace());
      error.cause = e.getLocalizedMessage();
      return null;
    } catch (IOException e) {
      TLog.e(TAG, "IO Exception", e.fillInStackTrace());
      error.cause = e.getLocalizedMessage();
      return null;
    } finally {
      // Covers the exception paths, which leave the session open; paths that already disconnected
      // skip this.
      if (ftp != null && ftp.isConnected()) {
        try {
          ftp.disconnect();
        } catch (IOException e) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
    }
  }
}
