/*
 * Contract for finding class-relative resources as files or streams, locating a class on disk, and
 * creating managed temporary directories.
 */
package ct.nativeaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public interface ResourceService
{
	/**
	 * Name of the system property for the root temporary directory.
	 */
	static final String ROOT_TEMP_DIR_SYSTEMPROPERTY = "btc.root.temp.dir";

	boolean isResourceAvailable(Class<?> reference, String name);

	File getResourceAsFile(Class<?> reference, String name) throws FileNotFoundException;

	InputStream getResourceAsStream(Class<?> reference, String name) throws FileNotFoundException;

	ManagedTempDirectory createManagedTempDirectory();

	ManagedTempDirectory createManagedTempDirectory(File parentDirectory) throws FileNotFoundException;

	File getLocationOfClass(Class<?> reference);

}
