package BelriVel;

/** The feature switches under another name; the same as FeatureFlags. */
public class Features {

    public static boolean isEnabled(int feature) {
        return FeatureFlags.isEnabled(feature);
    }
}
