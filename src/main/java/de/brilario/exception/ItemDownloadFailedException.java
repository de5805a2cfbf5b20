package de.brilario.exception;

/**
 * @class ItemDownloadFailedException
 * Exception thrown when an item download failed
 */
public class ItemDownloadFailedException extends InarisException {
    /**
     * The message is kept by InarisException; only its toString shows it.
     */
    public ItemDownloadFailedException(String aMessage) {
        super(aMessage);
    }
}
