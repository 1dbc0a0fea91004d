// Stand-in for the host engine's property type, which this project does not hold.
package io.toro.gloop.object.property;

/**
 * A named property with a value.
 */
public class GloopObject {

    private final String name;
    private final Object value;

    public GloopObject(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
