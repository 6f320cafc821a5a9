/*
 * Stand-in for the system's storage documents provider (whose trees the ACTION_OPEN_DOCUMENT_TREE
 * picker hands out) when the app runs under Robolectric, which has none. Documents are the files
 * under one folder (setRoot), named "primary:<relative path>" as the external storage provider
 * names them. A plain ContentProvider speaking the DocumentsContract calls that DocumentFile makes
 * (Robolectric's resolver queries in the form that DocumentsProvider refuses).
 */
package stubs.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	private static File root;

	public static void setRoot(File folder) {
		root = folder.getAbsoluteFile();
	}

	private static File file(Uri uri) {
		String id = DocumentsContract.getDocumentId(uri);
		return new File(root, id.substring(id.indexOf(':') + 1));
	}

	private static String id(File f) {
		String path = f.getAbsolutePath().substring(root.getPath().length());
		return "primary:" + (path.startsWith("/") ? path.substring(1) : path);
	}

	private static void addRow(MatrixCursor cursor, File f) {
		String name = f.getName(), type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
		boolean dir = f.isDirectory();
		cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, name)
				.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream")
				.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE))
				.add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** tree/<root>/document/<id> describes one document, tree/<root>/document/<id>/children lists a folder. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		File f = file(uri);
		if (uri.getLastPathSegment().equals("children")) {
			File[] files = f.listFiles();
			if (files != null) for (File child : files) addRow(cursor, child);
		} else if (f.exists()) {
			addRow(cursor, f);
		}
		return cursor;
	}

	/**
	 * DocumentsContract.createDocument and deleteDocument: the document's Uri comes under "uri",
	 * a created one goes back there. A taken name gets " (1)", " (2)"... before its extension, as
	 * the storage provider does.
	 */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Uri uri = extras.getParcelable("uri");
		File f = file(uri);
		if (method.equals("android:deleteDocument")) {
			if (!f.delete()) throw new IllegalStateException("Failed to delete " + f);
			return null;
		}
		String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
		boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
		int dot = dir || name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
		File parent = f;
		f = new File(parent, name);
		for (int n = 1; f.exists(); n++) f = new File(parent, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
		try {
			if (!(dir ? f.mkdir() : f.createNewFile())) throw new IOException();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create " + f);
		}
		Bundle out = new Bundle();
		out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(f)));
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
