package de.brilario.exception;

/**
 * @class ChannelNotFoundException
 * Exception thrown when a channel could not be found
 */
public class ChannelNotFoundException extends InarisException {
    /**
     * The message is kept by InarisException; only its toString shows it.
     */
    public ChannelNotFoundException(String aMessage) {
        super(aMessage);
    }
}
