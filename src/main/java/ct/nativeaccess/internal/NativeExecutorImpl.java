/*
 * Exports native programs, libraries and other files into one export directory, copying each name
 * once and reusing it afterwards, and wraps exported executables in ProcessBuilders. The export
 * directory is the bundled EXPORT_PATH resource when it resolves to a file, otherwise a folder in
 * a fresh managed temporary directory. The first getInstance call initializes the holder, which
 * creates the singleton, chooses the export directory and, on non-Linux systems, exports and loads
 * the listed runtime libraries.
 */
package ct.nativeaccess.internal;

import ct.nativeaccess.ManagedTempDirectory;
import ct.nativeaccess.NativeExecutor;
import ct.nativeaccess.ResourceService;
import ct.nativeaccess.ResourceServiceFactory;
import ct.system.OS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/*
 * Provides native executables and libraries bundled as resources by copying them
 * from the OS specific lookup paths into the export directory.
 */

public class NativeExecutorImpl implements NativeExecutor
{

	/**
	 * Fetched during class initialization; if the resource service failed to build, getInstance
	 * throws here and this class cannot initialize.
	 */
	private static ResourceService resourceService = ResourceServiceFactory.getInstance();

	/**
	 * 1 on Linux and 0 on any other OS; it selects the entry of every per-OS table below.
	 */
	private static final int OSTYPE_IDX = OS.isLinux() ? 1 : 0;

	private static final String[] LOOKUP_PATHS = new String[][]
	{
		{ "native/bin/vc15_64/", "vc15_64/", "native/lib/vc15_64/", "x64/" },
		{ "native/bin/linux/", "native/lib/linux/" }
	}
	[OSTYPE_IDX];

	private static final String EXPORT_PATH = new String[]
	{
		"vc15_64/", "linux"
	}
	[OSTYPE_IDX];

	private static final String[] DYNAMIC_LIBRARY_FILE_SUFFIXES =
	{
		".dll", ".so"
	};

	private static final String[] EXECUTABLE_FILE_SUFFIXES =
	{
		".exe", ""
	};

	private static File exportDirectory;

	/**
	 * The constructor is private and the holder creates one instance, so this lock serialises
	 * every export.
	 */
	private final Object fileProviderLock = new Object();

	private NativeExecutorImpl()
	{
	}

	private static class NativeExecutorHolder
	{
		protected static NativeExecutorImpl INSTANCE = new NativeExecutorImpl();

		static
		{
			try
			{
				// Must run before the library loops, because provideFile resolves every name
				// against exportDirectory.
				exportDirectory = resourceService.getResourceAsFile(NativeExecutor.class, NativeExecutorImpl.EXPORT_PATH);
			}
			catch (FileNotFoundException e1)
			{
				ManagedTempDirectory managedTempDirectory = resourceService.createManagedTempDirectory();
				exportDirectory = new File(managedTempDirectory.getPath(), EXPORT_PATH);
				exportDirectory.mkdir();
			}

			final String[] IMPLICIT_LIBRARIES = new String[][]
			{
				{
					"vcruntime140", "msvcp140", "iconv", "libxml2"
				}, new String[]
				{}
			}
			// On Linux both lists are empty, so the block only sets exportDirectory.
			[OSTYPE_IDX];

			final String[] LOADED_LIBRARIES = new String[][]
			{
				{
					"vcruntime140", "msvcp140", "iconv", "libxml2"
				}, new String[]
				{}
			}
			[OSTYPE_IDX];

			String dllName = null;

			try
			{
				for (String libName : LOADED_LIBRARIES)
				{
					dllName = libName;
					File dllFile = INSTANCE.provideLibrary(NativeExecutor.class, dllName);
					System.load(dllFile.getAbsolutePath());
				}

				for (String libName : IMPLICIT_LIBRARIES)
				{
					dllName = libName;
					INSTANCE.provideLibrary(NativeExecutorImpl.class, dllName);
				}
			}
			catch (IOException e)
			{
				// Thrown from a static initializer, this reaches the first getInstance caller as
				// ExceptionInInitializerError; dllName names the library that failed.
				throw new RuntimeException("Native library " + dllName + " is not provided by native executor.");
			}
		}
	}

	@Override
	public File getPath()
	{
		return exportDirectory;
	}

	@Override
	public ProcessBuilder command(Class<?> reference, String... command) throws IOException
	{
		List<String> cmdList = new ArrayList<>();
		for (String cmd : command)
		{
			cmdList.add(cmd);
		}

		return command(reference, cmdList);
	}

	@Override
	public ProcessBuilder command(Class<?> reference, List<String> command) throws IOException
	{
		return executeCommand(reference, command);
	}

	/**
	 * On Windows, ["tool", "-v"] exports tool.pdb if present and tool.exe, giving a builder for
	 * [<export>/tool.exe, "-v"]; on Linux "tool" is exported and made executable by its owner. The
	 * builder is returned unstarted.
	 */
	protected ProcessBuilder executeCommand(Class<?> reference, List<String> command) throws IOException
	{
		if ((command == null) || command.isEmpty())
		{
			throw new RuntimeException("Parameter command is either null or empty.");
		}

		String executableSuffix = EXECUTABLE_FILE_SUFFIXES[OSTYPE_IDX];

		String progName = command.get(0);
		// The empty Linux suffix skips this check, so only non-Linux systems reject a name ending
		// in ".exe", compared case-insensitively.
		if (!executableSuffix.isEmpty() && progName.toLowerCase().endsWith(".exe"))
		{
			throw new IllegalArgumentException("Name of executable must not contain OS specific file extension.");
		}

		if (OS.isWindows())
		{
			// add file ending to executable name (on windows)
			progName = progName + ".exe";
			providePDB(reference, progName);
		}

		// copies the executable into the export directory if it is not there yet
		File progFile = provideFile(reference, progName);

		if (OS.isLinux())
		{
			progFile.setExecutable(true, true);
		}

		List<String> cmdList = new ArrayList<>();
		cmdList.add(progFile.getAbsolutePath());

		for (int i = 1; i < command.size(); i++)
		{
			cmdList.add(command.get(i));
		}

		return new ProcessBuilder(cmdList);
	}

	protected void providePDB(Class<?> reference, String progName)
	{
		// The name is lowercased first, so "Tool.exe" looks up "tool.pdb"; a missing PDB is
		// ignored.
		String pdbName = progName.toLowerCase().replace(".exe", ".pdb");
		try
		{
			provideFile(reference, pdbName);
		}
		catch (Exception e)
		{
			// ignore missing pdb resource
		}
	}

	/**
	 * Both suffixes are rejected on every OS; "foo" becomes "foo.dll" on non-Linux systems and
	 * "foo.so" on Linux.
	 */
	@Override
	public File provideLibrary(Class<?> reference, String libName) throws IOException
	{
		// make sure the library name has no OS specific file extension
		for (String suffix : DYNAMIC_LIBRARY_FILE_SUFFIXES)
		{
			if (libName.toLowerCase().endsWith(suffix))
			{
				throw new IllegalArgumentException("Name of dynamic library must '' "
						+ "not contain an OS specific file extension (." + suffix + ")");
			}
		}

		String osSpecificLibraryName = libName + DYNAMIC_LIBRARY_FILE_SUFFIXES[OSTYPE_IDX];

		return provideFile(reference, osSpecificLibraryName);
	}

	@Override
	public void provideNativeFile(Class<?> reference, String name) throws IOException
	{
		File nativeFile = provideFile(reference, name);
		// On Linux every non-.so file is given owner execute permission.
		if (OS.isLinux() && !name.endsWith(".so"))
		{
			nativeFile.setExecutable(true, true);
		}
	}

	/**
	 * The existence check and copy share one lock so two threads do not copy the same file; an
	 * existing file is reused without comparing contents, and fileName may contain subfolders,
	 * hence mkdirs.
	 */
	protected File provideFile(Class<?> reference, String fileName) throws IOException
	{
		File dir = getPath();

		File checkFile = new File(dir, fileName);

		synchronized (fileProviderLock)
		{
			if (!checkFile.exists())
			{
				File resFile = locateFile(reference, fileName);

				checkFile.getParentFile().mkdirs();

				// export the necessary stuff
				Files.copy(resFile.toPath(), checkFile.toPath());
			}
		}

		return checkFile;
	}

	private File locateFile(Class<?> reference, String fileName) throws IOException
	{
		String[] lookupPaths = LOOKUP_PATHS;
		// The mere presence of this variable, whatever its value, reverses the order: on Linux
		// native/lib/linux/ is then tried before native/bin/linux/.
		if (System.getenv().containsKey("BTC_RESOURCE_PATH"))
		{
			String[] tmp = new String[lookupPaths.length];
			for (int i = 0; i < lookupPaths.length; i++)
			{
				tmp[tmp.length - i - 1] = lookupPaths[i];
			}
			lookupPaths = tmp;
		}

		File resFile = null;

		// The first lookup path that resolves wins; an IOException from one path just moves on to
		// the next.
		for (String lookupPath : lookupPaths)
		{
			try
			{
				resFile = resourceService.getResourceAsFile(reference, lookupPath + fileName);
				break;
			}
			catch (IOException e)
			{
				// this is not an unusual case
			}
		}

		if (resFile == null)
		{
			throw new FileNotFoundException("Could not find '" + fileName + "'.");
		}

		return resFile;
	}

	/**
	 * The first call triggers holder initialization, including library export and loading.
	 */
	public static NativeExecutor getInstance()
	{
		return NativeExecutorHolder.INSTANCE;
	}
}
