package BelriVel;

/** The edition of the driver a feature of a query needs. */
public class LicenseRequirement {
    public enum Edition {
        Ultimate
    }

    private final Edition edition;

    /** The edition, for that many uses of the feature. */
    public LicenseRequirement(Edition edition, int count) {
        this.edition = edition;
    }

    public Edition getEdition() {
        return edition;
    }
}
