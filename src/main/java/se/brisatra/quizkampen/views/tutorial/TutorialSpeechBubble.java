/*
 * Plain data for one bubble: its text, whether it is aligned to the top or the bottom, a title id,
 * and a bottom margin. The margin defaults to 0.2 unless the four-argument constructor sets it.
 */
package se.brisatra.quizkampen.views.tutorial;

public class TutorialSpeechBubble {
    public enum Alignment {
        TOP, BOTTOM
    }

    public String text;
    public Alignment alignment;
    public float bottomMargin = 0.2f;
    public int titleId;

    public TutorialSpeechBubble(String text, Alignment alignment, int titleId){
        this.text = text;
        this.alignment = alignment;
        this.titleId = titleId;
    }

    public TutorialSpeechBubble(String text, Alignment alignment, int titleId,
                                float bottomMargin){
        this(text, alignment, titleId);

        this.bottomMargin = bottomMargin;
    }
}
