/*
 * Checks ZipUtil's extraction against zips built on the fly in a temporary folder. The cases are:
 * unzipping beside the archive or into a given folder, an archive named without a folder, a
 * missing archive, an entry that climbs out of the target, and counting only the file entries.
 */
package com.lanbera.update.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A zip of name and content pairs; a name ending in "/" is a folder. */
	private File zip(String... entries) throws IOException {
		File f = new File(tmp.getRoot(), "test.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				if (entries[i + 1] != null)
					out.write(entries[i + 1].getBytes());
				out.closeEntry();
			}
		}
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void extractsFilesAndFoldersBesideTheArchiveOrIntoAFolder() throws IOException {
		// One folder entry and two files; the one-argument unzip extracts into the archive's own
		// folder.
		File zip = zip("res/", null, "res/a.txt", "A", "b.txt", "B");
		assertTrue(ZipUtil.unzip(zip.getPath()));
		assertEquals("A", read(new File(tmp.getRoot(), "res/a.txt")));

		File out = new File(tmp.getRoot(), "out");
		assertTrue(ZipUtil.unzip(zip.getPath(), out.getPath()));
		assertEquals("B", read(new File(out, "b.txt")));
		assertTrue(new File(out, "res").isDirectory());
	}

	@Test
	public void archiveNamedWithoutAFolderIsExtractedInTheWorkingFolder() throws IOException {
		// The archive is moved into the working folder under a name with no parent. Its entry path
		// puts the output under target, and the finally block removes the moved zip even when an
		// assertion fails.
		Files.move(zip("target/ziputil/a.txt", "A").toPath(), Paths.get("ziputil-test.zip"));
		try {
			assertTrue(ZipUtil.unzip("ziputil-test.zip"));
			assertEquals("A", read(new File("target/ziputil/a.txt")));
		} finally {
			new File("ziputil-test.zip").delete();
		}
	}

	@Test
	public void missingArchiveIsFalse() {
		String missing = new File(tmp.getRoot(), "missing.zip").getPath();
		assertFalse(ZipUtil.unzip(missing));
		assertFalse(ZipUtil.unzip(missing, tmp.getRoot().getPath()));
	}

	@Test
	public void entryLeadingOutOfTheFolderIsRefused() throws IOException {
		// A "../" entry would land in the temp root beside the output folder, so both the path and
		// the stream overloads must return false and leave nothing there.
		File zip = zip("../evil.txt", "X");
		File out = tmp.newFolder("out");
		assertFalse(ZipUtil.unzip(zip.getPath(), out.getPath()));
		assertFalse(ZipUtil.unzip(new FileInputStream(zip), out.getPath(), null));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
	}

	@Test
	public void countsFileEntriesOnly() throws IOException {
		File zip = zip("res/", null, "res/a.txt", "A", "b.txt", "B");
		// Of the three entries only two are files; the folder entry res/ isn't counted.
		assertEquals(2, ZipUtil.getFileCount(new FileInputStream(zip), null, null));
	}
}
