/*
 * Lazily builds one shared resource service inside a holder class, keeping any construction
 * failure so getInstance can throw it as the cause.
 */
package ct.nativeaccess;

import ct.nativeaccess.internal.ResourceServiceImpl;

public class ResourceServiceFactory
{
	protected static class ResourceServiceHolder
	{
		/**
		 * Must stay above INSTANCE: static fields initialize in textual order, so placing it below
		 * would reset a recorded error to null.
		 */
		protected static Throwable initializationError = null;

		protected static ResourceService INSTANCE = createResourceService();

		protected static ResourceService createResourceService()
		{
			try
			{
				return new ResourceServiceImpl();
			}
			catch (Throwable error)
			{
				initializationError = error;
				return null;
			}
		}
	}

	public static ResourceService getInstance()
	{
		if (ResourceServiceHolder.INSTANCE == null)
		{
			throw new IllegalStateException("Resource service can not be initialized.", ResourceServiceHolder.initializationError);
		}
		return ResourceServiceHolder.INSTANCE;
	}
}
