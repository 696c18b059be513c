/*
 * Contract for one quiz question within a game: its text, alternatives, category and stats, plus
 * each player's answer, used type and lifelines. Answers are exposed several ways: as QkUserAnswer
 * objects, as server-format strings and as GAE-format integers.
 */
package se.brisatra.quizkampen.modelinterfaces;

import java.util.ArrayList;
import java.util.List;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.models.QkLifeline;
import se.brisatra.quizkampen.models.QkQuestion;

public interface Question {

    QkQuestion.AnswerExplanation getExplanation();

    List<Alternative> getAlternatives();

    String getQuestion();

    String getCorrectAlternative();

    int getType();

    int getIndex();

    long getId();

    Stats getStats();

    void startQuestion();

    Question getMyUsedQuestion();

    int getMyUsedType();

    void setMyUsedType(int myUsedType);

    Question getOpponentUsedQuestion();

    Integer getMyUsedTypeOnGaeFormat();

    Integer getMyAnswerOnGAEFormat();

    QkUserAnswer getMyAnswer();

    /**
     * Stores the player's answer along with elapsed seconds as a float, the same type
     * getAnswerTime returns.
     */
    void setMyAnswer(QkUserAnswer answer, float elapsedSec);

    float getAnswerTime();

    String getMyAnswerOnServerFormat();
    String getMyTypeOnServerFormat();

    Category getCategory();

    String getOpponentAnswerOnServerFormat();
    String getOpponentTypeOnServerFormat();

    QkUserAnswer getOpponentAnswer();

    int getOpponentUsedType();

    ArrayList<QkLifeline> getMyLifelines();

    void addMyLifeline(QkLifeline x);

    Alternative getAlternativ(int i);

    boolean isTestQuestion();
}
