/*
 * Stand-in for the outside licence SDK (au.Authorize); not the real SDK. Mode 3 is the
 * time-limited membership that AuthManager checks, and its licence server always refuses.
 */
package au;

public class Authorize {
    public static int validDays = 31;

    public static int getMode() {
        return 3;
    }

    /**
     * The licence server's answer for this member: '0' first would mean valid. It always
     * refuses.
     */
    public static String check(String member, int a, int b) {
        return "1";
    }
}
