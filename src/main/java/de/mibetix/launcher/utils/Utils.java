/*
 * Static helpers: a lock on each home directory, quiet closing of several resources, stream
 * copying and zip extraction. The lock map is static, so the locks and their open channels last
 * until the process ends.
 */
package de.mibetix.launcher.utils;

import de.mibetix.launcher.Launcher;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {

	/**
	 * Locks held for the life of the process, by home directory.
	 */
	private static final Map<String, FileLock> LOCKS = new HashMap<>();

	/**
	 * Takes the lock file in the launcher's home directory, so only one launcher runs per home
	 * directory; false when another launcher holds it.
	 */
	public static synchronized boolean lockInstance(Launcher launcher) {
		File home = new File(launcher.getHomeDirectory());
		home.mkdirs();
		try {
			// The canonical path makes two spellings of the same directory share one key.
			String key = home.getCanonicalPath();
			// Answers false for a lock this process already holds, before tryLock, which would
			// throw OverlappingFileLockException for a lock the same JVM holds.
			if (LOCKS.containsKey(key)) {
				return false;
			}
			FileChannel channel = FileChannel.open(new File(home, "launcher.lock").toPath(), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			// tryLock returns null at once when another process holds the lock, instead of waiting
			// for it.
			FileLock lock = channel.tryLock();
			if (lock == null) {
				channel.close();
				return false;
			}
			// The channel is left open because closing it would release the lock.
			LOCKS.put(key, lock);
			return true;
		} catch (IOException ioex) {
			launcher.getLogger().log(ioex);
			return false;
		}
	}

	public static void close(Closeable... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					// A failing close is ignored and the loop goes on, so one failure does not
					// keep the later resources open.
					closeable.close();
				} catch (IOException ioex) {
				}
			}
		}
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[16384];
		int bytes;
		while ((bytes = in.read(buf)) != -1) {
			out.write(buf, 0, bytes);
		}
		out.flush();
	}

	/**
	 * Extracts the zip file into the directory.
	 */
	public static void unzip(File zip, File directory) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File file = new File(directory, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						// The zip stream signals end of input at the end of the current entry, so
						// each call copies exactly one entry.
						copyStream(in, out);
					}
				}
			}
		}
	}

}
