package BelriVel;

/** A config setting of a component, to read (no value) or to set. */
class ConfigProperty extends SettingRequest {
    ConfigProperty(String name, String value) {
        super(name, value);
    }

    public boolean hasName(String name) {
        return is(name);
    }

    public boolean has(String name) {
        return is(name);
    }
}
