/*
 * Creates managed temporary directories and remembers each parent used so leftover directories can
 * be swept from it. A directory counts as leftover when its hidden lock file "." + name + "-lock"
 * can be exclusively locked, meaning no holder remains; its tree is then deleted and, if that
 * succeeds, the lock file too. On Windows first use of a parent starts a background sweep of it.
 */
package ct.nativeaccess.internal;

import ct.nativeaccess.ManagedTempDirectory;
import ct.nativeaccess.ManagedTempDirectoryManager;
import ct.system.OS;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashSet;
import java.util.Set;

public class ManagedTempDirectoryManagerImpl implements ManagedTempDirectoryManager
{

	/**
	 * Parents already seen; HashSet uses File.equals on abstract paths, so two spellings of one
	 * directory count as different parents.
	 */
	private Set<File> parentDirectoryPool;

	public ManagedTempDirectoryManagerImpl()
	{
		parentDirectoryPool = new HashSet<>();
	}

	@Override
	public ManagedTempDirectory createManagedTempDirectory()
	{
		ManagedTempDirectory mtd = new ManagedTempDirectoryImpl();

		addParentDirectory(mtd.getParentPath());

		return mtd;
	}

	@Override
	public ManagedTempDirectory createManagedTempDirectory(File parentDirectory) throws FileNotFoundException
	{
		// Rejects a missing or non-directory parent before any lock file is written.
		if (!parentDirectory.isDirectory())
		{
			throw new FileNotFoundException("Parent directory " + parentDirectory.getAbsolutePath() + " not found.");
		}

		ManagedTempDirectory mtd = new ManagedTempDirectoryImpl(parentDirectory);

		addParentDirectory(parentDirectory);

		return mtd;
	}

	private void addParentDirectory(File parentDir)
	{
		if (!parentDirectoryPool.contains(parentDir))
		{
			parentDirectoryPool.add(parentDir);
			if (OS.isWindows())
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						cleanupRemainingDirectories(parentDir);
					}
				}, "Cleanup temporary files in " + parentDir.getAbsolutePath() + ".").start();
			}
		}
	}

	@Override
	public void cleanupRemainingDirectories()
	{
		for (File parentDirectory : parentDirectoryPool)
		{
			if (parentDirectory.exists())
			{
				cleanupRemainingDirectories(parentDirectory);
			}
		}

		// Cleared after sweeping, so a later creation under the same parent registers it again
		// and, on Windows, starts a new background sweep.
		parentDirectoryPool.clear();
	}

	/**
	 * Tries a non-blocking exclusive lock and releases it at once. Any failure gives false,
	 * including OverlappingFileLockException when this JVM already holds the lock, so directories
	 * owned by this process are not swept.
	 */
	private static boolean canBeLocked(File file)
	{
		boolean canBeLocked = false;

		FileChannel channel = null;
		RandomAccessFile randomAccessFile = null;

		try
		{
			randomAccessFile = new RandomAccessFile(file, "rw");
			channel = randomAccessFile.getChannel();
			FileLock lock = channel.tryLock();

			canBeLocked = (lock != null);

			if (lock != null)
			{
				lock.release();
			}
		}

		catch (Exception e)
		{
			// do nothing here
		}
		finally
		{
			if (channel != null)
			{
				try
				{
					channel.close();
				}
				catch (IOException ex)
				{
					// ignore exception here
				}
			}
			if (randomAccessFile != null)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (IOException ex)
				{
					// ignore exception here as well
				}
			}
		}

		return canBeLocked;
	}

	private boolean isLockFile(File file)
	{
		if (file.isFile())
		{
			String lockFileName = file.getName();
			return lockFileName.charAt(0) == '.' && lockFileName.endsWith("-lock");
		}
		else
		{
			return false;
		}
	}

	/**
	 * Strips the leading dot and the five-character "-lock" suffix: ".ff0-lock" has length 9, so
	 * substring(1, 4) gives "ff0".
	 */
	private String getCorrespondingDirectoryName(String lockFileName)
	{
		int len = lockFileName.length();
		return lockFileName.substring(1, len - 5);
	}

	/**
	 * A null listing is treated as a plain file and reported true whatever its deletion did; a
	 * directory is emptied depth-first and true means it no longer exists.
	 */
	protected static boolean deleteRecursively(File rootDir)
	{
		File[] files = rootDir.listFiles();

		// if rootDir is just a file we will not get an array of files
		if (files == null)
		{
			deleteFile(rootDir);
			return true;
		}

		for (File file : files)
		{
			if (file.isFile())
			{
				deleteFile(file);
			}
			else if (file.isDirectory())
			{
				deleteRecursively(file);
			}
		}

		deleteFile(rootDir);

		return !rootDir.exists();
	}

	/**
	 * On a failed delete the file is opened and closed through four stream types, two of them
	 * truncating it, then deleted again; if that also fails, deletion is scheduled for JVM exit
	 * and false returned.
	 */
	private static boolean deleteFile(File file)
	{
		boolean isDeleted = false;
		try
		{
			isDeleted = file.delete();
			if (!isDeleted)
			{
				try
				{
					FileInputStream fis = new FileInputStream(file);
					fis.close();
				}
				catch (Exception ex)
				{
					// ignore exception here
				}
				try
				{
					FileOutputStream fos = new FileOutputStream(file);
					fos.close();
				}
				catch (Exception ex)
				{
					// ignore exception here as well
				}
				try
				{
					@SuppressWarnings("resource")
					BufferedReader br = new BufferedReader(new FileReader(file));
					br.close();
				}
				catch (Exception ex)
				{
					// ignore exception here
				}
				try
				{
					@SuppressWarnings("resource")
					BufferedWriter bw = new BufferedWriter(new FileWriter(file));
					bw.close();
				}
				catch (Exception ex)
				{
					// ignore exception here as well
				}

				isDeleted = file.delete();
				if (!isDeleted)
				{
					file.deleteOnExit();
				}
			}
		}
		catch (Exception exception)
		{
			isDeleted = false;
		}
		return isDeleted;
	}

	/**
	 * Synchronized so Windows background sweeps and explicit calls on this manager do not run over
	 * the same parent at once.
	 */
	public synchronized void cleanupRemainingDirectories(File parentFile)
	{
		File[] subfiles = parentFile.listFiles();

		if (subfiles != null)
		{
			for (File lockFile : subfiles)
			{
				if (isLockFile(lockFile))
				{
					String lockFileName = lockFile.getName();
					String dirName = getCorrespondingDirectoryName(lockFileName);
					File dir = new File(parentFile, dirName);
					// Lock files without a matching directory are left in place.
					if (dir.isDirectory())
					{
						boolean canBeLocked = canBeLocked(lockFile);
						if (canBeLocked)
						{
							boolean canBeDeleted = deleteRecursively(dir);
							// The lock file goes only after the whole tree is gone, so a partial
							// delete is retried on the next sweep.
							if (canBeDeleted)
							{
								lockFile.delete();
							}

						}
					}
				}
			}
		}
	}
}
