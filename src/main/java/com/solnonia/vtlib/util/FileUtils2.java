/*
 * Static file helpers. They provide fixed signature folders under the public Pictures directory,
 * PDF file names for driver dailies and DVIR records, and the app's external storage folder. They
 * also build a Uri for sharing a file, close streams quietly and read a whole stream into memory.
 */
package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.Dvir;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils2 {

	/**
	 * Resolved once when the class loads; the folder itself is not created here.
	 */
	public static final String dvirSignatureDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES) + File.separator + "Logbook" + File.separator +
			File.separator + "DvirSignatures";

	public static String getDotFileName(IDriverDaily day) {

		return day.getDriverName() + "_DOT_" + day.getLogDate().toString() + ".pdf";
	}

	public static String getDvirFileName(Account acct, Dvir dvir) {
		return buildDvirFileName(acct.name, dvir);
	}

	public static String buildDvirFileName(String username, Dvir dvir) {
		// Date and time parts are joined with dashes and an underscore, never colons, giving names
		// shaped like NAME_DVIR_yyyy-MM-dd_HH-mm-ss.pdf.
		String dateString = dvir.getStartTime().toString("yyyy-MM-dd_HH-mm-ss");
		return username + "_DVIR_" + dateString + ".pdf";
	}

	public static File getStorageDir(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R
				.string
				.app_name));
		// A failed mkdirs is only logged; the File is returned even if the folder does not exist.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e("VtFileUtils", "failed to create storage directory");
			}
		}

		return dir;
	}

	public final static void closeQuietly(Closeable closeable) {
		// A null argument is ignored, and an IOException from close is logged rather than thrown.
		try {
			if (closeable != null) {
				closeable.close();
			}
		}
		catch (IOException e) {
			Log.e("VtFileUtils", "Could not close stream", e);
		}
	}

	public static final String workOrderSignatureDir = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_PICTURES) + File.separator + "Logbook" + File.separator +
			File.separator + "WorkOrderSignatures";

	public static Uri getFileUri(Context ctx, File file) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !ctx.getResources().getBoolean(R.bool
				.is_knox_enabled_app)) {
			return Uri.fromFile(file);
		}
		else {
			return FileProvider.getUriForFile(ctx,
					ctx.getString(R.string.file_provider_authority), file);
		}
	}

	public static byte[] readStream(InputStream in) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (true) {
			// Reads up to 1024 bytes per pass until read returns -1. An empty stream yields an
			// empty array, and the stream is left open for the caller to close.
			int count = in.read(buf);
			if (count == -1) {
				break;
			}
			output.write(buf, 0, count);
		}

		return output.toByteArray();
	}

}
