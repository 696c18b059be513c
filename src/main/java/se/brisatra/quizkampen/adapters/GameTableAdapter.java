/*
 * Feeds a list of GameTableCell rows into a list view through the QkListAdapter base, giving each
 * cell type its own view type so a recycled row keeps the layout prepared for that type. Rows are
 * inflated from one layout, or the supplied play button view is used for PLAY_BUTTON cells, and
 * renderQkListView wraps each row in a ViewHolder cached on the view's tag before calling render.
 * The ViewHolder constructor hides the optional views and runs the init method for the cell type,
 * which decides what shows and how it is styled. render then fills in the content, through
 * renderWaiting when the cell has no game, or by handing the holder to the game's
 * renderGameTableCell, which calls one of the public render methods. Row clicks go through one
 * shared listener that reads the position tag written in render and forwards the cell to the
 * OnGameTableClickListener.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.gametable.GameTableCell;
import se.brisatra.quizkampen.act.gametable.GameTableCellType;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;

public class GameTableAdapter extends QkListAdapter<GameTableCell> {
    /**
     * Receives the cell behind a tapped row; the adapter calls it with the GameTableCell at the
     * tapped position.
     */
    public interface OnGameTableClickListener {
        public void onGameTableClick(GameTableCell gameTableCell);
    }

    /**
     * Same list handed to the base class; getItem, the count, view types and ids all index it
     * directly, so it must not change without the list being refreshed.
     */
    private ArrayList<GameTableCell> data;
    private OnGameTableClickListener onGameTableClickListener;
    private User user;
    /**
     * Optional ready-made view shown as the row for PLAY_BUTTON cells; while it is null those
     * cells are inflated and rendered like any other row.
     */
    private View playButton;

    /**
     * Holds the sub-views of one row. The styling done at construction depends on the cell type,
     * so a holder is only correct for rows of that type; getQkItemViewType keys view types on the
     * cell type for this reason.
     */
    public static class ViewHolder {

        public TextView topText = null;
        public TextView centerText = null;
        public TextView centerSpanText = null;
        public TextView bottomText = null;
        public TextView rightTopText = null;
        public TextView rightBottomText = null;
        public ImageView avatarImage = null;
        public ImageView play = null;
        public ImageView chat = null;
        public ImageView centerImage = null;

        public View root;

        /**
         * Pixel sizes read from theme attributes once per holder; initYourTurn uses the nickname
         * size and initOpponentPlaying the small size.
         */
        private float nickNameTextSize, smallTextSize;

        public ViewHolder(View v, GameTableCellType gameTableCellType, View.OnClickListener onClickListener) {
            root = v;
            nickNameTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(v.getContext(), R.attr.font_size_nickname);
            smallTextSize = FeoGraphicsHelper.getStyledAttributePixelSize(v.getContext(), R.attr.font_size_small);
            topText = (TextView) v.findViewById(R.id.topText);
            centerText = (TextView) v.findViewById(R.id.centerText);
            centerSpanText = (TextView) v.findViewById(R.id.centerSpanText);
            bottomText = (TextView) v.findViewById(R.id.bottomText);
            rightTopText = (TextView) v.findViewById(R.id.rightTopText);
            rightBottomText = (TextView) v.findViewById(R.id.rightBottomText);
            avatarImage = (ImageView) v.findViewById(R.id.avatarImage);
            play = (ImageView) v.findViewById(R.id.play);
            chat = (ImageView) v.findViewById(R.id.chatNotification);
            centerImage = (ImageView) v.findViewById(R.id.centerImage);

            // Each optional view starts hidden, so each init method only has to show what its type
            // needs. avatarImage is not hidden here and stays visible for every type.
            topText.setVisibility(View.GONE);
            centerText.setVisibility(View.GONE);
            centerSpanText.setVisibility(View.GONE);
            bottomText.setVisibility(View.GONE);
            rightTopText.setVisibility(View.GONE);
            rightBottomText.setVisibility(View.GONE);
            play.setVisibility(View.GONE);
            chat.setVisibility(View.GONE);
            centerImage.setVisibility(View.GONE);

            // A cell type without a case here, such as PLAY_BUTTON, gets no init step and keeps
            // all of these views hidden.
            switch (gameTableCellType) {
                case MY_TURN:
                    initYourTurn();
                    break;
                case WAITING_ACCEPT:
                    initWaiting();
                    break;
                case OPPONENT_TURN:
                    initOpponentPlaying();
                    break;
                case FINISHED:
                    initFinished();
                    break;
            }
            // All rows share the adapter's single listener, which identifies the row by the
            // TAG_POSITION tag rather than by the view.
            root.setOnClickListener(onClickListener);
        }

        /**
         * Returns the holder stored under TAG_VIEWHOLDER when there is one; only a view without a
         * holder gets a new one, so the type and listener passed on later calls are ignored for
         * that view.
         */
        public static ViewHolder from(View view, GameTableCellType gameTableCellType, View.OnClickListener onClickListener) {
            Object tag = view.getTag(R.id.TAG_VIEWHOLDER);
            ViewHolder viewHolder;

            if (tag instanceof ViewHolder) {
                viewHolder = (ViewHolder) tag;
            } else {
                viewHolder = new ViewHolder(view, gameTableCellType, onClickListener);
                view.setTag(R.id.TAG_VIEWHOLDER, viewHolder);
            }

            return viewHolder;
        }

        public View render(GameTableCell tableCell, User user, int position) {

            Game game = tableCell.getQkGame();
            // The chat badge shows only when the game has unread messages and the last message is
            // not the user's own. Cells without a game never show it, and the check needs a
            // non-null opponent.
            if((game != null) && (game.isHaveUnreadMessages()) && (!game.calculateIsLastMessageMine(chat.getContext(), user.getId(), game.getOpponent().getId()) )) {
                chat.setVisibility(View.VISIBLE);
            } else {
                chat.setVisibility(View.GONE);
            }

            // Rewritten on every render because a recycled view can move to another position, and
            // the click listener reads this tag to find the cell.
            root.setTag(R.id.TAG_POSITION, position);
            if(tableCell.getQkGame() == null) {
                // Cells without a game are tagged inactive; QkCellHelper.setBg reads TAG_INACTIVE
                // to pick the inactive background colours.
                root.setTag(R.id.TAG_INACTIVE, 1);
                renderWaiting(tableCell);
            } else {
                // The game chooses which render method below suits its own state.
                tableCell.getQkGame().renderGameTableCell(this, tableCell, user);
            }

            return root;
        }

        public void initYourTurn() {
            topText.setVisibility(View.VISIBLE);
            centerText.setVisibility(View.VISIBLE);
            rightTopText.setVisibility(View.VISIBLE);
            bottomText.setVisibility(View.VISIBLE);
            play.setVisibility(View.VISIBLE);

            FeoGraphicsHelper.addGameCellStyle2(topText);
            FeoGraphicsHelper.addGameCellStyle1(centerText);
            FeoGraphicsHelper.addGameCellStyle1(rightTopText);
            FeoGraphicsHelper.addGameCellStyle2(bottomText);

            // The opponent's name in the centre gets the nickname size and bold font, so it stands
            // out from the smaller lines above and below it.
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, nickNameTextSize);
            centerText.setTypeface(FeoGraphicsHelper.getBoldFont(root.getContext()));

            play.setImageResource(R.drawable.gametable_ready_arrows);
        }

        /**
         * Casts the cell's game to QkMonthlyQuiz, so this method is only valid for cells that hold
         * a monthly quiz.
         */
        public void renderPlayMonthlyQuiz(GameTableCell tableCell, User user) {
            Context context = root.getContext();
            QkMonthlyQuiz qkMonthlyQuiz = (QkMonthlyQuiz) tableCell.getQkGame();

            avatarImage.setVisibility(View.GONE);
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, tableCell.getQkGame().getOpponent(), false);
            avatarImage.setVisibility(View.VISIBLE);

            // The "new" label shows until settings record this quiz id as seen; after that the top
            // text is blanked rather than hidden, so the row keeps its layout.
            if(!QkSettingsHelper.hasSeenMonthlyQuiz(context, qkMonthlyQuiz.getId())) {
                topText.setText(context.getString(R.string.general_new));
            } else {
                topText.setText("");
            }


            centerText.setText(qkMonthlyQuiz.getName());
            // The bottom line is the "your turn vs" string followed by a space and the user's own
            // name.
            bottomText.setText(context.getString(R.string.games_your_turn_vs) + " " + user.getName());
            // The expiry string is formatted with the quiz's own text for the time left.
            rightTopText.setText(String.format(context.getString(R.string.monthly_quiz_expires_in), qkMonthlyQuiz.getTimeUntilExpire(context)));
        }

        /**
         * Needs the cell's game to be a QkMonthlyQuiz; shows the expiry time and the quiz name
         * inside the final results string.
         */
        public void renderWaitingForMonthlyQuiz(GameTableCell tableCell) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, tableCell.getQkGame().getOpponent(), true);

            Context context = root.getContext();
            QkMonthlyQuiz qkMonthlyQuiz = (QkMonthlyQuiz) tableCell.getQkGame();
            rightTopText.setText(String.format(context.getString(R.string.monthly_quiz_expires_in), qkMonthlyQuiz.getTimeUntilExpire(context)));

            centerText.setText(String.format(context.getString(R.string.monthly_quiz_final_results), qkMonthlyQuiz.getName()));
        }

        public void renderYourTurn(GameTableCell tableCell, User user) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, tableCell.getQkGame().getOpponent(), false);

            topText.setText(R.string.games_your_turn_vs);
            String opponentName = tableCell.getQkGame().getOpponent().getName();
            centerText.setText(opponentName);

            // Reads opponent name, opponent score, dash, own score, own name; with scores 3 and 2
            // this gives "A 3-2 B", where A is the opponent and B the user.
            bottomText.setText(opponentName + " " + tableCell.getQkGame().getOpponentScore() + "-" + tableCell.getQkGame().getMyScore() + " " + user.getName());
            rightTopText.setText(tableCell.getQkGame().getElapsedTimeString(root.getContext()));
        }

        public void initWaiting() {
            centerText.setVisibility(View.VISIBLE);
            // Copies centerSpanText's current pixel size, so the waiting text matches the size
            // used by the spanning text.
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, centerSpanText.getTextSize());
            FeoGraphicsHelper.addGameCellStyle2(centerText);
            // Waiting rows show a fixed drawable where other rows show an opponent avatar.
            avatarImage.setImageResource(R.drawable.gametable_waiting_avatar);
        }

        public void renderWaiting(GameTableCell tableCell) {
            String waitingString = root.getContext().getString(R.string.games_waiting_for_x_players);
            // The waiting-games count fills the string's placeholder, so a count of 3 puts 3 into
            // the text.
            waitingString = String.format(waitingString, tableCell.getnWaitingGames());
            centerText.setText(waitingString);
        }

        public void initOpponentPlaying() {
            centerText.setVisibility(View.VISIBLE);
            rightTopText.setVisibility(View.VISIBLE);
            centerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
            FeoGraphicsHelper.addGameCellStyle2(centerText);
            FeoGraphicsHelper.addGameCellStyle2(rightTopText);
        }

        public void renderOpponentPlaying(GameTableCell tableCell) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, tableCell.getQkGame().getOpponent(), true);

            String opponentWaitingText = root.getContext().getResources().getString(R.string.games_plays_round_xx);
            String name = tableCell.getQkGame().getOpponent().getName();
            int roundNbr = tableCell.getQkGame().getRound();
            // The format takes the opponent's name first and the round number second.
            opponentWaitingText = String.format(opponentWaitingText, name, roundNbr);
            centerText.setText(opponentWaitingText);
            rightTopText.setText(tableCell.getQkGame().getElapsedTimeString(root.getContext()));
        }

        public void initFinished() {
            // Finished rows use the spanning text and the bottom-right text in place of the centre
            // text, which stays hidden.
            centerSpanText.setVisibility(View.VISIBLE);
            rightBottomText.setVisibility(View.VISIBLE);
            FeoGraphicsHelper.addGameCellStyle1(centerSpanText);
            FeoGraphicsHelper.addGameCellStyle2(rightBottomText);
        }

        public void renderMonthlyQuizFinished(GameTableCell tableCell) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, tableCell.getQkGame().getOpponent(), true);

            Context context = root.getContext();
            QkMonthlyQuiz qkMonthlyQuiz = (QkMonthlyQuiz) tableCell.getQkGame();

            // Hidden up front because a recycled finished row may still show the win image from an
            // earlier game.
            centerImage.setVisibility(View.GONE);
            centerSpanText.setVisibility(View.VISIBLE);
            // Cleared first so that results other than WIN and TIMED_OUT leave the text empty
            // instead of showing old content.
            centerSpanText.setText("");
            rightBottomText.setText(qkMonthlyQuiz.getName());
            switch(tableCell.getQkGame().getGameResult()) {
                case WIN: {
                    long numberOfPlayers = qkMonthlyQuiz.getNumberOfPlayers();
                    // Share of other players beaten, truncated to an int: (players - ranking) /
                    // (players - 1) * 100. With 101 players and ranking 11 this is 90 / 100 = 90%;
                    // rank 1 gives 100% and the last rank 0%. With a single player, 0/0 gives NaN
                    // in float math, which Java casts to 0.
                    centerSpanText.setText(
                            String.format(
                                    context.getString(R.string.monthly_quiz_you_beat_percentage),
                                    (int)((((float)numberOfPlayers - qkMonthlyQuiz.getYourRanking()) / ((float)numberOfPlayers - 1)) * 100) + "%" ));
                    break;
                }
                case TIMED_OUT: {
                    String explanation;
                    if(tableCell.getQkGame().youTimedOut()) {
                        explanation = root.getContext().getResources().getString(R.string.you_timed_out);
                    } else {
                        explanation = root.getContext().getResources().getString(R.string.timed_out);
                    }
                    centerSpanText.setText(explanation);
                    break;
                }
            }
        }

        public void renderFinished(GameTableCell tableCell) {
            AvatarFactory.setAvatarForUser(root.getContext(), avatarImage, tableCell.getQkGame().getOpponent(), true);
            String againstString = root.getContext().getResources().getString(R.string.games_vs_x);
            againstString = String.format(againstString, tableCell.getQkGame().getOpponent().getName());
            rightBottomText.setText(againstString);
            centerImage.setVisibility(View.GONE);
            // Results not listed here leave centerSpanText visible or hidden as a recycled row
            // last had it.
            switch(tableCell.getQkGame().getGameResult()) {
                // A win shows the image in place of text, so the spanning text is hidden.
                case WIN:
                    centerSpanText.setVisibility(View.GONE);
                    centerImage.setVisibility(View.VISIBLE);
                    centerImage.setImageResource(R.drawable.gametable_vinst);
                    break;
                case DRAW:
                    centerSpanText.setVisibility(View.VISIBLE);
                    centerSpanText.setText(root.getContext().getResources().getString(R.string.games_tie));
                    break;
                case LOSS:
                    centerSpanText.setVisibility(View.VISIBLE);
                    centerSpanText.setText(root.getContext().getResources().getString(R.string.games_loss));
                    break;
                case GIVE_UP:
                    centerSpanText.setVisibility(View.VISIBLE);
                    String explanation;
                    if(tableCell.getQkGame().youGaveUp()) {
                        explanation = root.getContext().getResources().getString(R.string.you_gave_up);
                    } else {
                        explanation = root.getContext().getResources().getString(R.string.opponent_gave_up);
                    }
                    centerSpanText.setText(explanation);
                    break;
                // Reuses the explanation variable declared in the GIVE_UP case, since every case
                // in a Java switch shares one scope.
                case TIMED_OUT: {
                    centerSpanText.setVisibility(View.VISIBLE);
                    if(tableCell.getQkGame().youTimedOut()) {
                        explanation = root.getContext().getResources().getString(R.string.you_timed_out);
                    } else {
                        explanation = root.getContext().getResources().getString(R.string.timed_out);
                    }
                    centerSpanText.setText(explanation);
                    break;
                }
            }
        }
    }

    /**
     * Keeps its own reference to the same list given to the base class, which every lookup below
     * uses.
     */
    public GameTableAdapter(Context context, ArrayList<GameTableCell> data, User user) {
        super(context, 0, data);
        this.data = data;
        this.user = user;
    }

    /**
     * Takes effect only for rows created after it is set; until then PLAY_BUTTON cells get the
     * normal inflated layout.
     */
    public void setPlayButton(View playButton) {
        this.playButton = playButton;
    }

    public void setOnGameTableClickListener(OnGameTableClickListener onGameTableClickListener) {
        this.onGameTableClickListener = onGameTableClickListener;
    }

    @Override
    public GameTableCell getItem(int position) {
        return data.get(position);
    }

    @Override
    public View inflateQkListView(int position, LayoutInflater layoutInflater, ViewGroup parent) {
        // The supplied play button view is returned as the row itself instead of being inflated.
        return (playButton != null && data.get(position).getGameTableCellType() == GameTableCellType.PLAY_BUTTON) ? playButton : layoutInflater.inflate(R.layout.qk_list_game_table_item, parent, false);
    }

    @Override
    public void renderQkListView(int position, View convertView, ViewGroup parent) {
        // Only rows built from the shared layout are rendered; the supplied play button view is
        // shown unchanged.
        if (playButton == null || data.get(position).getGameTableCellType() != GameTableCellType.PLAY_BUTTON) {
            GameTableCell gta = data.get(position);
            ViewHolder.from(convertView, gta.getGameTableCellType(), onClickListener).render(gta, user, position);
        }
    }

    @Override
    public int getQkItemViewType(int position) {
        // Ordinals run from 0 to values().length - 1, which matches the range announced by
        // getQkViewTypeCount.
        return data.get(position).getGameTableCellType().ordinal();
    }

    @Override
    public int getQkViewTypeCount() {
        return GameTableCellType.values().length;
    }

    @Override
    public int getQkCount() {
        return data.size();
    }

    @Override
    public long getQkItemId(int position) {
        GameTableCell cell = data.get(position);
        // Waiting cells take their id from the hash of their waiting-players string, the play
        // button gets a fixed constant, and every other cell uses its game's id, so those cells
        // must have a game.
        return (cell.getGameTableCellType() == GameTableCellType.WAITING_ACCEPT) ? cell.getWaitingPlayersString().hashCode() : (cell.getGameTableCellType() == GameTableCellType.PLAY_BUTTON) ? 9223372036854775805L : cell.getQkGame().getId();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the position that render wrote on the row. onGameTableClickListener has to be
            // set before the first click, since it is called without a null check.
            int position = (Integer) v.getTag(R.id.TAG_POSITION);
            onGameTableClickListener.onGameTableClick(data.get(position));
        }
    };
}
