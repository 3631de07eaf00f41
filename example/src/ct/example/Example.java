package ct.example;

import ct.nativeaccess.NativeExecutorFactory;
import ct.nativeaccess.ResourceServiceFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Uses the library as a program would: finds a data file bundled in this program's jar
 * and runs a shell script bundled under native/bin/linux/ with the given arguments.
 */
public class Example
{

	public static void main(String[] args) throws Exception
	{
		File dataFile = ResourceServiceFactory.getInstance().getResourceAsFile(Example.class, "example-data.txt");
		System.out.println("data file: " + dataFile.getAbsolutePath());
		System.out.print(Files.readString(dataFile.toPath()));

		List<String> command = new ArrayList<>();
		// The script name must come first; the program's own arguments follow unchanged.
		command.add("hello.sh");
		command.addAll(Arrays.asList(args));
		Process process = NativeExecutorFactory.getInstance().command(Example.class, command).start();
		// Standard output is drained before waitFor, so a child that fills the pipe buffer cannot
		// block; the exit status becomes this program's.
		System.out.print(new String(process.getInputStream().readAllBytes()));
		System.exit(process.waitFor());
	}
}
