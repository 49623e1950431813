/*
 * Checked exception that carries only a message string.
 */
package android.talmeria.arqII.api;

public class WtDataException extends Exception {
	public WtDataException(String message) {
		super(message);
	}
}
