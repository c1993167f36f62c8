/*
 * Both getters return String, so numeric codes reach the page as text.
 */
package app.common;

/**
 * A result code as the page sees it: the decimal code and its message.
 */
public interface Result {
    String getCode();

    String getMessage();
}
