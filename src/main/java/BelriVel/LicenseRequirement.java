package BelriVel;

/** The edition of the driver a feature of a query needs. */
public class LicenseRequirement {
    public enum Edition {
        Standard, Ultimate
    }

    private final Edition edition;
    private final int count;

    public LicenseRequirement(Edition edition, int count) {
        this.edition = edition;
        this.count = count;
    }

    public Edition getEdition() {
        return edition;
    }
}
