package eu.pelviria.praxis.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Utile {

	/**
	 * @return a new, empty directory in parent, or null when it could not be made
	 */
	public static File createTempDirectory(String prefix, String suffix, File parent) {
		try {
			parent.mkdirs();
			// createTempFile reserves a unique name. Deleting that file and making a directory of
			// the same name turns it into a directory; if either step fails, the result is null.
			File directory = File.createTempFile(prefix, suffix, parent);
			if (directory.delete() && directory.mkdir()) {
				return directory;
			}
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Could not create a directory in " + parent, e);
		}
		return null;
	}

	/**
	 * Zips the content of directory, leaving out the top-level files named in excluded (null: none) and the zip itself.
	 * 
	 * @return true when the zip was written
	 */
	public static boolean zipDirectory(File directory, File zip, List<String> excluded) {
		try {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			try {
				// listFiles gives null when directory is not a readable directory, and the
				// NullPointerException that follows is not caught.
				for (File f : directory.listFiles()) {
					// equals compares paths as written, so a zip inside directory is skipped only
					// when it is named as directory plus its file name.
					if ((excluded == null || !excluded.contains(f.getName())) && !f.equals(zip)) {
						zip(f, f.getName(), out);
					}
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			Log.log.log(Level.WARNING, "Could not write " + zip, e);
			return false;
		}
	}

	private static void zip(File file, String name, ZipOutputStream out) throws IOException {
		if (file.isDirectory()) {
			// Entry names always use "/", for example data/a.txt, whatever the platform's
			// separator.
			out.putNextEntry(new ZipEntry(name + "/"));
			for (File f : file.listFiles()) {
				zip(f, name + "/" + f.getName(), out);
			}
		} else {
			out.putNextEntry(new ZipEntry(name));
			Files.copy(file.toPath(), out);
		}
		out.closeEntry();
	}

	/**
	 * Extracts zip into directory; an existing file is overwritten unless keepExisting.
	 */
	public static void unzip(File zip, File directory, boolean keepExisting, boolean deleteZip) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					// The entry's name is joined to directory as it stands.
					File f = new File(directory, entry.getName());
					if (entry.isDirectory()) {
						f.mkdirs();
					} else if (!(keepExisting && f.exists())) {
						// The parent is made because a zip may have no entry for a file's folder,
						// or list it after the file.
						f.getParentFile().mkdirs();
						Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A failure stops the extraction and leaves what was already written; with deleteZip
			// set, the zip is deleted anyway.
			Log.log.log(Level.WARNING, "Could not unzip " + zip, e);
		}
		if (deleteZip) {
			zip.delete();
		}
	}

	/**
	 * Copies a file to destination, or the content of a directory into the destination directory.
	 */
	public static void deepCopyFile(File source, File destination) throws IOException {
		// Existing destination files are replaced, and files that exist only in the destination
		// are kept.
		if (source.isDirectory()) {
			destination.mkdirs();
			for (File f : source.listFiles()) {
				deepCopyFile(f, new File(destination, f.getName()));
			}
		} else {
			Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static void deleteRecursively(File file) {
		// listFiles gives null for a plain file, so a file is deleted directly. Failed deletes are
		// ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * Moves from to to, making to's directory first.
	 */
	public static boolean renameFile(File from, File to) {
		// getParentFile is null for a bare name, and then this throws NullPointerException. A
		// failed move returns false and does not throw.
		to.getParentFile().mkdirs();
		return from.renameTo(to);
	}

	/**
	 * @return the content of the file, or null when it cannot be read
	 */
	public static String getContentOfTextFile(File file) {
		try {
			// Decoded with the platform's default charset.
			return new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
		} catch (IOException e) {
			return null;
		}
	}

	public static byte[] serialize(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing first flushes the stream's buffered data into the bytes.
		out.close();
		return bytes.toByteArray();
	}

	public static void unimplemented() {
		throw new UnsupportedOperationException("Not implemented");
	}
}
