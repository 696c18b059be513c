/*
 * Sets the colour once, in the constructor, on the drawable's own Paint; the shape and how it is
 * drawn come from ShapeDrawable.
 */
package se.brisatra.quizkampen.views;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/* A shape filled with one colour */
public class CustomShapeDrawable extends ShapeDrawable
{
	public CustomShapeDrawable(Shape shape, int color)
	{
		super(shape);
		getPaint().setColor(color);
	}
}
