/*
 * Top list of question writers ranked by approved questions. It supplies the header texts to the
 * base list activity and fetches its rows from the API asynchronously.
 */
package se.brisatra.quizkampen.act.stats;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

public class WritersTopListActivity extends AbstractTopListActivity {
	/**
	 * JSON key handed to the shared top-list parser, which reads each entry's score from this
	 * field.
	 */
	private static final String KEY_APPROVED_QUESTIONS = "n_approved_questions";

	@Override
	protected String getHeaderTitle() {
		return getResources().getString( R.string.stats_q_writers );
	}

	@Override
	protected String getSubHeaderTitle() {
		return getResources().getString( R.string.stats_n_approved_qs );
	}

	@Override
	protected void loadContent() {
		QkApiWrapper.getInstance( this ).getWritersTopList().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject responseBody) {
				// The GUI is set up only once the response arrives, and before the rows are handed
				// to the list, so updateListView finds its views ready.
				initGUI();

				updateListView( QkApiWrapper.getInstance(WritersTopListActivity.this).handleTopListRequest(responseBody, KEY_APPROVED_QUESTIONS));
			}
		});
	}
}
