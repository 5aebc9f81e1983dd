package com.evdazo.app.speech;

/**
 * Voice choice for bundled audio. Files live under audio/ru/main/ (the default, male voice), and
 * female variants keep the same names under audio/ru/female/.
 */
public final class VoiceProfile {
    private static final String MALE = "male";
    private static final String FEMALE = "female";
    private static final String MAIN_DIR = "/main/";
    private static final String FEMALE_DIR = "/female/";

    private VoiceProfile() {
    }

    /** Anything but "female" (case-insensitive) is the default male voice. */
    public static String normalize(String gender) {
        return isFemale(gender) ? FEMALE : MALE;
    }

    public static boolean isFemale(String gender) {
        return gender != null && FEMALE.equalsIgnoreCase(gender.trim());
    }

    public static String label(String gender) {
        return isFemale(gender) ? "女声" : "男声";
    }

    /** The asset path in the chosen voice's folder; paths outside both folders stay as given. */
    public static String mapAsset(String asset, String gender) {
        return isFemale(gender) ? asset.replace(MAIN_DIR, FEMALE_DIR) : asset.replace(FEMALE_DIR, MAIN_DIR);
    }

    /** The same file in the other voice's folder, tried when the mapped one is missing. */
    public static String fallbackAsset(String asset) {
        return asset.contains(FEMALE_DIR) ? asset.replace(FEMALE_DIR, MAIN_DIR)
                : asset.replace(MAIN_DIR, FEMALE_DIR);
    }
}
