// Replacement of the jp.hishidama.zip library (no registry serves it): only the members the
// loaders call, handing the reading and the password decryption to zip4j.
package jp.hishidama.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.model.FileHeader;

public class ZipFile {
	private net.lingala.zip4j.ZipFile zip;

	public ZipFile(File file) {
		zip = new net.lingala.zip4j.ZipFile(file);
	}

	public void setPassword(byte[] password) {
		zip.setPassword(new String(password).toCharArray());
	}

	public Iterator<ZipEntry> getEntriesIterator() throws IOException {
		List<ZipEntry> entries = new ArrayList<ZipEntry>();
		for(FileHeader header : zip.getFileHeaders()) entries.add(new ZipEntry(header));
		return entries.iterator();
	}

	public InputStream getInputStream(ZipEntry entry) throws IOException {
		return zip.getInputStream(entry.header);
	}

	public void close() throws IOException {
		zip.close();
	}
}
