// Stand-in for the maker's ca.pelvirex.java.file.FileMonitor: tells a listener when a file's modification time changes.
package ca.pelvirex.java.file;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

import java.io.File;

import org.apache.log4j.Logger;

public class FileMonitor {
	private static final Logger log = Logger.getLogger(FileMonitor.class);
	private static final long POLL_MILLIS = 300;

	public static class FileChangeEvent extends Event {
		public File changed;

		public FileChangeEvent(File changed) {
			super("File changed: " + changed);
			this.changed = changed;
		}
	}

	private final Listener listener;
	private final File file;
	private long lastSeen;

	private FileMonitor(Listener listener, File file) {
		this.listener = listener;
		this.file = file;
		this.lastSeen = file.lastModified();
	}

	public static FileMonitor createFor(Listener listener, File file) {
		final FileMonitor monitor = new FileMonitor(listener, file);
		Thread watcher = new Thread(new Runnable() {
			public void run() {
				monitor.watch();
			}
		}, "FileMonitor " + file);
		watcher.setDaemon(true);
		watcher.start();
		return monitor;
	}

	private void watch() {
		while (!Thread.currentThread().isInterrupted()) {
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			long current = file.lastModified();
			if (current != lastSeen) {
				lastSeen = current;
				try {
					listener.onEvent(this, new FileChangeEvent(file));
				} catch (Throwable t) {
					log.warn("Listener failed on change of: " + file, t);
				}
			}
		}
	}
}
