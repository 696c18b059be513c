/*
 * Records one player's answer to a question as a state and an alternative. Built from a state, a
 * timeout or a disruption gets a placeholder alternative, and the other states get none. Built
 * from an alternative, the state follows from its server index. Correctness is read from the
 * alternative, so an answer without one is not correct until setAnswer supplies one.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.modelinterfaces.Alternative;

/**
 * A player's answer to one question: its state, the chosen alternative and
 * whether the question was started (shown) without being answered yet.
 */
public class QkUserAnswer {
    private QkUserAnswerState state;
    private Alternative answer;
    private boolean questionStarted;

    public QkUserAnswer(QkUserAnswerState state) {
        this.state = state;
        if (state == QkUserAnswerState.TIMED_OUT) {
            answer = new TimedOutAlternative();
        } else if (state == QkUserAnswerState.QUESTION_DISRUPTED) {
            answer = new DisruptedAlternative();
        }
    }

    public QkUserAnswer(Alternative answer) {
        this.answer = answer;
        int index = answer.getServerIndex();
        // An index that matches neither special value counts as answered. The alternative must not
        // be null, because getServerIndex is called on it above.
        state = index == TimedOutAlternative.TIMED_OUT_INDEX ? QkUserAnswerState.TIMED_OUT
                : index == DisruptedAlternative.CANCELED_QUESTION_INDEX ? QkUserAnswerState.QUESTION_DISRUPTED
                : QkUserAnswerState.ANSWERED;
    }

    public Alternative getAnswer() {
        return answer;
    }

    public void setAnswer(Alternative answer) {
        this.answer = answer;
    }

    public QkUserAnswerState getState() {
        return state;
    }

    public boolean isAnswered() {
        return state != QkUserAnswerState.NOT_ANSWERED;
    }

    public boolean isCorrect() {
        return answer != null && answer.isCorrectAnswer();
    }

    public boolean isWrong() {
        // Timeouts and disruptions count as wrong, and so does an answered state that has no
        // alternative.
        return isAnswered() && !isCorrect();
    }

    public boolean isQuestionStarted() {
        return questionStarted;
    }

    public void setIsQuestionStarted() {
        questionStarted = true;
    }

    public CharSequence anwserString(Context context) {
        // Only ANSWERED shows the alternative's text, or an empty string when there is none.
        // NOT_ANSWERED and QUESTION_DISRUPTED both fall to the not-answered string.
        switch (state) {
            case ANSWERED:
                return answer == null || answer.getAlternative() == null ? "" : answer.getAlternative();
            case TIMED_OUT:
                return context.getString(R.string.timed_out);
            default:
                return context.getString(R.string.game_q_not_answered);
        }
    }
}
