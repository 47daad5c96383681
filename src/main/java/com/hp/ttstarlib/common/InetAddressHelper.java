package com.hp.ttstarlib.common;

import android.text.TextUtils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Static helpers that turn user or record strings into URLs, MAC strings and InetAddress objects;
 * each returns null rather than throwing on bad input.
 */
public class InetAddressHelper
{

    /**
     * Helper method for parsing a URL string and returning the URL, otherwise Null is returned.
     *
     * @param address URL string to parse.
     * @return URL, Null if string contains a malformed URL.
     */
    public static URL getValidatedServerAddress(String address)
    {
        URL url = null;
        if (TextUtils.isEmpty(address))
        {
            //Do nothing or handle empty string case.
        }
        else
        {
            String server = address.trim();

            //Force the TLS call by doing the string replacement.
            if (server.contains("http://"))
            {
                server = server.replace("http", "https");
            }

            // We know now we dont have a null url, lets try parsing these guys!
            try
            {
                //Cast the string into a URL.
                url = new URL(server);
            }
            catch (MalformedURLException mUrle)
            {
                mUrle.printStackTrace();

                // A bare host with no scheme lands here; only literal IPv4 or IPv6 hosts are
                // retried with an https scheme, anything else yields null.
                try
                {
                    if (InetAddressUtils.isIPv4Address(server))
                    {
                        url = new URL("https://" + server);
                    }
                    else if (InetAddressUtils.isIPv6Address(server))
                    {
                        url = new URL("https", server, "");
                    }
                    else
                    {
                        return null;
                    }
                }
                catch (MalformedURLException mUrle2)
                {
                    // url is still null at this point, so this returns null.
                    return url;
                }
            }

            // A URL can parse yet fail URI syntax rules (for example spaces), so such inputs are
            // rejected as null.
            try
            {
                //Convert the URL to a URI to check syntax (Will throw an exception if there is a problem).
                url.toURI();
            }
            catch (URISyntaxException use)
            {
                url = null;
            }
        }

        return url;
    }

    /**
     * Helper method for validating a MAC address. A delimited MAC is returned as given, an undelimited one
     * is formatted to have dash delimiters, otherwise Null is returned.
     *
     * @param macAddr MAC addresses.
     * @return Valid MAC, Null if there is a problem.
     */
    public static String getValidatedMacAddr(String macAddr)
    {
        String result = null;

        if (TextUtils.isEmpty(macAddr))
        {
            //Do nothing or handle empty string case.
        }
        else
        {
            String tempMac = macAddr.trim();

            //A MAC address is 6 bytes: 17 characters with delimiters, 12 without.
            if (tempMac.length() == 17)
            {
                //make sure the MAC address has only : delimiters and only hex digits.
                Pattern pattern = Pattern.compile("(([[0-9][a-f][A-F]]){2}:){5}([[0-9][a-f][A-F]]){2}");
                Matcher matcher = pattern.matcher(tempMac);

                if (matcher.matches())
                {
                    // Delimited input is returned unchanged, so its case and delimiter style (':'
                    // or '-') are kept.
                    result = tempMac;
                }
                else
                {
                    //otherwise accept only - delimiters and only hex digits.
                    Pattern dashPattern = Pattern.compile("(([[0-9][a-f][A-F]]){2}-){5}([[0-9][a-f][A-F]]){2}");
                    Matcher dashMatcher = dashPattern.matcher(tempMac);

                    if (dashMatcher.matches())
                    {
                        result = tempMac;
                    }
                }
            }
            else if (tempMac.length() == 12)
            {
                //make sure the MAC address have only hex digits (no special char's).
                Pattern pattern = Pattern.compile("([[0-9][a-f][A-F]]){12}");
                Matcher matcher = pattern.matcher(tempMac.toString());

                if (matcher.matches())
                {
                    char[] chars = tempMac.toCharArray();
                    StringBuilder hex = new StringBuilder();

                    int i = 0;
                    int length = chars.length;

                    //Process the byte count, add a dash '-' every two bytes.
                    for (; i < length; i++)
                    {
                        hex.append(chars[i]);
                        hex.append(chars[++i]);

                        //Add a '-'.
                        if (i < length - 1)
                        {
                            hex.append("-");
                        }
                    }
                    result = hex.toString();
                }
            }
        }
        return result;
    }


    /**
     * This method creates an InetAddress given an ipv4 literal.  It utilizes a simple regex
     * to validate the string provided.  If string is not ipv4, it will return null.
     *
     * @param ipLiteral String containing IPv4 literal.
     * @return InetAddress or Null
     */
    public static InetAddress getIPv4(final String ipLiteral)
    {
        InetAddress ia = null;
        if (TextUtils.isEmpty(ipLiteral))
        {
            //Do nothing or handle empty string case.
        }
        else
        {
            //test the string is the right format.
            Pattern pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
            Matcher matcher = pattern.matcher(ipLiteral);

            // The regex allows 999, so each part is range-checked below.
            if (matcher.matches())
            {
                String[] ipLiteralArray = ipLiteral.split("\\.");

                if (ipLiteralArray.length == 4)
                {
                    // Each octet must be 0..255; any null fails the whole address.
                    Integer ia1 = testV4String(ipLiteralArray[0]);
                    Integer ia2 = testV4String(ipLiteralArray[1]);
                    Integer ia3 = testV4String(ipLiteralArray[2]);
                    Integer ia4 = testV4String(ipLiteralArray[3]);

                    if ((ia1 != null) && (ia2 != null) && (ia3 != null) && (ia4 != null))
                    {
                        byte ipBytes[] = new byte[4];
                        // byteValue wraps values above 127 to negative bytes (200 becomes -56),
                        // which is the raw bit pattern InetAddress expects.
                        ipBytes[0] = ia1.byteValue();
                        ipBytes[1] = ia2.byteValue();
                        ipBytes[2] = ia3.byteValue();
                        ipBytes[3] = ia4.byteValue();
                        ia = getInetAddress(ipBytes);
                    }
                }
            }
        }
        return ia;
    }

    // very simple test of a number in a string, it must be 0 to 255, anything else is bad.
    private static Integer testV4String(final String ipV4String)
    {
        Integer value = null;
        int testInt = 0;
        try
        {
            testInt = Integer.parseInt(ipV4String);
            if ((testInt >= 0) && (testInt <= 255))
            {
                value = Integer.valueOf(testInt);
            }
        }
        catch (NumberFormatException nfe)
        {
            //Not a number, null is returned.
        }
        // Null means the part was not a number or was outside 0..255.
        return value;
    }

    /**
     * This method creates an InetAddress given an ipv6 literal.  It utilizes a simple regex
     * to validates the string and parse it accordingly.
     *
     * @param ipLiteral String containing IPv6 literal.
     * @return InetAddress or Null
     */
    public static InetAddress getIPv6(final String ipLiteral)
    {
        InetAddress ia = null;

        if (TextUtils.isEmpty(ipLiteral))
        {
            //Do nothing or handle empty string case.
        }
        else
        {
            //trim off white spaces, these can affect the outcome (since we look for ':' first) and the destination ie. ::1 is loopback.
            String ipLiteralTrim = ipLiteral.trim();

            if (ipLiteralTrim.equals("::"))
            {
                //no point creating an InetAddress the hard way, just create it!
                byte[] ipBytes =
                {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                };
                ia = getInetAddress(ipBytes);
            }
            else if (ipLiteralTrim.equals("::1"))
            {
                //no point creating an InetAddress the hard way, just create it!
                byte[] ipBytes =
                {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1
                };
                ia = getInetAddress(ipBytes);

            }
            else
            {
                // Only hex digits and ':' with length 4 to 39 pass; 39 is 8 groups of 4 digits
                // plus 7 colons. Dotted IPv4-suffix forms are rejected.
                Pattern pattern = Pattern.compile("[[0-9][abcdefABCDEF]:]{4,39}");
                Matcher matcher = pattern.matcher(ipLiteralTrim);

                if (matcher.matches())
                {
                    byte[] ipBytes =
                    {
                        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                    };

                    String[] ipLiteralArray = ipLiteralTrim.split("::");

                    // Exactly one "::" gives two parts; more than one "::" gives more parts and
                    // the input is rejected.
                    if (ipLiteralArray.length == 2) //=2 then had ::.
                    {
                        String[] ipLiteralLeftArray = TextUtils.isEmpty(ipLiteralArray[0]) ? new String[0] : ipLiteralArray[0].split(":");
                        String[] ipLiteralRightArray = ipLiteralArray[1].split(":");

                        //if :: then each section = 8 but dont blow it out! max is 8, if we are at 8, we have not used ::
                        if ((ipLiteralLeftArray.length + ipLiteralRightArray.length) < 8)
                        {
                            int badStart = 0;

                            for (int i = 0; i < ipLiteralLeftArray.length; i++)
                            {
                                badStart = updateBytes(ipLiteralLeftArray[i], ipBytes, badStart);
                            }

                            // Right-hand groups are aligned to the end; for example 2 groups start
                            // at byte 12 and fill bytes 12..15, leaving the gap as zeros.
                            badStart = 16 - (ipLiteralRightArray.length * 2);
                            for (int i = 0; i < ipLiteralRightArray.length; i++)
                            {
                                badStart = updateBytes(ipLiteralRightArray[i], ipBytes, badStart);
                            }

                            ia = getInetAddress(ipBytes);
                        }
                    }
                    else if (ipLiteralArray.length == 1) //no ::
                    {
                        String[] ipLiteralLeftArray = ipLiteralTrim.split(":");

                        // Without "::" all 8 groups must be present to fill 16 bytes.
                        if (ipLiteralLeftArray.length == 8)
                        {
                            int startDig = 0;

                            for (int i = 0; i < ipLiteralLeftArray.length; i++)
                            {
                                startDig = updateBytes(ipLiteralLeftArray[i], ipBytes, startDig);
                            }

                            ia = getInetAddress(ipBytes);
                        }
                    }
                }
            }
        }

        return ia;
    }

    //update the bytes from the strings, but we have to take care for the single digits
    private static int updateBytes(final String ipLiteral, byte[] ipBytes, int x)
    {
        // Writes one group as two bytes at offset x and returns the next offset; a group that
        // decodes to one byte is padded with a leading zero byte.
        byte[] unpackedbytes = getV6Byte(ipLiteral);

        if (unpackedbytes.length == 1)
        {
            ipBytes[x++] = 0;
            ipBytes[x++] = unpackedbytes[0];
        }
        else
        {
            ipBytes[x++] = unpackedbytes[0];
            ipBytes[x++] = unpackedbytes[1];
        }

        return x;
    }

    //gets bytes from the string.
    private static byte[] getV6Byte(final String ipLiteral)
    {
        String temp = ipLiteral;

        // Odd-length groups get a leading '0' so they decode to whole bytes: "1" becomes "01" (1
        // byte), "abc" becomes "0abc" (2 bytes).
        if ((temp.length() == 1) || (temp.length() == 3))
        {
            temp = "0" + temp;
        }

        return StringUtil.hexStringToByteArray(temp);
    }

    //create the InetAddress from the bytes.
    private static InetAddress getInetAddress(final byte[] ipBytes)
    {
        InetAddress ia = null;
        try
        {
            // getByAddress with a 4- or 16-byte array needs no DNS lookup; other lengths throw and
            // yield null.
            ia = InetAddress.getByAddress(ipBytes);
        }
        catch (UnknownHostException uhe)
        {
            uhe.printStackTrace();
        }

        return ia;
    }
}
