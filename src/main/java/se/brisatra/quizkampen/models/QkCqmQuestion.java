/*
 * A question record built from a JSON object by fromJsonTo: text, the correct and three wrong
 * answers, category, reviewer count, approval flags, progress and star rating.
 */
package se.brisatra.quizkampen.models;

import org.json.JSONObject;

public class QkCqmQuestion {
    public String question;
    public int questionId;
    public int catId;
    public String correct;
    public String wrong1, wrong2, wrong3;

    public int nReviewers;
    public boolean crowdApproved;
    public boolean editorApproved;

    public float progress;
    public Double stars;

    public boolean expanded;

    public String categoryName;

    public QkStats stats;

    public int type;

    public static QkCqmQuestion fromJsonTo(int cqmType, JSONObject q) {
        QkCqmQuestion tr = null;
        if (q != null) {
            tr = new QkCqmQuestion();

            // org.json opt getters never throw: missing keys give 0, "", false or NaN, so absent
            // progress or stars become NaN. A null object returns null, and type comes from the
            // cqmType argument, not the JSON.
            tr.catId = q.optInt("cat_id");
            tr.questionId = q.optInt("q_id");
            tr.question = q.optString("question");
            tr.correct = q.optString("correct");
            tr.wrong1 = q.optString("wrong1");
            tr.wrong2 = q.optString("wrong2");
            tr.wrong3 = q.optString("wrong3");
            tr.nReviewers = q.optInt("n_reviewers");
            tr.categoryName = q.optString("cat_name");
            tr.categoryName = q.optString("cat_name");
            tr.crowdApproved = q.optBoolean("crowd_approved");
            tr.editorApproved = q.optBoolean("editor_approved");
            tr.progress = (float) q.optDouble("progress");
            tr.stars = q.optDouble("stars");
            tr.type = cqmType;

            if (q.has("stats")) {
            }
        }
        return tr;
    }
}
