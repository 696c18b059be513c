/*
 * Callback a cake slice uses to report which question set was tapped.
 */
package se.brisatra.quizkampen.act.game;

public interface
		CakePieceListner
{
	void	cakePieceClicked(QkQuestionSet	iSet);
}
