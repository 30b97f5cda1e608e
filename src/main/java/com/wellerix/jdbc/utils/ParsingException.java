package com.wellerix.jdbc.utils;

/**
 * A query text that cannot be split, such as one with an unterminated quote or comment.
 */
public class ParsingException extends Exception
{
    /**
     * @param message  what is wrong and where.
     */
    public ParsingException(String message)
    {
        // The message is the whole description; no cause is attached.
        super(message);
    }
}
