/*
 * Contract for creating managed temporary directories, optionally under a given parent, and
 * removing leftovers from parents already used.
 */
package ct.nativeaccess;

import java.io.File;
import java.io.FileNotFoundException;

public interface ManagedTempDirectoryManager
{

	public ManagedTempDirectory createManagedTempDirectory();

	public ManagedTempDirectory createManagedTempDirectory(File parentDirectory) throws FileNotFoundException;

	public void cleanupRemainingDirectories();
}
