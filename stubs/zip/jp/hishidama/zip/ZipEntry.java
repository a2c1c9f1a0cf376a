// Replacement of the jp.hishidama.zip library (no registry serves it): an entry of a ZipFile,
// its name as it stands in the zip.
package jp.hishidama.zip;

import net.lingala.zip4j.model.FileHeader;

public class ZipEntry {
	final FileHeader header;

	ZipEntry(FileHeader header) {
		this.header = header;
	}

	public String getName() {
		return header.getFileName();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}
}
