/*
 * Creates a uniquely named directory under a parent (the system temp root when null) and guards it
 * with a hidden sibling lock file that stays exclusively locked until cleanup. Names join the
 * process id in hex with a shared counter. A shutdown hook calls cleanup, which deletes the tree,
 * releases the lock and removes the lock file; afterwards getPath throws.
 */
package ct.nativeaccess.internal;

import ct.nativeaccess.ManagedTempDirectory;
import ct.system.OS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;

public class ManagedTempDirectoryImpl implements ManagedTempDirectory
{

	private static String PREFIX = Long.toHexString(OS.getProcessId());
	private static long STARTTIME = System.currentTimeMillis();
	/**
	 * Shared by all instances and only advanced while the class monitor is held in the
	 * constructor, because counter++ is not atomic.
	 */
	private static int counter = 0;

	protected File managedDirectory;
	private File lockFile;
	private FileOutputStream fileOutputStream;
	private boolean isOpen;
	private FileLock fileLock;
	private Thread shutdownHook;

	public ManagedTempDirectoryImpl(File parentDirectory)
	{
		if (parentDirectory == null)
		{
			parentDirectory = OS.getTemporaryDirectoryRootFile();
		}

		synchronized (getClass())
		{
			isOpen = createFiles(parentDirectory);
		}

		installShutdownHook();
	}

	public ManagedTempDirectoryImpl()
	{
		this(null);
	}

	private boolean createFiles(File parentDirectory)
	{
		String name = null;
		boolean created = false;
		String suffix = "";
		do
		{
			// For process id 255, PREFIX is "ff", so the first candidate is "ff0" with lock
			// ".ff0-lock"; after a taken lock file, names gain a suffix such as "3e8" for 1000 ms
			// since class load.
			name = PREFIX + counter++ + suffix;
			String lockFileName = "." + name + "-lock";
			lockFile = new File(parentDirectory, lockFileName);
			if (!lockFile.exists())
			{
				managedDirectory = new File(parentDirectory, name);
				if (!managedDirectory.exists())
				{
					// The lock is taken before mkdir, so a sweep that deletes directories whose
					// lock file can be locked does not find this one unguarded.
					boolean lockCreated = createLock();
					if (lockCreated)
					{
						created = managedDirectory.mkdir();
						if (!created)
						{
							boolean unlocked = unlock();
							if (unlocked)
							{
								lockFile.delete();
							}
						}
					}
					else
					{
						throw new IllegalStateException("Error creating Managed Temp Directory: lock file " + lockFile.getAbsolutePath() + " could not be created.");
					}
				}
			}
			else
			{
				long millis = System.currentTimeMillis() - STARTTIME;
				suffix = Long.toHexString(millis);
			}
		}
		while (!created);

		return true;
	}

	/**
	 * Creates or truncates the lock file and blocks until an exclusive lock is granted; any
	 * failure closes the stream and yields false.
	 */
	private boolean createLock()
	{
		try
		{
			fileOutputStream = new FileOutputStream(lockFile);
			fileLock = fileOutputStream.getChannel().lock();
			return true;
		}
		catch (Exception e)
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (IOException e2)
				{
					// ignore
				}
			}

			return false;
		}
	}

	/**
	 * True only when an open lock channel was released and closed and the stream closed without
	 * error; an already-closed channel gives false.
	 */
	private boolean unlock()
	{
		boolean unlocked = false;

		try
		{
			if (fileLock.channel().isOpen())
			{
				fileLock.release();
				fileLock.channel().close();
				unlocked = true;
			}
		}
		catch (IOException e)
		{
			unlocked = false;

		}
		if (fileOutputStream != null)
		{
			try
			{
				fileOutputStream.close();
			}
			catch (IOException ex)
			{
				unlocked = false;

			}
		}
		return unlocked;
	}

	private void installShutdownHook()
	{
		shutdownHook = new Thread()
		{
			@Override
			public void run()
			{
				cleanup();
			}
		};

		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	private void removeShutdownHook()
	{
		try
		{
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException ex)
		{
			// intentionally blank
		}
	}

	@Override
	public File getPath()
	{
		if (!isOpen)
		{
			throw new RuntimeException("The managed directory '" + lockFile.getAbsolutePath() + "' has already been cleaned.");
		}

		return managedDirectory;
	}

	/**
	 * Removing the hook throws during shutdown and is ignored. The lock file is deleted only if
	 * the tree is gone and the lock released, so a partly deleted directory keeps its lock file
	 * for a later sweep.
	 */
	@Override
	public synchronized void cleanup()
	{
		if (isOpen)
		{
			removeShutdownHook();
			boolean removed = ManagedTempDirectoryManagerImpl.deleteRecursively(managedDirectory);
			boolean unlocked = unlock();
			if (removed)
			{
				if (unlocked)
				{
					lockFile.delete();
				}
			}
			managedDirectory = null;
			isOpen = false;
		}
	}

	/**
	 * Dereferences managedDirectory, which cleanup sets to null, so this must be called before
	 * cleanup.
	 */
	@Override
	public File getParentPath()
	{
		return managedDirectory.getParentFile();
	}

}
