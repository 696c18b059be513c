package se.brisatra.quizkampen.views.tutorial;

import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

/**
 * A TutorialTarget defines a shape in the Tutorial view. This will “cut a hole” in the
 * background
 * to make a better contrast of the target which the user will interact with.
 */
public class TutorialTarget {    
    /**
     * A TutorialTarget can currently have the shape defined in TargetViewType.
     */
    public static enum TargetViewType {
        CIRCLE, RECT, ROUNDED_RECT, NONE
    }

    public View view;
    public TargetViewType type;
    public Rect bounds;
    /**
     * Must hold at least 8 entries as x,y pairs: [0,1] top left, [2,3] top right, [4,5] bottom
     * right, [6,7] bottom left.
     */
    public int[] cornerRadius;
    public Path path;
    /**
     * Inactive targets are not measured, not drawn and not hit-tested.
     */
    public boolean active = false;

    public TutorialTarget(View view, TargetViewType type, int[]cornerRadius){
        this.view = view;
        this.type = type;
        this.cornerRadius = cornerRadius;

        bounds = new Rect();
    }

    /**
     * Calculates and sets the rounded Path, given the different corner radius out of array of
     * 8 integers. {0,1} = Top Left -> x,y, etc. (0,0) means that the corner will be square,
     * so set this if you don't need a rounded corner.
     */
    public void calculateRoundedPath() {
        path = new Path();

        int w = bounds.width();
        int h = bounds.height();

        // Built relative to (0,0) from the bounds size, then moved to bounds; bounds must already
        // be set.
        path.moveTo(0 + cornerRadius[0], 0);
        path.lineTo(w - cornerRadius[2], 0);
        path.quadTo(w, 0, w, 0 + cornerRadius[3]);
        path.lineTo(w, h - cornerRadius[5]);
        path.quadTo(w, h, w - cornerRadius[4], h);
        path.lineTo(0 + cornerRadius[6], h);
        path.quadTo(0, h, 0, h - cornerRadius[7]);
        path.lineTo(0, 0 + cornerRadius[1]);
        path.quadTo(0, 0, 0 + cornerRadius[0], 0);

        path.offset(bounds.left, bounds.top);

        path.close();
    }
}
