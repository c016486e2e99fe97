package unnamed;

/**
 * Thrown by Parser.parse when the text cannot be read as the expected type.
 */
public final class ParseException extends Exception {

    public ParseException(Throwable cause) {
        super(cause);
    }
}
