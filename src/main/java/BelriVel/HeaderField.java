package BelriVel;

/** A header name and value. */
class HeaderField {
    private String name;
    private String value;

    HeaderField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HeaderField && name.equals(((HeaderField) o).name) && value.equals(((HeaderField) o).value);
    }
}
