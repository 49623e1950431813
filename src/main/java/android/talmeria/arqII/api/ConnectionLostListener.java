/*
 * Callback with one method that signals the connection was lost.
 */
package android.talmeria.arqII.api;

public interface ConnectionLostListener {
	void onConnectionLost();
}
