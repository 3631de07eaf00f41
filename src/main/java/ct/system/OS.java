/*
 * Static helpers that read the running operating system from the os.name property, return the
 * current process id, and pick the root folder for temporary directories.
 */
package ct.system;

import ct.nativeaccess.ResourceService;

import java.io.File;

public class OS
{

	public static boolean isWindows()
	{
		return System.getProperty("os.name").startsWith("Windows");
	}

	public static boolean isLinux()
	{
		return System.getProperty("os.name").startsWith("Linux");
	}

	public static long getProcessId()
	{
		return ProcessHandle.current().pid();
	}

	public static File getTemporaryDirectoryRootFile()
	{
		// A set ROOT_TEMP_DIR_SYSTEMPROPERTY wins over java.io.tmpdir, and the returned folder is
		// not checked for existence here.
		String rootTempDir = System.getProperty(ResourceService.ROOT_TEMP_DIR_SYSTEMPROPERTY);
		if (rootTempDir == null)
		{
			rootTempDir = System.getProperty("java.io.tmpdir");
		}
		return new File(rootTempDir);
	}
}
