package se.brisatra.quizkampen.helpers;

/**
 * Holds a character count and a string, as FeoCryptHelper.nofChars builds it.
 */
public class FeoCryptObscureModel {
    private final long nofChars;
    private final String string;

    public FeoCryptObscureModel(long nofChars, String string) {
        this.nofChars = nofChars;
        this.string = string;
    }
}
