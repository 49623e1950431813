package android.talmeria.arqII.api;

/**
 * The link to the terminal, implemented by the app (Bluetooth, audio, USB) and handed to
 * WtDevContrl.initDev.
 */
public interface DataTransmit {
	/**
	 * Sends one wire frame.
	 * @return 0 when sent
	 */
	int _arq_send_frame(byte[] frame);

	/**
	 * @return the bytes that arrived since the last call, or null when none did
	 */
	byte[] _arq_receive_frame();
}
