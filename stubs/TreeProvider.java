/*
 * Stand-in for the device's storage provider, which Robolectric (the host here) lacks: the document
 * tree of a folder the user picks. Its documents are kept as plain files in one folder, files/tree.
 * register() adds it for the storage provider's authority.
 */
package stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class TreeProvider extends DocumentsProvider {
	public static final String AUTHORITY = "com.android.externalstorage.documents";

	public static void register() {
		ProviderInfo i = new ProviderInfo(); i.authority = AUTHORITY; i.exported = true; i.grantUriPermissions = true; i.readPermission = i.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
		Robolectric.buildContentProvider(TreeProvider.class).create(i);
	}

	public File dir() { File d = new File(getContext().getFilesDir(), "tree"); d.mkdirs(); return d; }
	File file(String id) { return new File(dir(), id.substring(id.lastIndexOf('/') + 1)); }

	@Override public boolean onCreate() { return true; }
	@Override public Cursor queryRoots(String[] p) { return null; }
	@Override public Cursor queryDocument(String id, String[] p) { return null; }
	@Override public Cursor queryChildDocuments(String id, String[] p, String order) { return null; }
	@Override public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
	@Override public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
		try { file(name).createNewFile(); } catch (IOException e) { throw new FileNotFoundException(e.getMessage()); }
		return parent + "/" + name;
	}
	@Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal s) throws FileNotFoundException { return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode)); }
}
