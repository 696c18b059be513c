package se.brisatra.quizkampen.modelinterfaces;

public interface ImageQuestion extends Question {
    Question getBackupQuestion();

    boolean isLogoImage();
    boolean isProfileImage();
    boolean isCenterImage();

    String getCopyright();
    String getUrl();
}
