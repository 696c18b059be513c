package se.brisatra.quizkampen.helpers.vk;

/**
 * Lazily creates and hands out the shared VK SDK delegate.
 */
public class VkSdkDelegateProvider {

	private static VkSdkDelegate mInstance;

	/**
	 * The static synchronized method already holds the class lock, which the inner block takes
	 * again.
	 */
	synchronized public static VkSdkDelegate getDelegate() {

		VkSdkDelegate ret = mInstance;

		if (mInstance == null) {
			synchronized (VkSdkDelegateProvider.class) {
				if (mInstance == null) {
					ret = new VkSdkDelegate();
					mInstance = ret;
				}
			}
		}

		return ret;
	}

}
