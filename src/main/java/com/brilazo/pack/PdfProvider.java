package com.brilazo.pack;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands a report PDF kept in the app's private PDFs folder to the viewer or mail app the user picks,
 * read only. The provider is not exported: an app reads a PDF only through an intent that carries
 * FLAG_GRANT_READ_URI_PERMISSION for its URI, content://com.brilazo.echevarne.pdfs/<name>.pdf.
 */
public class PdfProvider extends ContentProvider {

	static final String AUTHORITY = "com.brilazo.echevarne.pdfs";

	public static Uri getUri(File pdf) {
		// Only the file name goes into the URI, encoded so that spaces and other characters
		// survive. getFile looks the name up again in the PDFs folder.
		return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(pdf.getName()));
	}

	/** The file the URI names, only if it is a file directly inside the PDFs folder. */
	private File getFile(Uri uri) throws FileNotFoundException {
		// This must be the folder the PDFs are written to, since the URI carries only the name.
		File dir = new File(getContext().getFilesDir(), "Echevarne/PDFs");
		// String.valueOf avoids a null child name when the URI has no path.
		File file = new File(dir, String.valueOf(uri.getLastPathSegment()));
		try {
			// Comparing canonical parents rejects names such as ".." and links that resolve
			// outside the folder.
			if (file.isFile() && file.getCanonicalFile().getParentFile().equals(dir.getCanonicalFile()))
				return file;
		} catch (IOException e) {
		}
		// Any failure to resolve the path ends here as not found.
		throw new FileNotFoundException(uri.toString());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The file is always opened read only, whatever mode the caller asks for.
		return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The name and size a mail app shows for the attachment. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = getFile(uri);
		} catch (FileNotFoundException e) {
			// An unknown file gives a null cursor instead of an exception.
			return null;
		}
		// The projection is ignored, and both columns are always returned.
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// The type is the same for any URI, even one that names no file.
		return "application/pdf";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// All writes are refused, and the provider only reads.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
