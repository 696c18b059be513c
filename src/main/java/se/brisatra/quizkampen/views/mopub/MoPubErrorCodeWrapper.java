/*
 * Carries an error code as any enum constant; only this package can create one.
 */
package se.brisatra.quizkampen.views.mopub;

public class MoPubErrorCodeWrapper
{
	private final Enum<?> mDelegate;

	public Enum<?> getCode()
	{
		return mDelegate;
	}

	MoPubErrorCodeWrapper(Enum<?> errorCode)
	{
		mDelegate = errorCode;
	}
}
