/*
 * Unchecked exception carrying only a message.
 */
package unnamed;

public final class SdkException extends RuntimeException {

    public SdkException(String message) {
        super(message);
    }
}
