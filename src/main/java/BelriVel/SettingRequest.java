package BelriVel;

/** A setting to read (no value) or to set. */
class SettingRequest {
    private String name;
    private String value;

    SettingRequest(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean is(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    public boolean isQuery() {
        return value == null;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return value;
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(value);
    }

    public int getInt() {
        return Integer.parseInt(value.trim());
    }
}
