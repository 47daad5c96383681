/*
 * Decodes a run of bytes into characters appended to a StringBuilder, treating aLength as a byte
 * count and reporting whether the whole run was decoded. The array overload wraps a slice of the
 * array in a stream and passes it to the stream overload.
 */
package com.hp.esupplies.network.MDNS.packets;

import java.io.ByteArrayInputStream;

public final class DataReadHelper
{

    public static boolean readUTF(byte[] aData, int anOffset, int aLength, StringBuilder aBuilder)
    {
        ByteArrayInputStream theStream = new ByteArrayInputStream(aData, anOffset, aLength);
        return readUTF(theStream, aLength, aBuilder);
    }

    public static boolean readUTF(ByteArrayInputStream aStream, int aLength, StringBuilder aBuffer)
    {
        // Stays false for a null stream, or when a multi-byte sequence would run past aLength; in
        // that case the builder keeps whatever was appended before the cut.
        boolean theResult = false;

        if (aStream != null)
        {
            int theIndex = 0;
            while (theIndex < aLength)
            {
                int theChar = aStream.read();
                // The top four bits of the lead byte pick the form: 0 to 7 is a single byte, 12
                // and 13 start a two-byte form, 14 starts a three-byte form, and any other value
                // starts a two-byte form built from different bits.
                switch (theChar >> 4)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        break;
                    case 12:
                    case 13:
                        if ((theIndex + 1) < aLength)
                        {
                            // For example, the bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9, the
                            // character é.
                            theChar = (theChar & 0x1f) << 6 | (aStream.read() & 0x3f);
                            theIndex++;
                        }
                        else
                            return theResult;
                        break;
                    case 14:
                        if ((theIndex + 2) < aLength)
                        {
                            theChar = (theChar & 0x0f) << 12 | (aStream.read() & 0x3f) << 6 | (aStream.read() & 0x3f);
                            theIndex += 2;
                        }
                        else
                            return theResult;
                        break;
                    default:
                        if ((theIndex + 1) < aLength)
                        {
                            theChar = (theChar & 0x3f) << 4 | (aStream.read() & 0x0f);
                            theIndex++;
                        }
                        else
                            return theResult;
                        break;
                }

                aBuffer.append((char) theChar);
                // theIndex counts bytes consumed, including the continuation bytes added above, so
                // the loop stops after exactly aLength bytes.
                theIndex++;
            }

            theResult = true;
        }

        return theResult;
    }

}
