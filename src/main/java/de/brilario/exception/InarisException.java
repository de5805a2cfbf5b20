package de.brilario.exception;

/**
 * @class InarisException
 * Generic exception for the ITVI JNI layer
 */
public class InarisException extends Exception {
    /**
     * Only read by toString; every subclass reports under the InarisException prefix.
     */
    private final String mMessage;

    /**
     * Constructor
     * @param aMessage the message to display
     */
    public InarisException(String aMessage){
        // Stored here rather than passed to Exception, so getMessage() returns null.
        mMessage = aMessage;
    }

    @Override
    public String toString() {
        return "InarisException{" +
                "mMessage='" + mMessage + '\'' +
                '}';
    }
}
