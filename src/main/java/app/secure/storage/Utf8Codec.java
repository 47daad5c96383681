package app.secure.storage;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

class Utf8Codec {
	private static final String CHARSET_NAME = "UTF-8";

	static byte[] encodeUtf8(char[] chars) {
		CharBuffer charBuffer = CharBuffer.wrap(chars);
		Charset charset = Charset.forName(CHARSET_NAME);
		ByteBuffer byteBuffer = charset.encode(charBuffer);
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
		Arrays.fill(charBuffer.array(), '\u0000'); // Clear sensitive data
		Arrays.fill(byteBuffer.array(), (byte) 0); // Clear sensitive data
		return bytes;
	}

	static char[] decodeUtf8(byte[] bytes) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		Charset charset = Charset.forName(CHARSET_NAME);
		CharBuffer charBuffer = charset.decode(byteBuffer);
		char[] chars = Arrays.copyOfRange(charBuffer.array(), charBuffer.position(), charBuffer.length());
		Arrays.fill(charBuffer.array(), '\u0000'); // Clear sensitive data
		Arrays.fill(byteBuffer.array(), (byte) 0); // Clear sensitive data
		return chars;
	}
}
