/*
 * Names the three cake piece positions, each with a fixed integer code.
 */
package se.brisatra.quizkampen.act.game;

public enum CakeOrientation
{
	LEFT(0),
	RIGHT(1),
	BOTTOM(2);

	private int code;

	CakeOrientation(int i)
	{
		code = i;
	}

	public int getCode()
	{
		return code;
	}
}
