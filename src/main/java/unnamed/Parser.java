package unnamed;

/**
 * Contract for turning a source string into a value of type T, reporting bad input with
 * ParseException.
 */
public interface Parser<T> {
    T parse(String src) throws ParseException;
}
