/*
 * Resolves a named resource for a caller class to a File, URL or stream. It tries, in turn, a
 * search path from an environment variable, an installation directory, the class loader of a
 * reference class, the filesystem next to that class's code source, and a Maven-style project
 * layout. Each successful lookup yields a Resource that records the resolved URL and, when one
 * exists on disk, a plain File. For resources inside a jar, getResourceAsFile extracts the
 * matching entries into a per-class-loader folder under a managed temp directory created in the
 * constructor, and reuses that copy on later calls.
 */
package ct.nativeaccess.internal;

import ct.nativeaccess.ManagedTempDirectory;
import ct.nativeaccess.ManagedTempDirectoryManager;
import ct.nativeaccess.ResourceService;
import ct.system.OS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceServiceImpl implements ResourceService {
	protected static final String ENV_VAR_NAME = "BTC_RESOURCE_PATH";
	protected static final String MAKEFILE_TYPE = "MAKEFILE_TYPE";

	/**
	 * Read once per instance at construction. findResourceFromEnvironment splits it on
	 * File.pathSeparator, and a null or empty value disables that lookup.
	 */
	protected String ENV_VAR_VALUE = System.getenv(ENV_VAR_NAME);

	/**
	 * Holds one lookup result. url is what getResourceAsStream opens, file is set when the
	 * resource is reachable as a plain file, and clazz, when set, is the class whose code source
	 * getResourceAsFile extracts from.
	 */
	protected class Resource {
		String resourcePath;
		URL url;
		Class<?> clazz;
		File file;

		public Resource(String resource, URL url, Class<?> clazz) {
			this.resourcePath = resource;
			this.url = url;
			this.clazz = clazz;

			// When the resource also exists as a file at or beside the class's code source, the
			// URL is replaced by that file's file: URL, so getResourceAsFile takes its plain-file
			// branch instead of extracting.
			this.file = checkIfResourceExistsAsFile();
			if (this.file != null) {
				try {
					this.url = this.file.toURI().toURL();
				} catch (MalformedURLException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Builds a result from a file already found on disk. resourcePath and clazz stay null, and
		 * url stays null if the file cannot be turned into a URL.
		 */
		private Resource(String resource, File file, Class<?> clazz) {
			this.resourcePath = null;
			this.file = file;
			this.clazz = null;

			try {
				this.url = getURL(file);
			} catch (MalformedURLException e) {
				this.url = null;
			}
		}

		/**
		 * With a class, looks for resourcePath first inside the code-source location, which fits a
		 * classes directory, and then inside its parent, which fits a jar. For example, code
		 * source /app/lib/x.jar and conf/a.txt checks /app/lib/x.jar/conf/a.txt, then
		 * /app/lib/conf/a.txt. Without a class it converts url directly, giving null for URIs that
		 * File cannot represent.
		 */
		protected File checkIfResourceExistsAsFile() {
			if (this.clazz != null) {
				CodeSource codeSource = this.clazz.getProtectionDomain().getCodeSource();
				if (codeSource != null) {
					File location = new File(codeSource.getLocation().getPath());

					// bin-directory containing resources
					File check = new File(location, this.resourcePath);
					if (!check.exists()) {
						// bin-jar containing resources
						location = location.getParentFile();
						if (location != null) {
							check = new File(location, this.resourcePath);
						}
					}
					return check.exists() ? check : null;
				} else {
					return null;
				}
			} else {
				try {
					return new File(this.url.toURI());
				} catch (Exception ex) {
					return null;
				}
			}
		}
	}

	/**
	 * Root temp directory for extracted resources, created in the constructor. getCacheDirectory
	 * nests per-class-loader folders under it.
	 */
	private ManagedTempDirectory managedDirectory = null;
	protected ManagedTempDirectoryManager manager;

	/**
	 * When true, findResource also looks for the resource relative to the parent of the reference
	 * class's code source.
	 */
	protected boolean scanFilesystem = false;

	/**
	 * The manager must exist before managedDirectory, because createManagedTempDirectory delegates
	 * to it. Construction throws IllegalStateException on systems other than Windows and Linux.
	 * Scanning is switched on when the osgi.os property is absent or MAKEFILE_TYPE equals matlab
	 * ignoring case; nothing here switches it off.
	 */
	public ResourceServiceImpl() {
		manager = createManagedTempDirectoryManager();
		managedDirectory = createManagedTempDirectory();

		// if we are not within an osgi environment, we have to scan the filesystem for
		// resources
		String osgi = System.getProperty("osgi.os");
		if (osgi == null) {
			activateFilesystemScan(true);
		}
		// if we are in a maven environment, resources could be in a different directory
		// (use scanFilesystem in this case to find the resources)
		String makefileType = System.getenv(MAKEFILE_TYPE);
		if (makefileType != null && makefileType.equalsIgnoreCase("matlab")) {
			activateFilesystemScan(true);
		}
	}

	private ManagedTempDirectoryManager createManagedTempDirectoryManager() {
		if (!(OS.isWindows() || OS.isLinux())) {
			throw new IllegalStateException("Error creating Managed Temp Directory: OS not supported.");
		}
		return new ManagedTempDirectoryManagerImpl();
	}

	@Override
	public ManagedTempDirectory createManagedTempDirectory() {
		return manager.createManagedTempDirectory();
	}

	/**
	 * Returns false only when findResource throws FileNotFoundException; other exceptions
	 * propagate. The full search runs and its result is discarded.
	 */
	@Override
	public boolean isResourceAvailable(Class<?> reference, String resource) {
		try {
			findResource(reference, resource);
		} catch (FileNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public File getResourceAsFile(Class<?> reference, String resourcePath) throws FileNotFoundException {
		// find resource
		File targetFile = findResourceFromEnvironment(resourcePath);
		if (targetFile != null) {
			return targetFile;
		}

		Resource resource = findResource(reference, resourcePath);

		// easy way: we already have a file
		String protocol = resource.url.getProtocol();
		if (protocol.equals("file")) {
			if (resource.file != null) {
				targetFile = resource.file;
			} else {
				if (resource.url != null && resource.url.getFile() != null) {
					try {
						// Spaces are escaped as %20 so the URL string parses as a URI. A missing
						// file or a failed conversion yields null rather than an exception.
						targetFile = new File(new URI(resource.url.toString().replace(" ", "%20")));
						if (!targetFile.exists()) {
							return null;
						}
					} catch (Exception ex) {
						return null;
					}
				}
			}
		} else {
			// Non-file URLs, such as jar: URLs, are served from a cache folder keyed by the class
			// loader of resource.clazz. A copy extracted by an earlier call is returned directly.
			File toplevelDirectory = getCacheDirectory(resource.clazz);

			// does it exist already?
			targetFile = new File(toplevelDirectory, resourcePath);
			if (targetFile.exists()) {
				return targetFile;
			}

			// Maven layouts are checked before extracting. A code source ending in target/classes
			// maps to the project two levels up. A code-source directory holding pom.xml is
			// searched itself and under src/main/resources and src/test/resources.
			if (resourceIsInMavenTargetClassesDirectory(resource.clazz)) {
				return getResourceIsInMavenTargetClassesDirectory(resource.clazz, resourcePath);
			}

			if (resourceIsInMavenTopDirectory(resource.clazz)) {
				return getResourceIsInMavenTopDirectory(resource.clazz, resourcePath);
			} else {
				// Extracts every jar entry equal to or under resourcePath into the cache folder,
				// after which the existence check below applies to targetFile.
				unzipResource(resource, toplevelDirectory);
			}
		}

		if (!targetFile.exists()) {
			throw new IllegalStateException("Did not find file in: " + resourcePath);
		}
		return targetFile;
	}

	/**
	 * Resolves against two levels above the code source; for example, /proj/target/classes with
	 * a/b.txt gives /proj/a/b.txt.
	 */
	protected File getResourceIsInMavenTargetClassesDirectory(Class<?> clazz, String resourcePath) {
		return new File(getLocationOfClass(clazz).getParentFile().getParentFile(), resourcePath);
	}

	/**
	 * Tries the infixes in order and returns the first existing file, or null when none exists;
	 * for example, /proj with a.txt tries /proj/a.txt, then /proj/src/main/resources/a.txt, then
	 * /proj/src/test/resources/a.txt.
	 */
	protected File getResourceIsInMavenTopDirectory(Class<?> clazz, String resourcePath) {
		File location = getLocationOfClass(clazz);
		String[] infixes = { "", File.separator + "src" + File.separator + "main" + File.separator + "resources",
				File.separator + "src" + File.separator + "test" + File.separator + "resources" };
		for (String infix : infixes) {
			File targetFile = new File(location.getAbsoluteFile() + infix + File.separator + resourcePath);
			if (targetFile.exists()) {
				return targetFile;
			}
		}
		return null;
	}

	protected boolean resourceIsInMavenTopDirectory(Class<?> clazz) {
		File file = getLocationOfClass(clazz);
		if (file != null) {
			if (file.isDirectory()) {
				if ((new File(file, "pom.xml")).isFile()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only a path ending in target, separator, classes matches, so a jar code source never does.
	 */
	protected boolean resourceIsInMavenTargetClassesDirectory(Class<?> clazz) {
		File file = getLocationOfClass(clazz);
		if (file != null) {
			if (file.getPath().endsWith("target" + File.separator + "classes")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public InputStream getResourceAsStream(Class<?> reference, String resource) throws FileNotFoundException {
		Resource source = findResource(reference, resource);
		try {
			return source.url.openStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public ManagedTempDirectory createManagedTempDirectory(File parentDirectory) throws FileNotFoundException {
		return manager.createManagedTempDirectory(parentDirectory);
	}

	/**
	 * Takes effect on the next findResource call.
	 */
	public void activateFilesystemScan(boolean activate) {
		this.scanFilesystem = activate;
	}

	/**
	 * Creates missing parent directories, then copies through a 2 KB buffer until read returns a
	 * non-positive count. The caller closes the input stream.
	 */
	private void writeInputStreamToFile(InputStream is, File targetFile) throws IOException {
		byte[] buffer = new byte[2048];
		targetFile.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(targetFile);
		int len = 0;
		while ((len = is.read(buffer)) > 0) {
			fos.write(buffer, 0, len);
		}
		fos.close();
	}

	/**
	 * 
	 * Check if a file contains a resource path.
	 * 
	 * @param file                   A file (jar-file) to be checked
	 * @param resourcePath           A file path or directory name within the file
	 *                               (jar)
	 * @param toplevelTargetDirectory If the resource is found, it is saved under this directory.
	 * @return True, if the resource is available inside the file. False, otherwise.
	 */
	protected boolean unzipResourcePathFromFile(File file, String resourcePath, File toplevelTargetDirectory) {
		boolean resourceFound = false;
		JarFile jar = null;
		try {
			jar = new JarFile(file);
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				JarEntry jarEntry = entries.nextElement();
				String name = jarEntry.getName();
				// Exact-name or prefix matching extracts either a single entry or a whole
				// directory tree. For example, lib matches lib and lib/x.so but not libfoo/x.so.
				// Jar entry names use '/', so resourcePath must use '/' as well.
				if (name.equals(resourcePath) || name.startsWith(resourcePath + '/')) {
					resourceFound = true;
					// Entries keep their full jar path under the target folder, which is why
					// getResourceAsFile finds them at toplevelDirectory/resourcePath.
					File targetFile = new File(toplevelTargetDirectory, name);
					if (name.endsWith("/")) {
						// explicitly create directory entries as well
						targetFile.mkdirs();
					} else {
						InputStream is = jar.getInputStream(jarEntry);
						writeInputStreamToFile(is, targetFile);
						is.close();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a file that is not a valid jar, is rethrown unchecked. The
			// finally block still closes the jar.
			throw new RuntimeException(e);
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
					// ignore exception
				}
			}
		}
		return resourceFound;
	}

	/**
	 * Checks an URI or an nested URI inside a jar at file-level for the required resource path.
	 * If the URI is not a plain file, its content is copied to a temporary jar file first.
	 * @param uriIn The URI to be scanned for the resource path.
	 * @param resourcePath The resource path within the URI. 
	 * @param toplevelTargetDirectory If the resource is found, it is saved under this directory.
	 * @throws FileNotFoundException If the resource cannot be found.
	 */
	protected void unzipResourceFromUri(URI uriIn, String resourcePath, File toplevelTargetDirectory) throws FileNotFoundException {
		// A URI that maps to a local file is read in place. getFileOfUri gives null for jar: and
		// other non-file URIs, which take the copy branch below.
		File jarFileOfClass = getFileOfUri(uriIn);
		if (jarFileOfClass != null) {
			if (!unzipResourcePathFromFile(jarFileOfClass, resourcePath, toplevelTargetDirectory)) {
				throw new FileNotFoundException("Could not find '" + resourcePath + "' in " + uriIn.toString());
			}
		} else {
			File tempFile = null;
			try {
				URI uri = uriIn;

				// if URI ends with "!/" then cut it (we need a real file)
				String uriStr = uri.toString();
				// For example, jar:file:/a.jar!/inner.jar!/ becomes jar:file:/a.jar!/inner.jar,
				// whose stream yields the inner jar's bytes.
				if (uriStr.endsWith("!/")) {
					uri = new URI(uri.toString().substring(0, uriStr.length() - 2));
				}

				// JarFile needs a local file, so the nested jar's bytes are copied to a temp file
				// first. The finally block deletes that copy whether or not the resource was
				// found.
				tempFile = Files.createTempFile("nested", ".jar").toFile();
				InputStream is = uri.toURL().openStream();
				writeInputStreamToFile(is, tempFile);
				is.close();
				if (!unzipResourcePathFromFile(tempFile, resourcePath, toplevelTargetDirectory)) {
					throw new FileNotFoundException("Could not find '" + resourcePath + "' in " + uri.toString());
				}
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				if (tempFile != null) {
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
		}
	}

	/**
	 * Extracts from the code source of resource.clazz rather than from resource.url.
	 */
	private void unzipResource(Resource resource, File toplevelTargetDirectory) throws FileNotFoundException {
		URI uri = getUriOfClass(resource.clazz);
		unzipResourceFromUri(uri, resource.resourcePath, toplevelTargetDirectory);
	}

	/**
	 * Escapes spaces as %20 before URL.toURI, so a location such as a jar in a folder named "my
	 * dir" parses. Syntax errors are rethrown unchecked.
	 */
	private URI getUriOfClass(Class<?> clazz) {
		String urlString = clazz.getProtectionDomain().getCodeSource().getLocation().toString();
		if (urlString.contains(" ")) {
			urlString = urlString.replace(" ", "%20");
		}
		try {
			URL url = new URL(urlString);
			return url.toURI();
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * File(URI) throws IllegalArgumentException for URIs that are not absolute, hierarchical file:
	 * URIs; that case becomes null here.
	 */
	protected File getFileOfUri(URI uri) {
		try {
			return new File(uri);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Null when the code source is not a plain file URI.
	 */
	@Override
	public File getLocationOfClass(Class<?> clazz) {
		URI uri = getUriOfClass(clazz);
		return getFileOfUri(uri);
	}

	/**
	 * One subfolder per class loader, named cl followed by the loader's hashCode, for example
	 * cl12345. Classes from different loaders therefore get separate extracted copies.
	 */
	protected File getCacheDirectory(Class<?> reference) {
		File parentDirectory = new File(managedDirectory.getPath(),
				String.format("cl%d", reference.getClassLoader().hashCode()));
		parentDirectory.mkdirs();
		return parentDirectory;
	}

	/**
	 * If every strategy fails and reference is null, the search repeats once with this class as
	 * reference, which enables the reference, filesystem and Maven lookups. With a non-null
	 * reference it throws FileNotFoundException instead.
	 */
	protected Resource findResource(Class<?> reference, String resource) throws FileNotFoundException {
		Resource source = null;

		File envFile = findResourceFromEnvironment(resource);
		if (envFile != null) {
			return new Resource(resource, envFile, null);
		}

		// look inside the installation directory, if there is one
        source = findResourceFromInstallation(resource);
        if (source != null) {
               return source;
        }

		// "reference" resolution is tried before "filesystem" resolution, because
		// the filesystem scan relies on the location of the referenced class.
		source = findResourceFromReference(reference, resource);
		if (source != null) {
			return source;
		}

		if (scanFilesystem) {
			source = findResourceFromFilesystem(reference, resource);
			if (source != null) {
				return source;
			}
		}

		// we might be in a maven case and our resource is simply located in the top maven directory
		if (source == null) {
			source = findResourceFromMaven(reference, resource);
			if (source != null) {
				return source;
			}
		}
		
		if (reference == null) {
			return findResource(this.getClass(), resource);
		}
		
		throw new FileNotFoundException("Resource '" + resource + "' not found.");
	}

	protected Resource findResourceFromInstallation(String resource) {
	    File installationResDir = getInstallationDirectory();
	    if (installationResDir != null) {
	    	File resourceInInstallation = new File(installationResDir, resource);
	    	if (resourceInInstallation.exists())
	    		return new Resource(resource, resourceInInstallation, null);
	    }
		return null;
    }

	/**
	 * Takes the parent of an rcp folder found four levels above this class's code source; for
	 * example, /opt/x/rcp/a/b/c/app.jar gives /opt/x. Any failure on the way, such as a missing
	 * parent, yields null.
	 */
	protected File getInstallationDirectory() {
        File installationDirectory = null;

		try {		
			// checks if this jar is located four levels below a directory named "rcp"
			File comBtcEpApplicationJar = getLocationOfClass(getClass());
			File rcpDirectory = comBtcEpApplicationJar.getParentFile().getParentFile().getParentFile().getParentFile();
	
			if (rcpDirectory.getName().equals("rcp")) {
			    installationDirectory = rcpDirectory.getParentFile();
			}
		} catch (Exception ex) {	
		}
		return installationDirectory;
	}

    /**
     * Scans the OS temp root for folders named as digits followed by -btctmp, for example
     * 123-btctmp. It returns the first one, in listFiles order, that contains the resource.
     */
    protected Resource findResourceFromManagedTempDirectories(String resource) {
		File parentTMPDirectory = OS.getTemporaryDirectoryRootFile();
		if (parentTMPDirectory != null) {
			File[] tmpFolders = parentTMPDirectory.listFiles();
			if (tmpFolders == null) {
				return null;
			}
			for (int i = 0; i < tmpFolders.length; i++) {
				if (tmpFolders[i].isDirectory() && tmpFolders[i].getName().matches("\\d+[\\-]btctmp")) {
					File resourceInTMPFile = new File(tmpFolders[i], resource);
					if (resourceInTMPFile.exists()) {
						return new Resource(resource, resourceInTMPFile, null);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looks two folders above the reference class's code source; for example, /proj/target/classes
	 * with a.txt checks /proj/target/classes/../../a.txt. Passing reference makes the Resource
	 * constructor check the code source again.
	 */
	protected Resource findResourceFromMaven(Class<?> reference, String resource) {
		if (reference == null) {
			return null;
		}
		File mavenClassesFile = getLocationOfClass(reference);
		if (mavenClassesFile != null) {
			File check = new File(mavenClassesFile, ".." + File.separator + ".." + File.separator + resource);
			if (check.exists()) {
				return new Resource(resource, check, reference);
			}
		}
		return null;
	}

	/**
	 * The Resource constructor may still replace this URL if the resource also exists at or beside
	 * the code source.
	 */
	protected Resource findResourceFromFilesystem(Class<?> reference, String resource) {
		File file = getFilesystemResource(reference, resource);
		if (file != null) {
			try {
				return new Resource(resource, getURL(file), reference);
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * Class.getResource treats a name without a leading slash as relative to the class's package.
	 * The slash-prefixed retry resolves it from the class-path root, so for com.x.Foo, data.txt
	 * tries com/x/data.txt first and then data.txt.
	 */
	protected Resource findResourceFromReference(Class<?> reference, String resource) {
		// resolve from reference
		if (reference != null) {
			URL url = reference.getResource(resource);
			if (url != null) {
				return new Resource(resource, url, reference);
			} else {
				url = reference.getResource("/" + resource);
				if (url != null) {
					return new Resource(resource, url, reference);
				}
			}
		}
		return null;
	}

	/**
	 * resolve("..") moves to the parent of the code-source folder; for example,
	 * file:/proj/target/classes/ with a.txt gives /proj/target/a.txt. Spaces are escaped first so
	 * resolve accepts the path, and getPath decodes them back.
	 */
	protected File getFilesystemResource(Class<?> reference, String resource) {
		if (reference != null) {
			try {
				CodeSource cs = reference.getProtectionDomain().getCodeSource();
				URI fileURI = cs.getLocation().toURI();
				
				String myResource = resource.replaceAll(" ", "%20");

				fileURI = fileURI.resolve("..").resolve(myResource);
				File file = new File(fileURI.getPath());
				return file.exists() ? file : null;
			} catch (URISyntaxException e) {
				throw new RuntimeException(e);
			}
		} else {
			// could be within maven -> resource folder point to something which we have to read from the environment
			return getMavenResource(resource);
		}
	}
	
	/**
	 * Looks first directly under BASE_DIRECTORY. Then, for each space-separated name in
	 * MAVEN_NAR_DEPS, it looks in the folder given by MAVEN_, that name with dots turned to
	 * underscores, and _NARPATH_resource; dependency a.b reads MAVEN_a_b_NARPATH_resource. It
	 * returns null when BASE_DIRECTORY is unset, even if the dependency variables are set.
	 */
	protected File getMavenResource(String resource) {
		String baseDir = System.getenv("BASE_DIRECTORY");
		if (baseDir == null) {
			return null;
		}
		
		File baseResource = new File(baseDir, resource);
		if (baseResource.exists()) {
			return baseResource;
		}
		
		String mavenNarDepsEnv = System.getenv("MAVEN_NAR_DEPS");
		if (mavenNarDepsEnv != null) {
			String[] deps = mavenNarDepsEnv.split(" ");
			for (String dep : deps) {
				String envVar= "MAVEN_" + dep.replace(".", "_") + "_NARPATH_resource";
				String resPath = System.getenv(envVar);
				if (resPath != null && !resPath.isEmpty()) {
					File depResource = locateMavenResource(new File(resPath), resource);
					if (depResource != null) {
						return depResource;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Searches one level deep only: the resource must sit directly under some immediate child of
	 * resourceDir.
	 */
	protected File locateMavenResource(File resourceDir, String resource) {
		File[] subfiles = resourceDir.listFiles();
		if (subfiles != null) {
			for (File subfile : subfiles) {
				// check directly
				File check = new File(subfile, resource);
				if (check.exists()) {
					return check;
				}
			}
		}
		return null;
	}


	/**
	 * Returns the first match over the search-path entries in order; within each entry the search
	 * is depth-first.
	 */
	protected File findResourceFromEnvironment(String resourcePath) {
		if (ENV_VAR_VALUE == null || ENV_VAR_VALUE.length() == 0) {
			return null;
		}
		
		String[] searchPaths = ENV_VAR_VALUE.split(File.pathSeparator);
		for (String searchPath : searchPaths) {
			File found = findResourceFromPathRecursively(new File(searchPath), resourcePath);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	/**
	 * Checks path/resourcePath before descending, then recurses into each child in listFiles
	 * order. For plain files listFiles returns null, which ends that branch.
	 */
	private File findResourceFromPathRecursively(File path, String resourcePath) {
		if (!path.exists()) {
			return null;
		}
		
		File check = new File(path, resourcePath);
		if (check.exists()) {
			return check;
		}
		
		File[] subfiles = path.listFiles();
		if (subfiles != null) {
			for (File subfile : subfiles) {
				File found = findResourceFromPathRecursively(subfile, resourcePath);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected URL getURL(File file) throws MalformedURLException {
		return file.toURI().toURL();
	}
}
