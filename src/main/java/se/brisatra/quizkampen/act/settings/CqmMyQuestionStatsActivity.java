/*
 * Shows the user's own submitted questions in a swipe-to-refresh list split into two tabs:
 * approved (editor then crowd) and submitted (waiting then declined). Each of the four question
 * categories has its own list, adapter, load-more footer, next-page counter and in-flight flag,
 * all kept in arrays indexed by the TYPE_ constants. fillData marks the active tab, starts a
 * page-1 reload for that tab's two categories and swaps in the tab's merged adapter. Each reload's
 * callback either replaces or extends the category's list and shows or hides its load-more button.
 * Once no category is loading, the callback stops the spinner and adds or removes the no-results
 * footer. Questions still waiting for review can be cancelled after a confirmation dialog.
 */
package se.brisatra.quizkampen.act.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.adapters.CqmQuestionListAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkCqmHeaderView;
import se.brisatra.quizkampen.adapters.QkPaddingView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.models.QkCqmQuestion;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;

public class CqmMyQuestionStatsActivity extends QkBackgroundActivity {

    /**
     * A page holding exactly this many parsed questions is taken as a sign that more may follow,
     * so the load-more button is shown.
     */
    public static final int MAX_PAGINATION_SIZE = 100;

    /**
     * LOAD_MORE appends the page at nextPage; LOAD_REFRESH resets the counter to page 1 and clears
     * the list once the response arrives.
     */
    private static final int STRATEGY_LOAD_MORE = 0;
    private static final int STRATEGY_LOAD_REFRESH = 1;

    /**
     * The type constants index every per-category array below, and the types constant sets their
     * length.
     */
    public static final int TYPE_EDITOR = 0;
    public static final int TYPE_CROWD = 1;
    public static final int TYPE_SUBMITTED = 2;
    public static final int TYPE_REJECTED = 3;
    private static final int types = 4;

    /**
     * Tab constants index mergeListAdapters and currentActiveTab; they do not match the tab
     * buttons' child positions, where submitted is child 0.
     */
    public static final int TAB_SUBMITTED = 1;
    public static final int TAB_APPROVED = 0;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private LinearLayout tabButtons;

    private MergeListAdapter[] mergeListAdapters = new MergeListAdapter[2];
    private int currentActiveTab = 0;

    /**
     * Parallel per-category state; the raw ArrayList array is created without a type argument
     * because Java does not allow generic array creation.
     */
    private ArrayList<QkCqmQuestion>[] questions = new ArrayList[types];
    private CqmQuestionListAdapter[] questionAdapter = new CqmQuestionListAdapter[types];
    /**
     * Each entry is the FrameLayout wrapper around the load-more button; the inner button is found
     * again by id 218125.
     */
    private View[] loadMore = new View[types];
    /**
     * Page to request next for each category; it starts at 1 and goes up by one after every
     * successful load.
     */
    private int[] nextPage = new int[types];
    /**
     * True while a request for that category is in flight, so a second refresh of it is skipped
     * rather than sent twice.
     */
    private boolean[] refreshing = new boolean[types];
    private View noResultView;
    private DatabaseHandler dbHandler;

    /**
     * Given only to the waiting-for-review adapter, so only those rows can trigger a cancel
     * confirmation.
     */
    private CqmQuestionListAdapter.OnQuestionListClickListener onQuestionListClickListener = new CqmQuestionListAdapter.OnQuestionListClickListener() {
        @Override
        public void onQuestionListClick(QkCqmQuestion data) {
            // Not used
        }

        @Override
        public void onCancelQuestionListClick(QkCqmQuestion data) {
            confirmCancelQuestion(data);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here and closed in onDestroy.
        this.dbHandler = new DatabaseHandler(this);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        listView = (ListView) layoutInflater.inflate(R.layout.qk_list,null,false);

        swipeRefreshLayout.addView(listView);

        setContentView(swipeRefreshLayout);
        // Header order in the list is top padding, title header, tab row, then padding; the single
        // padding footer matters later when the no-results footer is counted.
        listView.addHeaderView(new QkPaddingView(this,0,(int)getResources().getDimension(R.dimen.qk_top_margin),0,0));
        listView.addFooterView(new QkPaddingView(this,0,(int)getResources().getDimension(R.dimen.qk_top_margin),0,0));

        // 'No results' footer, added to the list when the active tab has no questions
        noResultView = layoutInflater.inflate(R.layout.empty_cqm_result, null, false);
        noResultView.setVisibility(View.VISIBLE);

        LinearLayout headerView = (LinearLayout) layoutInflater.inflate(R.layout.workshop_header_text,null,false);
        listView.addHeaderView(headerView);

        this.tabButtons = new LinearLayout(this);
        tabButtons.setOrientation(LinearLayout.HORIZONTAL);
        int padding = DpHelper.dipsToIntPixels(10,this);
        tabButtons.setPadding(padding,padding,padding,padding);
        listView.addHeaderView(tabButtons);
        listView.addHeaderView(new QkPaddingView(this,0,(int)getResources().getDimension(R.dimen.qk_top_margin),0,0));

        TextView headerText = (TextView) headerView.findViewById(R.id.headerText);
        ImageView headerImage = (ImageView) headerView.findViewById(R.id.headerImage);

        headerImage.setImageResource(R.drawable.questions_stats_icon_big);
        headerText.setText(R.string.workshop_stats_title);

        // Every category must be initialised before its adapter gets a header and before the
        // merged adapters below read the questionAdapter entries.
        initQuestionType(TYPE_CROWD);
        initQuestionType(TYPE_EDITOR);
        initQuestionType(TYPE_SUBMITTED);
        initQuestionType(TYPE_REJECTED);

        questionAdapter[TYPE_EDITOR].setQkHeaderView(new QkCqmHeaderView(this,getResources().getString(R.string.workshop_editor_approved),R.drawable.questions_approved_editor,(int)getResources().getDimension(R.dimen.qk_top_margin)));
        questionAdapter[TYPE_CROWD].setQkHeaderView(new QkCqmHeaderView(this,getResources().getString(R.string.workshop_crowd_approved), R.drawable.questions_approved_crowd, (int) getResources().getDimension(R.dimen.qk_top_margin)));
        questionAdapter[TYPE_SUBMITTED].setQkHeaderView(new QkCqmHeaderView(this,getResources().getString(R.string.workshop_waiting_review_submitted),R.drawable.questions_submitted_waiting,(int)getResources().getDimension(R.dimen.qk_top_margin)));
        questionAdapter[TYPE_REJECTED].setQkHeaderView(new QkCqmHeaderView(this,getResources().getString(R.string.workshop_rejected_submitted),R.drawable.questions_submitted_rejected,(int)getResources().getDimension(R.dimen.qk_top_margin)));

        // Approved tab shows editor-approved questions above crowd-approved ones.
        mergeListAdapters[TAB_APPROVED] = new MergeListAdapter();
        mergeListAdapters[TAB_APPROVED].addAdapter(questionAdapter[TYPE_EDITOR]);
        mergeListAdapters[TAB_APPROVED].addAdapter(questionAdapter[TYPE_CROWD]);

        mergeListAdapters[TAB_SUBMITTED] = new MergeListAdapter();
        mergeListAdapters[TAB_SUBMITTED].addAdapter(questionAdapter[TYPE_SUBMITTED]);
        mergeListAdapters[TAB_SUBMITTED].addAdapter(questionAdapter[TYPE_REJECTED]);

        // fillTabs must run first, because fillData casts children 0 and 1 of tabButtons to
        // TabButton.
        fillTabs();
        fillData();

        // Pull-to-refresh reloads only the current tab's two categories from page 1.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fillData();
            }
        });
    }


    /**
     * Submitted is added first with a 10dp right margin, so it is child 0 and approved is child 1;
     * fillData relies on these positions.
     */
    private void fillTabs(){
        TabButton submitted = new TabButton(this);
        submitted.setText(R.string.workshop_stats_tab_submitted);
        TabButton approved = new TabButton(this);
        approved.setText(R.string.workshop_stats_tab_approved);

        submitted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs reloads from page 1 rather than just showing the lists already
                // held.
                currentActiveTab = TAB_SUBMITTED;

                fillData();
            }
        });

        approved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentActiveTab = TAB_APPROVED;
                fillData();
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = DpHelper.dipsToIntPixels(10,this);
        lp.setMargins(0, 0, margin, 0);

        tabButtons.addView(submitted, lp);
        tabButtons.addView(approved);
        tabButtons.setGravity(Gravity.CENTER);
        tabButtons.setClickable(false);
    }

    /**
     * The adapter is swapped at once, so the tab's previous items stay visible until each response
     * clears and refills its list; a category still loading is left alone by refresh.
     */
    private void fillData(){
        if(currentActiveTab == TAB_APPROVED){
            ((TabButton)tabButtons.getChildAt(0)).setActive(false);
            ((TabButton)tabButtons.getChildAt(1)).setActive(true);

            refresh(TYPE_CROWD, STRATEGY_LOAD_REFRESH);
            refresh(TYPE_EDITOR, STRATEGY_LOAD_REFRESH);

            listView.setAdapter(mergeListAdapters[TAB_APPROVED]);
        } else{
            ((TabButton)tabButtons.getChildAt(0)).setActive(true);
            ((TabButton)tabButtons.getChildAt(1)).setActive(false);

            refresh(TYPE_SUBMITTED, STRATEGY_LOAD_REFRESH);
            refresh(TYPE_REJECTED, STRATEGY_LOAD_REFRESH);

            listView.setAdapter(mergeListAdapters[TAB_SUBMITTED]);
        }
    }

    /**
     * The negative button has no listener and only closes the dialog; the positive one sends the
     * cancel request.
     */
    private void confirmCancelQuestion(final QkCqmQuestion data) {
        final CustomDialog dialog = new CustomDialog.Builder(this)
                .withTitle(R.string.workshop_cancel_submission)
                .withText(R.string.workshop_cancel_submission_message)
                .addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(android.R.string.no), null, true, false)
                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(android.R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        cancelQuestion(data);
                    }
                }, true, false)
                .build();

        // Showing is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * On success the same object is removed from the waiting list by ArrayList.remove, and its
     * adapter is notified; on error the callback class handles the failure.
     */
    private void cancelQuestion(final QkCqmQuestion data) {
        QkApiWrapper.getInstance(this).cancelSubmittedQuestion(data.questionId).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                questions[TYPE_SUBMITTED].remove(data);

                questionAdapter[TYPE_SUBMITTED].notifyDataSetChanged();
            }
        });
    }

    /**
     * The adapter is built on the same ArrayList that refresh later clears and fills, so
     * notifyDataSetChanged is enough to show new items.
     */
    private void initQuestionType(final int type) {
        loadMore[type] = getLoadMoreButton(type);

        questions[type] = new ArrayList<>();
        CqmQuestionListAdapter.OnQuestionListClickListener listener = null;
        if (type == TYPE_SUBMITTED) {
            listener = onQuestionListClickListener;
        }
        questionAdapter[type] = new CqmQuestionListAdapter(this,questions[type], listener,screenWidth);
        questionAdapter[type].setQkFooterView(loadMore[type]);

        refreshing[type] = false;
        nextPage[type] = 1;
    }

    /**
     * The button is 35% of the inherited screenWidth, for example 378 px on a 1080 px screen,
     * centred in a FrameLayout with bottom padding. The fixed id lets onApiSuccess hide only the
     * button while the wrapper and its padding stay.
     */
    private View getLoadMoreButton(final int type){
        int buttonWidth = (int)(screenWidth * 0.35f);
        String loadMore = getResources().getString(R.string.workshop_load_more_question);
        ImageShrinkTitleButton2 editButton = new ImageShrinkTitleButton2(this,loadMore,null,buttonWidth,R.drawable.add_friend_button_selector, R.drawable.game_grey_button_small_up, false);
        editButton.setId(218125);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the page at nextPage and appends it to this category.
                refresh(type, STRATEGY_LOAD_MORE);
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        FrameLayout wrapperView = new FrameLayout(this);
        wrapperView.setPadding(0,0,0,(int)getResources().getDimension(R.dimen.qk_list_top_margin));
        wrapperView.addView(editButton,lp);

        return wrapperView;
    }

    /**
     * Checks all four categories, not just the active tab, so the spinner stays on until every
     * pending request, including the other tab's, has finished.
     */
    private boolean allAreDoneRefreshing(){
        boolean allAreDone = true;
        for(boolean b : refreshing){
            allAreDone = allAreDone && !b;
        }
        return allAreDone;
    }

    /**
     * The argument is a tab constant; the result is true when both of that tab's lists are empty.
     */
    private boolean allAreEmpty(int currentType){
        boolean allAreEmpty = true;
        if(currentType == TAB_SUBMITTED){
            allAreEmpty = allAreEmpty && questions[TYPE_SUBMITTED].size() == 0;
            allAreEmpty = allAreEmpty && questions[TYPE_REJECTED].size() == 0;
        } else {
            allAreEmpty = allAreEmpty && questions[TYPE_EDITOR].size() == 0;
            allAreEmpty = allAreEmpty && questions[TYPE_CROWD].size() == 0;
        }

        return allAreEmpty;
    }
    private void refresh(final int type, final int strategy){
        if(refreshing[type]){
            return;
        }
        // Only the page counter is reset here; the list itself is cleared in onApiSuccess, so a
        // failed refresh keeps the old items.
        if (strategy == STRATEGY_LOAD_REFRESH) {
            nextPage[type] = 1;
        }

        refreshing[type] = true;
        // The spinner is shared by all categories and turned off only in onFinish once none is
        // loading.
        swipeRefreshLayout.setRefreshing(true);

        QkErrorDialogAgnosticErrorTriggersDialogCallback cb = new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onFinish() {
                super.onFinish();
                // Clears this category's flag first, so allAreDoneRefreshing can turn true when
                // the last pending request finishes.
                refreshing[type] = false;
                if(allAreDoneRefreshing()){
                    // Stop waiting indicator
                    swipeRefreshLayout.setRefreshing(false);

                    // Hide/show 'no results'
                    if (allAreEmpty(currentActiveTab)) {
                        // A count of 1 means only the padding footer from onCreate is attached, so
                        // noResultView is added once and never twice.
                        if (listView.getFooterViewsCount() == 1) {
                            listView.addFooterView(noResultView);
                        }
                    } else {
                        listView.removeFooterView(noResultView);
                    }
                }
            }

            @Override
            protected void onApiSuccess(JSONObject responseBody) {
                ArrayList<QkCqmQuestion> qkCqmQuestions = new ArrayList<>();

                // A response without a "questions" array yields no items, but a refresh still
                // clears the list below, leaving the category empty.
                JSONArray jsonQuestions = responseBody.optJSONArray("questions");

                if (jsonQuestions != null) {
                    for (int i = 0; i < jsonQuestions.length(); i++) {
                        JSONObject q = jsonQuestions.optJSONObject(i);
                        // Entries for which fromJsonTo returns null are dropped, so the size
                        // compared with MAX_PAGINATION_SIZE below counts only parsed questions.
                        QkCqmQuestion qkCqmQuestion = QkCqmQuestion.fromJsonTo(type, q);

                        if (qkCqmQuestion != null) {
                            qkCqmQuestions.add(qkCqmQuestion);
                        }
                    }
                }

                if (strategy == STRATEGY_LOAD_REFRESH) {
                    questions[type].clear();
                }
                questions[type].addAll(qkCqmQuestions);
                questionAdapter[type].notifyDataSetChanged();

                // Example: 100 parsed questions show the button for the next page; 37 hide it. The
                // wrapper stays visible in both cases.
                if (qkCqmQuestions.size() == MAX_PAGINATION_SIZE) {
                    loadMore[type].setVisibility(View.VISIBLE);
                    loadMore[type].requestLayout();
                    View view = loadMore[type].findViewById(218125);
                    view.setVisibility(View.VISIBLE);
                } else {
                    loadMore[type].setVisibility(View.VISIBLE);
                    View v = loadMore[type].findViewById(218125);
                    v.setVisibility(View.GONE);
                }
                // Example: a refresh sets page 1, success makes it 2, and a load-more then
                // requests page 2.
                nextPage[type]++;
            }
        };

        QkApiWrapper instance = QkApiWrapper.getInstance(this);

        // Each category maps to its own endpoint; the waiting-for-review list comes from the
        // unrated-questions call and the rejected list from the declined call.
        switch (type) {
            case TYPE_EDITOR: {
                instance.getEditorApprovedQuestions(nextPage[type]).enqueue(cb);
                break;
            }

            case TYPE_CROWD: {
                instance.getCrowdApprovedQuestions(nextPage[type]).enqueue(cb);
                break;
            }

            case TYPE_SUBMITTED: {
                instance.getUnratedQuestions(nextPage[type]).enqueue(cb);
                break;
            }

            case TYPE_REJECTED: {
                instance.getDeclinedQuestions(nextPage[type]).enqueue(cb);
                break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Puts the standard custom layout in the action bar before the default menu handling.
        getSupportActionBar().setCustomView(R.layout.standard_actionbar);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.dbHandler.close();
    }

    /**
     * Tab label whose background switches between two tinted versions of the same tab image,
     * driven by a custom active drawable state as well as pressed.
     */
    private static class TabButton extends TextView{

        /**
         * Drawable-state set merged in while the tab is active; the StateListDrawable below
         * matches it.
         */
        private int[] ACTIVE = { R.attr.state_active };
        private boolean active;

        public TabButton(Context context) {
            super(context);
            int padding = DpHelper.dipsToIntPixels(10,context);
            float multi = FeoGraphicsHelper.getStyledAttributePixelSize(context, R.attr.font_size_large);
            setPadding(padding,padding,padding,padding);
            setGravity(Gravity.CENTER);
            setClickable(true);
            setTypeface(FeoGraphicsHelper.getDefaultFont(context));
            setTextSize(TypedValue.COMPLEX_UNIT_PX, multi);
            FeoGraphicsHelper.addMiguelStyle1(this);

            // Both backgrounds use the same mask and image and differ only in tint colour.
            Drawable activeBg = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.questions_tab_alpha, R.drawable.questions_tab, context.getResources().getColor(R.color.questions_tab_active));
            Drawable normalBg = FeoGraphicsHelper.getMaskDrawable(context, R.drawable.questions_tab_alpha, R.drawable.questions_tab, context.getResources().getColor(R.color.questions_tab));

            // A StateListDrawable uses the first state that matches, so active and pressed must
            // come before the wildcard fallback.
            StateListDrawable bg = new StateListDrawable();
            bg.addState(ACTIVE, activeBg);
            bg.addState(new int[]{android.R.attr.state_pressed}, activeBg);
            bg.addState(StateSet.WILD_CARD, normalBg);

            setBackgroundDrawable(bg);
        }



        /**
         * refreshDrawableState makes the view call onCreateDrawableState again, which adds or
         * leaves out ACTIVE.
         */
        public void setActive(boolean active){
            this.active = active;
            refreshDrawableState();
        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // One extra slot is reserved so mergeDrawableStates has room to append the single
            // ACTIVE state.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
            if (active) {
                mergeDrawableStates(drawableState, ACTIVE);
            }
            return drawableState;
        }
    }
}
