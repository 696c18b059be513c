/*
 * Subclass of QkMonthlyQuiz that also holds a separate QkMonthlyQuiz, returned by getQuiz.
 */
package se.brisatra.quizkampen.models.monthlyquiz;

public class QkMontlyQuizWrapper extends QkMonthlyQuiz {
    private QkMonthlyQuiz quiz;

    public QkMonthlyQuiz getQuiz() {
        return quiz;
    }
}
