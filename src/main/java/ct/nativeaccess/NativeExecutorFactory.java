/*
 * Static entry point returning the shared native executor singleton.
 */
package ct.nativeaccess;

import ct.nativeaccess.internal.NativeExecutorImpl;

public class NativeExecutorFactory
{

	public static NativeExecutor getInstance()
	{
		return NativeExecutorImpl.getInstance();
	}
}
