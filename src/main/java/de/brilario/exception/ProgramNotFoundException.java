package de.brilario.exception;

/**
 * @class ProgramNotFoundException
 * Exception thrown when a program could not be found
 */
public class ProgramNotFoundException extends InarisException {
    /**
     * The message is kept by InarisException; only its toString shows it.
     */
    public ProgramNotFoundException(String aMessage) {
        super(aMessage);
    }
}
