package io.toro.martini.gloop.http;

import java.util.Arrays;
import java.util.Optional;

/**
 * The data type that a response's content is returned as.
 */
public enum ReturnType {

    STRING("String"),
    INPUT_STREAM("InputStream"),
    BYTE_ARRAY("byte[]"),
    GLOOP_OBJECT("GloopObject"),
    XML_GLOOP_OBJECT(null),
    JSON_GLOOP_OBJECT(null);

    private final String choice;

    ReturnType(String choice) {
        this.choice = choice;
    }

    /**
     * Maps a {@code returnAs} choice to its type; anything else gives an empty Optional.
     */
    public static Optional<ReturnType> fromString(String choice) {
        return Arrays.stream(values()).filter(type -> type.choice != null && type.choice.equals(choice)).findFirst();
    }
}
