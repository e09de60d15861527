/*
 * Contract for checking entered text before a text dialog accepts it.
 */
package app.dialogs;

public interface TextValidator {
    boolean validate(String text);
}
