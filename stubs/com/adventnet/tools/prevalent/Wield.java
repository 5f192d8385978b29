// Stand-in for the maker's licence manager: an installation without a licence, the free edition ("F").
package com.adventnet.tools.prevalent;

public class Wield {

    private static final Wield INSTANCE = new Wield();

    public static Wield getInstance() {
        return INSTANCE;
    }

    /** The licence type: this installation holds no licence, so it runs as the free edition. */
    public String getUserType() {
        return "F";
    }
}
