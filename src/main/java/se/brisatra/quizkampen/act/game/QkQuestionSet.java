/*
 * Wraps the question list of one category alternative with its index. It reports whether either
 * player has answered all of the questions and which category they belong to, and joins the
 * opponent's question types into one string.
 */
package se.brisatra.quizkampen.act.game;

import java.util.List;

import se.brisatra.quizkampen.modelinterfaces.Category;
import se.brisatra.quizkampen.modelinterfaces.Question;

/**
 * The questions of one category alternative of a round; index is the
 * alternative's position (0..2) as the server counts it.
 */
public class QkQuestionSet {
    private List<Question> questions;
    private int index;

    public QkQuestionSet(List<Question> questions, int index) {
        this.questions = questions;
        this.index = index;
    }

    public List<Question> getQuestions() {
        return questions;
    }

    public int getNofQuestions() {
        return questions.size();
    }

    int getIndex() {
        return index;
    }

    public Category getCategory() {
        // The category is read from the first question only; an empty set gives null.
        return questions.isEmpty() ? null : questions.get(0).getCategory();
    }

    public boolean userHasAnsweredQuestions() {
        // An empty list gives true, since no question is unanswered. Any state other than
        // NOT_ANSWERED counts, timeouts and disruptions included.
        for (Question q : questions) {
            if (!q.getMyAnswer().isAnswered()) {
                return false;
            }
        }
        return true;
    }

    public boolean opponentHasAnsweredQuestions() {
        for (Question q : questions) {
            if (!q.getOpponentAnswer().isAnswered()) {
                return false;
            }
        }
        return true;
    }

    public boolean userHasAnsweredFirstQuestion() {
        return !questions.isEmpty() && questions.get(0).getMyAnswer().isAnswered();
    }

    public String getOpponentQuestionTypesOnServerFormat() {
        // Each question's piece is appended in list order, with no separator.
        StringBuilder sb = new StringBuilder();
        for (Question q : questions) {
            sb.append(q.getOpponentTypeOnServerFormat());
        }
        return sb.toString();
    }
}
