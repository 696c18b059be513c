/*
 * Holds an image question together with a backup question, and keeps the two in step. Every answer
 * and used-type setter first updates this question, then forwards the same call to the backup when
 * one is set. Because of this, either object can later report the player's state.
 * getMyUsedQuestion and getOpponentUsedQuestion return the backup when the stored used type is 0
 * (QkQuestion.TYPE_TEXT), and this image question otherwise.
 */
package se.brisatra.quizkampen.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.modelinterfaces.ImageQuestion;
import se.brisatra.quizkampen.modelinterfaces.Question;

@SuppressWarnings("unused")
public class QkImageQuestion extends QkQuestion implements ImageQuestion {
    private String url;
    private String copyright;
    /**
     * May be null: the constructor and setBackupQuestion accept null, and every forwarding setter
     * checks for it before delegating.
     */
    private QkQuestion backupQuestion;
    private boolean isProfileImage;
    private boolean isCenterImage;
    private boolean isLogoImage;

    @SuppressWarnings("ConstantConditions")
    public QkImageQuestion(@NonNull Context ctx, String question, ArrayList<Alternative> alternatives, String category, int categoryId, long id, String date, int index, String urlPicture, String copyright, QkQuestion backupQuestion, boolean isUserImage, boolean isLogoImage, boolean isCenterImage, String statsJson, Float answerTime, @Nullable QkCategory maybeCategory, @Nullable AnswerExplanation maybeExplanation) {
        super(ctx, question, alternatives, category, categoryId, id, date, index, statsJson, answerTime, maybeCategory, maybeExplanation);
        this.url = urlPicture;
        this.copyright = copyright;
        this.backupQuestion = backupQuestion;
        this.isProfileImage = isUserImage;
        this.isCenterImage = isCenterImage;
        this.isLogoImage = isLogoImage;
    }


    /**
     * A used type of 0 returns the backup, which is null if none was set. Any other value returns
     * this image question, including the initial TYPE_UNKNOWN of 9 and the image type 1.
     */
    @Override
    public QkQuestion getMyUsedQuestion() {
        QkQuestion q = this;
        if(myUsedType == 0) {
            q = backupQuestion;
        }
        return q;
    }

    @Override
    public QkQuestion getOpponentUsedQuestion()
    {
        QkQuestion q = this;

        if(opponentUsedType == 0)
        {
            q = backupQuestion;
        }

        return q;
    }

    /**
     * Returns 1, the same value as QkQuestion.TYPE_IMAGE.
     */
    @Override
    public int getType() {
        return 1;
    }


    /**
     * The index is forwarded rather than the resolved answer. Each question therefore maps it
     * against its own alternatives list, so index 2 becomes the third alternative of each list
     * separately.
     */
    @Override
    public void setMyAnswerByIndex(int index)
    {
        super.setMyAnswerByIndex(index);

        if(backupQuestion != null) {
            backupQuestion.setMyAnswerByIndex(index);
        }
    }

    @Override
    public void setOpponentAnswerByIndex(int index)
    {
        super.setOpponentAnswerByIndex(index);

        if(backupQuestion != null) {
            backupQuestion.setOpponentAnswerByIndex(index);
        }
    }

    /**
     * The same QkUserAnswer instance is stored on both questions, so a later change to it shows on
     * both. The answerTime is forwarded even though the base implementation does not store it.
     */
    @Override
    public void setMyAnswer(QkUserAnswer answer, float answerTime)
    {
        super.setMyAnswer(answer, answerTime);


        if(backupQuestion != null) {
            backupQuestion.setMyAnswer(answer, answerTime);
        }
    }

    @Override
    public void setOpponentAnswer(QkUserAnswer answer)
    {
        super.setOpponentAnswer(answer);

        if(backupQuestion != null) {
            backupQuestion.setOpponentAnswer(answer);
        }
    }

    /**
     * Forwarding the type keeps the backup's type output, such as getMyTypeOnServerFormat, equal
     * to this question's.
     */
    @Override
    public void setMyUsedType(int type)
    {
        super.setMyUsedType(type);

        if(backupQuestion != null) {
            backupQuestion.setMyUsedType(type);
        }
    }

    @Override
    public void setOpponentUsedType(int type)
    {
        super.setOpponentUsedType(type);

        if(backupQuestion != null) {
            backupQuestion.setOpponentUsedType(type);
        }
    }

	/**
	 * Returns the backup through the Question interface, while setBackupQuestion requires a
	 * QkQuestion.
	 */
	@Override
	public Question getBackupQuestion() {
		return backupQuestion;
	}

    public void setBackupQuestion(QkQuestion backupQuestion) {
        this.backupQuestion = backupQuestion;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    @Override
    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    @Override
    public boolean isCenterImage() {
        return isCenterImage;
    }

    public void setCenterImage(boolean isCenterImage) {
        this.isCenterImage = isCenterImage;
    }

    @Override
    public boolean isLogoImage() {
        return isLogoImage;
    }

    public void setLogoImage(boolean isLogoImage) {
        this.isLogoImage = isLogoImage;
    }

    @Override
    public boolean isProfileImage() {
        return isProfileImage;
    }

    public void setProfileImage(boolean isProfileImage) {
        this.isProfileImage = isProfileImage;
    }
}
