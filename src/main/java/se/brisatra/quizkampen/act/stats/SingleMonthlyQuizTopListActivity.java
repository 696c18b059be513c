/*
 * Shows one monthly quiz's leaderboard, either among friends or for everyone, on top of the base
 * list screen. The quiz and the starting mode come from intent extras and are read lazily, because
 * the base onCreate asks for titles and starts loading before this class's onCreate body runs.
 * loadContent fetches the list for the current mode, parses each entry into a TopListItem and
 * passes the rows on. An optional footer button flips the mode and reloads, and a custom adapter
 * draws medals for the top three rows.
 */
package se.brisatra.quizkampen.act.stats;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.views.AvatarFactory;

public class SingleMonthlyQuizTopListActivity extends AbstractTopListActivity {

    /**
     * The value under this key is VIEW_FRIENDS or VIEW_ALL; friends is used when the extra is
     * absent.
     */
    public static final String INTENT_KEY_VIEW = "intent_key_view";
    /**
     * When this extra is true, no toggle button between the friends and everyone lists is added.
     */
    public static final String INTENT_KEY_FROM_AGGREGATED = "intent_key_from_aggregated";
    public static final int VIEW_FRIENDS = 0;
    public static final int VIEW_ALL = 1;
    /**
     * Static, so every instance shares it, and each onCreate sets its time zone to the server zone
     * named in resources. It formats the submission time under each name.
     */
    private static final DateFormat SUBMISSION_FORMAT = new SimpleDateFormat("HH:mm, dd MMMM");
    /**
     * Set by the first getQuiz call from the quiz_id extra. loadContent reads this field directly,
     * which works because getHeaderTitle calls getQuiz earlier in the base onCreate.
     */
    private QkMonthlyQuiz mQuiz;
    private long gameId;
    /**
     * -1 means the intent has not been read yet; after that, the toggle button switches it between
     * the two modes.
     */
    private int mView = -1;

    private QkMonthlyQuiz getQuiz(){
        if (mQuiz == null) {
            // A missing quiz_id extra yields 0, which is passed on to getSingle unchanged.
            gameId = getIntent().getLongExtra("quiz_id", 0);
            mQuiz = QkMonthlyQuiz.getSingle(this, gameId);
        }
        return mQuiz;
    }

    /**
     * Returns the leaderboard mode, not a View, and reads the intent only while mView still holds
     * -1.
     */
    private int getView() {
        if (mView == -1) {
            mView = getIntent().getIntExtra(INTENT_KEY_VIEW, 0);
        }
        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already built the list, set the header and started loadContent
        // before the footer and adapter below exist.
        super.onCreate(savedInstanceState);
        SUBMISSION_FORMAT.setTimeZone(TimeZone.getTimeZone(getString(R.string.server_time_zone)));
        getView();
        LinearLayout fillerView = new LinearLayout(this);
        fillerView.setOrientation(LinearLayout.VERTICAL);
        View view = new View(this);
        fillerView.addView(view);
        // The footer always holds an empty View. The toggle button is added only when the screen
        // was not opened from the aggregated list.
        if (!(getIntent().getBooleanExtra(INTENT_KEY_FROM_AGGREGATED, false))) {
            final Button swedishTopListButton = new Button(this);
            swedishTopListButton.setTextColor(0xFFFFFFFF);
            swedishTopListButton.setAllCaps(false);
            FeoGraphicsHelper.addBlueStyle(swedishTopListButton);
            swedishTopListButton.setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
            swedishTopListButton.setBackgroundResource(R.drawable.generic_button_selector);
            swedishTopListButton.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = DpHelper.asIntPixels(20, this);
            swedishTopListButton.setLayoutParams(params);
            // The label names the other list, the one a tap switches to.
            swedishTopListButton.setText(mView == VIEW_ALL ? getString(R.string.monthly_quiz_friends_leaderboard) :
                    getString(R.string.monthly_quiz_country_leaderboard_no_format));
            swedishTopListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any value other than VIEW_FRIENDS becomes VIEW_FRIENDS. The label follows,
                    // and the reload updates the subheader when its response arrives.
                    mView = mView == VIEW_FRIENDS ? VIEW_ALL : VIEW_FRIENDS;
                    swedishTopListButton.setText(mView == VIEW_ALL ? getString(R.string.monthly_quiz_friends_leaderboard) :
                            getString(R.string.monthly_quiz_country_leaderboard_no_format));
                    loadContent();
                }
            });
            fillerView.addView(swedishTopListButton);
        }
        listView.addFooterView(fillerView);
        // Replaces the base adapter with one that draws medals and submission times; setAdapter is
        // needed again so the list uses it.
        topListAdapter = new MonthlyQuizTopListAdapter(this);
        listView.setAdapter(topListAdapter);
    }

    @Override
    protected String getHeaderTitle() {
        // getQuiz loads the quiz here on its first call, during the base onCreate.
        return String.format(getString(R.string.monthly_quiz_top_50), getQuiz().getName());
    }

    @Override
    protected String getSubHeaderTitle() {
        // In the everyone mode the subheader includes the quiz name; in friends mode it is the
        // fixed friends title.
        return getView() == VIEW_ALL ? String.format(getString(R.string.monthly_quiz_country_leaderboard), getQuiz().getName()) :
                getString(R.string.monthly_quiz_friends_leaderboard);
    }

    @Override
    protected void loadContent() {
        // Makes sure mView has been read from the intent, since the base onCreate calls this
        // before this class's onCreate runs getView.
        getView();
        switch (mView){
            case VIEW_FRIENDS:
                QkApiWrapper.getInstance(this)
                        .getFriendsQuizTopList(mQuiz.getStringId(), new ArrayList<>())
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                // onApiSuccess is the only caller of initGUI, so the list stays
                                // hidden until a request succeeds.
                                initGUI();
                                // finish_date strings in the yyyy-MM-dd'T'HH:mm:ss pattern are
                                // read as UTC, and SUBMISSION_FORMAT later shows them in the
                                // server zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                JSONArray jsonArr = responseBody.optJSONArray("toplist");
                                List<TopListItem> users = new ArrayList<>();
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject obj = jsonArr.optJSONObject(i);
                                    try {
                                        // Each row gets an empty first argument, the user parsed
                                        // from the user object, the parsed finish date and the
                                        // score; optInt gives 0 when score is missing.
                                        users.add(
                                                new TopListItem(
                                                        "",
                                                        QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")),
                                                        sdf.parse(obj.optString("finish_date")),
                                                        obj.optInt("score")
                                                )
                                        );
                                    } catch (ParseException e) {
                                        // An entry whose finish_date cannot be parsed is logged
                                        // and dropped, so every later row moves up one place and
                                        // takes its medal or number.
                                        e.printStackTrace();
                                    }
                                }
                                // Reset here because a toggle changes mView after onCreate first
                                // set the subheader.
                                mTopListsubHeader.setText(getSubHeaderTitle());
                                updateListView(users);
                            }
                        });
                break;
            case VIEW_ALL:
                QkApiWrapper.getInstance(this)
                        .getGlobalQuizTopList(mQuiz.getStringId())
                        .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                            @Override
                            protected void onApiSuccess(JSONObject responseBody) {
                                // Same parsing as the friends branch, applied to the global list.
                                initGUI();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                                JSONArray jsonArr = responseBody.optJSONArray("toplist");
                                List<TopListItem> users = new ArrayList<>();
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject obj = jsonArr.optJSONObject(i);
                                    try {
                                        users.add(
                                                new TopListItem(
                                                        "",
                                                        QkGaeJsonHelper.userFromJson(obj.optJSONObject("user")),
                                                        sdf.parse(obj.optString("finish_date")),
                                                        obj.optInt("score")
                                                )
                                        );
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                                mTopListsubHeader.setText(getSubHeaderTitle());
                                updateListView(users);
                            }

                            @Override
                            protected void onFinish() {
                                super.onFinish();
                            }
                        });
                break;
        }


    }

    /**
     * Caches one row's views; it is stored as the row's tag so a recycled row skips the lookups.
     */
    private class ViewHolder{
        final TextView posTextView;
        final TextView ratingTextView;
        final TextView nameTextView;
        final TextView nameSubTextView;
        final ImageView imageView;
        final ImageView avatar;

        ViewHolder(TextView posTextView, TextView ratingTextView, TextView nameTextView, TextView nameSubTextView, ImageView imageView, ImageView avatar) {
            this.posTextView = posTextView;
            this.ratingTextView = ratingTextView;
            this.nameTextView = nameTextView;
            this.nameSubTextView = nameSubTextView;
            this.imageView = imageView;
            this.avatar = avatar;
        }


    }

    /**
     * Reuses the base row layout. On first creation it moves the position text into a
     * RelativeLayout, centered over a medal image, and then fills avatar, name, score, submission
     * time and rank marker for each position.
     */
    private class MonthlyQuizTopListAdapter extends TopListAdapter {
        public MonthlyQuizTopListAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Passing null makes the base adapter build a fresh row, which is rearranged only
                // once and then recycled.
                convertView = super.getView(position, null, parent);
                convertView.setPadding(convertView.getPaddingLeft(), 0, convertView.getPaddingRight(),0);
                final RelativeLayout container = new RelativeLayout(SingleMonthlyQuizTopListActivity.this.getContext());
                final LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.gravity = Gravity.CENTER_VERTICAL;
                container.setLayoutParams(clp);
                final TextView posText = (TextView) convertView.findViewById(R.id.posText);
                final TextView nameText = (TextView) convertView.findViewById(R.id.usernameText);
                final TextView ratingText = (TextView) convertView.findViewById(R.id.scoreText);
                final TextView nameSubText = (TextView) convertView.findViewById(R.id.usernameSubText);
                final ViewGroup textParent = (ViewGroup)posText.getParent();
                final ImageView image = new ImageView(SingleMonthlyQuizTopListActivity.this);
                final ImageView avatar = (ImageView) convertView.findViewById(R.id.avatarImage);
                final RelativeLayout.LayoutParams ip = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ip.addRule(RelativeLayout.CENTER_IN_PARENT);
                nameSubText.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The index is taken before removal so the container can take the position text's
                // exact place among its siblings.
                int posIndex = ((ViewGroup)posText.getParent()).indexOfChild(posText);
                rp.addRule(RelativeLayout.CENTER_IN_PARENT);
                textParent.removeView(posText);
                image.setLayoutParams(ip);
                // The bronze image is only a starting value; the switch below sets or hides the
                // image for every position.
                image.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
                container.addView(image);
                // The number and the medal are both centered in the container, so each marker
                // appears in the same spot.
                container.addView(posText, rp);
                textParent.addView(container, posIndex);
                holder = new ViewHolder(posText, ratingText, nameText, nameSubText, image, avatar);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }


            final TopListItem listItem = listItems.get(position);
            AvatarFactory.setAvatarForUser(SingleMonthlyQuizTopListActivity.this.getContext(), holder.avatar, listItem.getOpponent(), false);
            holder.nameTextView.setText(listItem.getOpponent().getName());
            holder.ratingTextView.setText(String.valueOf(listItem.getScore()));
            holder.nameSubTextView.setVisibility(View.VISIBLE);
            // The date is formatted as HH:mm, dd MMMM in the server zone and then placed into the
            // monthly_quiz_submitted_at text.
            holder.nameSubTextView.setText(String.format(getString(R.string.monthly_quiz_submitted_at), SUBMISSION_FORMAT.format(listItem.getSubmissionDate())));
            // Rows 0 to 2 show gold, silver or bronze and hide the number. From row 3 on, the
            // number is position plus one, so row 3 shows 4. Every branch sets both visibilities,
            // so a recycled row never keeps its old marker.
            switch (position) {
                case 0:
                    holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_gold_medal);
                    // INVISIBLE keeps the number's space, so the container's size stays the same
                    // whether a medal or a number shows.
                    holder.posTextView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_silver_medal);
                    holder.posTextView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.imageView.setImageResource(R.drawable.stats_rating_monthly_quiz_bronze_medal);
                    holder.posTextView.setVisibility(View.INVISIBLE);
                    holder.imageView.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.posTextView.setText(String.format("%d", position +1 ));
                    holder.posTextView.setVisibility(View.VISIBLE);
                    holder.imageView.setVisibility(View.INVISIBLE);
                    break;
            }

            return convertView;
        }
    }

}
