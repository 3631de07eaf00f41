/*
 * Tests managed temporary directories, each created inside a parent folder next to a sibling lock
 * file named '.<name>-lock' and removed together with that lock by cleanup. The first test points
 * the root temp-dir system property at a JUnit folder and creates a directory there. It then
 * checks that a missing root or a missing parent is refused, and that getPath fails after cleanup.
 * The second test plants a stray directory and lock file, and checks that the manager removes them
 * while its own live directory survives.
 */
package ct.nativeaccess.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ct.nativeaccess.ManagedTempDirectory;
import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManagedTempDirectoryTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds the expected lock file path, so directory 'parent/abc' maps to 'parent/.abc-lock'.
	 */
	private static File lockFileOf(ManagedTempDirectory directory)
	{
		return new File(directory.getParentPath(), "." + directory.getPath().getName() + "-lock");
	}

	@Test(timeout = 20000)
	public void createsAndCleansManagedDirectories() throws Exception
	{
		ResourceService service = ResourceServiceFactory.getInstance();
		File root = temp.newFolder("root");
		ManagedTempDirectory inRoot;
		// The property is set before the call so the no-argument overload picks up this root, and
		// the finally block clears it so other tests don't see the redirected root.
		System.setProperty(ResourceService.ROOT_TEMP_DIR_SYSTEMPROPERTY, root.getPath());
		try
		{
			inRoot = service.createManagedTempDirectory();
			// A root that does not exist makes the no-argument overload throw
			// IllegalStateException, while a missing explicit parent further down gives
			// FileNotFoundException instead.
			System.setProperty(ResourceService.ROOT_TEMP_DIR_SYSTEMPROPERTY, new File(root, "missing").getPath());
			assertThrows(IllegalStateException.class, service::createManagedTempDirectory);
		}
		finally
		{
			System.clearProperty(ResourceService.ROOT_TEMP_DIR_SYSTEMPROPERTY);
		}
		assertEquals(root, inRoot.getPath().getParentFile());
		assertTrue(inRoot.getPath().isDirectory());
		assertTrue(lockFileOf(inRoot).isFile());

		File parent = temp.newFolder("parent");
		ManagedTempDirectory inParent = service.createManagedTempDirectory(parent);
		File directory = inParent.getPath();
		File lockFile = lockFileOf(inParent);
		assertEquals(parent, directory.getParentFile());
		assertTrue(lockFile.isFile());

		inParent.cleanup();
		assertFalse(directory.exists());
		assertFalse(lockFile.exists());
		// After cleanup the handle can't be used, and the message names the lock file rather than
		// the directory.
		RuntimeException error = assertThrows(RuntimeException.class, inParent::getPath);
		assertEquals("The managed directory '" + lockFile.getAbsolutePath() + "' has already been cleaned.", error.getMessage());

		assertThrows(FileNotFoundException.class, () -> service.createManagedTempDirectory(new File(parent, "missing")));
		inRoot.cleanup();
	}

	@Test
	public void removesDirectoriesOfDeadProcesses() throws Exception
	{
		ManagedTempDirectoryManagerImpl manager = new ManagedTempDirectoryManagerImpl();
		File parent = temp.newFolder();
		ManagedTempDirectory live = manager.createManagedTempDirectory(parent);
		// 'dead0' with a nested file and its '.dead0-lock' form a leftover pair, and the nested
		// file checks that removal reaches deeper than one level.
		File dead = new File(parent, "dead0");
		new File(dead, "sub").mkdirs();
		new File(dead, "sub/leftover.txt").createNewFile();
		File deadLock = new File(parent, ".dead0-lock");
		deadLock.createNewFile();

		// Cleanup must remove the leftover pair but keep the live directory and its lock, both
		// created by this same manager.
		manager.cleanupRemainingDirectories();

		assertFalse(dead.exists());
		assertFalse(deadLock.exists());
		assertTrue(live.getPath().isDirectory());
		assertTrue(lockFileOf(live).isFile());
		live.cleanup();
	}
}
