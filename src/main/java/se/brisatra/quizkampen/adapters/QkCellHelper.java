/*
 * Gives list rows rounded-corner backgrounds. setCellBackground picks a corner shape from a row's
 * position, the row count and whether a header sits above, and setBg builds a pressed/normal
 * StateListDrawable by masking that shape's two drawables with colours from QkBackgroundActivity.
 * Rows of a GameTableAdapter that hold a monthly quiz on the user's turn are coloured with the
 * quiz's own colour; other rows use inactive or active colours depending on the TAG_INACTIVE tag.
 * The last shape and colours applied are kept in TAG_CELL_TYPE, so an unchanged row is not
 * rebuilt.
 */
package se.brisatra.quizkampen.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.StateSet;
import android.view.View;
import android.widget.Adapter;

import java.util.HashMap;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookPopupUserListAdapter;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;

public class QkCellHelper {
    /**
     * Corner shape variants; each maps to a pair of drawables in cells.
     */
    public enum QkCellType {
        NO_ROUND_CELL,
        ROUND_2_3_4,
        ROUND_3_4,
        ROUND_2,
        ROUND_1_2,
        ROUND_1_2_3_4
    }

    /**
     * The static block fills this with every QkCellType value, so a lookup by any enum value finds
     * a holder.
     */
    static HashMap<QkCellType, QkCellHolder> cells = new HashMap();

    static {
        cells.put(QkCellType.NO_ROUND_CELL, new QkCellHolder(R.drawable.cell_no_round, R.drawable.cell_no_round_alpha));
        cells.put(QkCellType.ROUND_2_3_4, new QkCellHolder(R.drawable.cell_2_3_4_round, R.drawable.cell_2_3_4_round_alpha));
        cells.put(QkCellType.ROUND_3_4, new QkCellHolder(R.drawable.cell_3_4_round, R.drawable.cell_3_4_round_alpha));
        cells.put(QkCellType.ROUND_2, new QkCellHolder(R.drawable.cell_2_round, R.drawable.cell_2_round_alpha));
        cells.put(QkCellType.ROUND_1_2, new QkCellHolder(R.drawable.cell_1_2_round, R.drawable.cell_1_2_round_alpha));
        cells.put(QkCellType.ROUND_1_2_3_4, new QkCellHolder(R.drawable.cell_all_round, R.drawable.cell_all_round_alpha));
    }

    /**
     * A pair of drawable ids for one shape; both masking calls pass bottom first and top second to
     * getMaskDrawable.
     */
    private static class QkCellHolder {
        public int top;
        public int bottom;

        public QkCellHolder(int top, int bottom) {
            this.top = top;
            this.bottom = bottom;
        }
    }

    public static void setCellBackground(@Nullable Adapter adapter, View view, int position, int count, boolean isUsingHeader) {
        // Rows of the Facebook popup user list keep their own backgrounds and are left alone.
        if(adapter != null && adapter instanceof FacebookPopupUserListAdapter) {
            return;
        }

        // Rows tagged TAG_PLAY_BUTTON = 1 get a start-game selector, with a separate variant when
        // the row is the only one.
        Integer isPlayCell = (Integer) view.getTag(R.id.TAG_PLAY_BUTTON);
        if(isPlayCell != null && isPlayCell == 1) {
            if(count == 1) {
                view.setBackgroundResource(R.drawable.gametable_start_game_alone_selector);
            } else {
                view.setBackgroundResource(R.drawable.gametable_start_game_selector);
            }
        } else {
            // Example with count 3 and no header: position 0 gets ROUND_1_2, position 1
            // NO_ROUND_CELL and position 2 ROUND_3_4. With a header, the first row uses ROUND_2,
            // or ROUND_2_3_4 when it is alone.
            if(position == 0) {
                if(isUsingHeader) {
                    if (count == 1) {
                        setBg(view, QkCellType.ROUND_2_3_4, adapter, position);
                    } else {
                        setBg(view, QkCellType.ROUND_2, adapter, position);
                    }
                } else {
                    if (count == 1) {
                        setBg(view, QkCellType.ROUND_1_2_3_4, adapter, position);
                    } else {
                        setBg(view, QkCellType.ROUND_1_2, adapter, position);
                    }
                }
            } else if(position == count - 1) {
                setBg(view, QkCellType.ROUND_3_4, adapter, position);
            } else {
                setBg(view, QkCellType.NO_ROUND_CELL, adapter, position);
            }
        }
    }

    /**
     * Key stored in TAG_CELL_TYPE: the shape's ordinal plus both colour values, compared by setBg
     * to skip rebuilding a background already in place.
     */
    private static int cellHashCode(QkCellType qkCellType, int normal, int pressed) {
        return qkCellType.ordinal() + normal + pressed;
    }

    public static void setMonthlyQuizBg(View view, QkCellType qkCellType, QkMonthlyQuiz quiz) {
        QkCellHolder cellHolder = cells.get(qkCellType);
        // The pressed state always uses the ROUND_3_4 shape, whatever shape the normal state has,
        // and both states use the quiz colour.
        QkCellHolder pressedCellHolder = cells.get(QkCellType.ROUND_3_4);

        Drawable normalDrawable = FeoGraphicsHelper.getMaskDrawable(view.getContext(), cellHolder.bottom, cellHolder.top, quiz.getColor());
        Drawable pressedDrawable = FeoGraphicsHelper.getMaskDrawable(view.getContext(), pressedCellHolder.bottom, pressedCellHolder.top, quiz.getColor());

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(StateSet.WILD_CARD, normalDrawable);

        // setBackground exists from API 16 on; older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    public static void setBg(View view, QkCellType qkCellType, Adapter adapter, int position) {
        Integer isInactive = (Integer) view.getTag(R.id.TAG_INACTIVE);
        int normal;
        int pressed;

        if(adapter instanceof GameTableAdapter) {
            GameTableAdapter gameTableAdapter = (GameTableAdapter) adapter;
            // position must index into the GameTableAdapter, because its getItem reads the
            // adapter's own list.
            if((gameTableAdapter.getItem(position).getQkGame() instanceof QkMonthlyQuiz) && (gameTableAdapter.getItem(position).getQkGame().getGameState() == GameState.MY_TURN)) {
                // Clearing the cached key makes sure that, once this row stops being a monthly
                // quiz row, setBg rebuilds the regular background instead of skipping it.
                view.setTag(R.id.TAG_CELL_TYPE, null);
                setMonthlyQuizBg(view, qkCellType, (QkMonthlyQuiz) ((GameTableAdapter) adapter).getItem(position).getQkGame());
                return;
            }
        }

        if(isInactive != null && isInactive == 1) {
            // The colour getters take an Activity, so the row's context has to be one or the cast
            // fails.
            normal = QkBackgroundActivity.getInactiveCellColor((Activity) view.getContext());
            pressed = QkBackgroundActivity.getInactiveCellPressedColor((Activity) view.getContext());
        } else {
            normal = QkBackgroundActivity.getActiveCellColor((Activity) view.getContext());
            pressed = QkBackgroundActivity.getActiveCellPressedColor((Activity) view.getContext());
        }

        Integer currentCellType = (Integer) view.getTag(R.id.TAG_CELL_TYPE);
        // Same shape and colours as last time: the existing background is kept.
        if(currentCellType != null && currentCellType == cellHashCode(qkCellType, normal, pressed))
            return;

        view.setTag(R.id.TAG_CELL_TYPE, cellHashCode(qkCellType, normal, pressed));

        QkCellHolder cellHolder = cells.get(qkCellType);

        Drawable normalDrawable = FeoGraphicsHelper.getMaskDrawable(view.getContext(), cellHolder.bottom, cellHolder.top, normal);
        Drawable pressedDrawable = FeoGraphicsHelper.getMaskDrawable(view.getContext(), cellHolder.bottom, cellHolder.top, pressed);


        // Create the state list drawable
        // Add the drawables to their states
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        drawable.addState(StateSet.WILD_CARD, normalDrawable);

        // The deprecated setter is used on every API level here, unlike setMonthlyQuizBg.
        view.setBackgroundDrawable(drawable);
        int currentapiVersion = Build.VERSION.SDK_INT;

        // Only on API levels 14 through 17 is the row switched to a software layer.
        if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && currentapiVersion <= Build.VERSION_CODES.JELLY_BEAN_MR1){
        	view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
