package de.brilario.exception;

/**
 * @class LogoNotFoundException
 * Exception thrown when a logo could not be found
 */
public class LogoNotFoundException extends InarisException {
    /**
     * The message is kept by InarisException; only its toString shows it.
     */
    public LogoNotFoundException(String aMessage) {
        super(aMessage);
    }
}
