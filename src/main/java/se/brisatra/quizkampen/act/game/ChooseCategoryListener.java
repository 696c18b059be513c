/*
 * Callback that receives the question set picked as a round's category.
 */
package se.brisatra.quizkampen.act.game;

public interface ChooseCategoryListener {
	public void onCategorySelected(QkQuestionSet selectedQuestionSet);
}
