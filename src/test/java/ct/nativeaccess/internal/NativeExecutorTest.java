/*
 * Tests the shared executor from NativeExecutorFactory. Executables and files bundled for the
 * calling class end up in the executor's directory (getPath) and are executable there, and command
 * returns a ProcessBuilder that runs them. The checks cover argument passing, library naming and
 * refused names.
 */
package ct.nativeaccess.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ct.nativeaccess.NativeExecutor;
import ct.nativeaccess.NativeExecutorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class NativeExecutorTest
{
	private NativeExecutor executor = NativeExecutorFactory.getInstance();

	@Test
	public void runsBundledExecutable() throws Exception
	{
		// The assertion below expects each argument followed by '|', so 'a' and 'b c' give 'a|b
		// c|', and the kept space shows that arguments are passed unsplit.
		ProcessBuilder builder = executor.command(getClass(), "echo-args.sh", "a", "b c");
		assertTrue(new File(executor.getPath(), "echo-args.sh").canExecute());
		Process process = builder.start();
		assertEquals("a|b c|", new String(process.getInputStream().readAllBytes()));
		assertEquals(0, process.waitFor());
	}

	@Test
	public void providesLibrariesAndNativeFiles() throws Exception
	{
		// The library is asked for without an extension and the test expects 'libdemo.so' back,
		// while passing 'libdemo.so' itself is refused with IllegalArgumentException.
		File library = executor.provideLibrary(getClass(), "libdemo");
		assertEquals(new File(executor.getPath(), "libdemo.so"), library);
		assertEquals("library\n", Files.readString(library.toPath()));

		executor.provideNativeFile(getClass(), "tool.cfg");
		File nativeFile = new File(executor.getPath(), "tool.cfg");
		assertEquals("native file\n", Files.readString(nativeFile.toPath()));
		assertTrue(nativeFile.canExecute());
	}

	@Test
	public void refusesWrongNames()
	{
		// An empty command list fails before any lookup, with a fixed message.
		RuntimeException error = assertThrows(RuntimeException.class, () -> executor.command(getClass(), Collections.emptyList()));
		assertEquals("Parameter command is either null or empty.", error.getMessage());
		assertThrows(IllegalArgumentException.class, () -> executor.provideLibrary(getClass(), "libdemo.so"));
		assertThrows(FileNotFoundException.class, () -> executor.command(getClass(), "missing-tool"));
	}
}
