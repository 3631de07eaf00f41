/*
 * Tests ResourceServiceImpl lookups relative to a class: in its classes folder, inside a jar where
 * the resource is extracted into a per-class cache directory, in the project folder above
 * target/classes, and below folders listed in a path-separated environment value. The jar and
 * folder cases load JarReference through their own URLClassLoader, so the reference class comes
 * from a location the test controls.
 */
package ct.nativeaccess.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ct.nativeaccess.ResourceServiceFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceServiceTest
{
	/**
	 * Empty class whose bytes are copied into a jar or folder and loaded again from there.
	 */
	public static class JarReference
	{
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Cast to the implementation to reach getCacheDirectory, getLocationOfClass and the
	 * ENV_VAR_VALUE field.
	 */
	private ResourceServiceImpl service = (ResourceServiceImpl) ResourceServiceFactory.getInstance();

	@Test
	public void findsResourceInClassFolder() throws Exception
	{
		File file = service.getResourceAsFile(getClass(), "resource-test/data.txt");
		assertEquals("class folder resource\n", Files.readString(file.toPath()));
		try (InputStream stream = service.getResourceAsStream(getClass(), "resource-test/data.txt"))
		{
			assertEquals("class folder resource\n", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertTrue(service.isResourceAvailable(getClass(), "resource-test/data.txt"));
		assertFalse(service.isResourceAvailable(getClass(), "resource-test/missing.txt"));
		// For a missing name, isResourceAvailable returns false while getResourceAsStream throws
		// FileNotFoundException.
		assertThrows(FileNotFoundException.class, () -> service.getResourceAsStream(getClass(), "resource-test/missing.txt"));
	}

	@Test
	public void extractsResourceFromJarIntoCache() throws Exception
	{
		String className = JarReference.class.getName();
		// For example, ct.nativeaccess.internal.ResourceServiceTest$JarReference becomes
		// ct/nativeaccess/internal/ResourceServiceTest$JarReference.class, the entry name the
		// class loader looks up.
		String classEntry = className.replace('.', '/') + ".class";
		File jar = temp.newFile("bundle.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)); InputStream classBytes = getClass().getResourceAsStream("/" + classEntry))
		{
			out.putNextEntry(new JarEntry(classEntry));
			out.write(classBytes.readAllBytes());
			// The explicit 'jarres/' directory entry makes 'jarres' a folder inside the jar, and
			// asking for it yields a folder that holds file.txt.
			out.putNextEntry(new JarEntry("jarres/"));
			out.putNextEntry(new JarEntry("jarres/file.txt"));
			out.write("inside the jar".getBytes(StandardCharsets.UTF_8));
		}

		// The parent is the platform loader, not the application loader, so JarReference is
		// defined from the jar rather than from the test classpath, as the next assertion
		// confirms.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, ClassLoader.getPlatformClassLoader()))
		{
			Class<?> reference = loader.loadClass(className);
			assertEquals(loader, reference.getClassLoader());

			File extracted = service.getResourceAsFile(reference, "jarres");
			assertEquals(new File(service.getCacheDirectory(reference), "jarres"), extracted);
			assertEquals("inside the jar", Files.readString(new File(extracted, "file.txt").toPath()));
			// For a class loaded from a jar, its location is the jar file itself.
			assertEquals(jar, service.getLocationOfClass(reference));
		}
	}

	@Test
	public void findsResourcesOnPathsWithSpaces() throws Exception
	{
		// The space in 'with space' becomes %20 in the loader's URL, so this checks that such
		// paths still resolve to real files.
		File classes = new File(temp.getRoot(), "with space/target/classes");
		String classEntry = JarReference.class.getName().replace('.', '/') + ".class";
		try (InputStream classBytes = getClass().getResourceAsStream("/" + classEntry))
		{
			new File(classes, classEntry).getParentFile().mkdirs();
			Files.write(new File(classes, classEntry).toPath(), classBytes.readAllBytes());
		}
		File inClasses = new File(classes, "in-classes.txt");
		Files.writeString(inClasses.toPath(), "in classes");
		File inProject = new File(temp.getRoot(), "with space/in-project.txt");
		Files.writeString(inProject.toPath(), "in project");

		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, ClassLoader.getPlatformClassLoader()))
		{
			Class<?> reference = loader.loadClass(JarReference.class.getName());
			assertEquals(inClasses, service.getResourceAsFile(reference, "in-classes.txt"));
			// in-project.txt sits two levels above classes, beside target, and canonical forms are
			// compared because the returned path's form may differ.
			assertEquals(inProject.getCanonicalFile(), service.getResourceAsFile(reference, "in-project.txt").getCanonicalFile());
		}
	}

	@Test
	public void findsResourceBelowResourcePath() throws Exception
	{
		File deep = new File(temp.getRoot(), "one/two/three/deep.txt");
		deep.getParentFile().mkdirs();
		Files.writeString(deep.toPath(), "deep");

		ResourceServiceImpl environmentService = new ResourceServiceImpl();
		// The field is set directly in place of the environment variable with two entries joined
		// by the platform path separator, and the first is an empty folder, so the lookup has to
		// go on to the second.
		environmentService.ENV_VAR_VALUE = temp.newFolder("empty").getPath() + File.pathSeparator + temp.getRoot().getPath();

		// 'three/deep.txt' exists only under root/one/two, so finding it shows the search descends
		// below each listed folder instead of looking only directly inside it.
		assertEquals(deep, environmentService.getResourceAsFile(getClass(), "three/deep.txt"));
	}
}
