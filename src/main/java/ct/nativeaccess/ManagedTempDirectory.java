/*
 * Contract for a temporary directory with path access and explicit cleanup.
 */
package ct.nativeaccess;

import java.io.File;

public interface ManagedTempDirectory
{

	File getPath();

	File getParentPath();

	public void cleanup();
}
