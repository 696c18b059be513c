/*
 * Handles two inline markers in text, matched case-insensitively: filterString removes both, while
 * isBold and isHarabara report whether one is present; null input gives null or false.
 */
package se.brisatra.quizkampen.helpers;

public class QkStringHelper
{
	private final static String harabara = "#hara#";
	private final static String bold = "#bold#";

	public static String filterString(String text)
	{
		String filtred = null;
		if( text != null )
		{
			// The "(?i)" prefix makes each replaceAll ignore case, matching the lowercase checks
			// in isBold and isHarabara.
			filtred = text.replaceAll("(?i)" + harabara, "").replaceAll("(?i)" + bold, "");
		}
		return filtred;
	}

	public static boolean isBold(String text)
	{
		boolean isBold = false;
		if( text != null )
		{
			isBold = text.toLowerCase().contains(bold);
		}
		return isBold;
	}

	public static boolean isHarabara(String text)
	{
		boolean isHarabara = false;
		if( text != null )
		{
			isHarabara = text.toLowerCase().contains(harabara);
		}
		return isHarabara;
	}
}
