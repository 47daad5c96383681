/*
 * Root of the token XML: a Tokens element in the given namespace whose single required Temp child
 * leads to the email verification settings.
 */
package com.hp.eprint.cloud.data.auth;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "Tokens")
@Namespace(reference = "http://www.hp.com/schemas/imaging/con/cloud/onramp/2009/12/20")
public class Tokens {

    @Element(name = "Temp")
    private Temp mTemp;

    public Temp getTemp() {
        return mTemp;
    }

    public void setTemp(Temp temp) {
        mTemp = temp;
    }
}
