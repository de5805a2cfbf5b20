package de.brilario.exception;

/**
 * @class ItemListDownloadFailedException
 * Exception thrown when a list download failed
 */
public class ItemListDownloadFailedException extends InarisException {
    /**
     * The message is kept by InarisException for its toString output.
     */
    public ItemListDownloadFailedException(String aMessage) {
        super(aMessage);
    }
}
