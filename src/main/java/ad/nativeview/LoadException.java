/*
 * Carries an error code and message for a failed load; the two-argument form gives Exception no
 * message, so only the message field holds it.
 */
package ad.nativeview;

public class LoadException extends Exception {
    public final String code;
    public final String message;

    public LoadException(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public LoadException(String code, String message, Throwable t) {
        super(message, t);
        this.code = code;
        this.message = message;
    }
}
