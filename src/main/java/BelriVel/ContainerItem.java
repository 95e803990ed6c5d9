package BelriVel;

import java.io.ByteArrayOutputStream;

/** An object written to a storage container: its name and data. */
public class ContainerItem {
    public String name;
    public ByteArrayOutputStream data = new ByteArrayOutputStream();
}
