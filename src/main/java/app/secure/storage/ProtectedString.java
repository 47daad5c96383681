/*
 * Holds secret text as a char array so it can be overwritten by wipe. The char[] constructor keeps
 * the caller's own array, so wiping also overwrites it.
 */
package app.secure.storage;

public class ProtectedString {
	private char[] data;

	public ProtectedString(String data) {
		this.data = data.toCharArray();
	}

	public ProtectedString(char[] data) {
		this.data = data;
	}

	public char[] getChars() {
		return data;
	}

	public String asString() {
		if (data == null) {
			return null;
		}
		return new String(data);
	}

	public void wipe() {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				data[i] = 'x';
			}
			this.data = null;
		}
	}

	public int length() {
		return data == null ? 0 : data.length;
	}
}
