/*
 * Contract for exporting bundled native executables, libraries and files into one directory on
 * disk, and for building process commands that run the exported executables.
 */
package ct.nativeaccess;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface NativeExecutor
{

	ProcessBuilder command(Class<?> reference, String... command) throws IOException;

	ProcessBuilder command(Class<?> reference, List<String> command) throws IOException;

	File provideLibrary(Class<?> reference, String libName) throws IOException;

	void provideNativeFile(Class<?> reference, String name) throws IOException;

	File getPath();
}
