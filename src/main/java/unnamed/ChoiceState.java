/*
 * Holds which button value counts as choice A and which as choice B for the confirm dialogs; each
 * setter returns the value it stored.
 */
package unnamed;

public class ChoiceState {
    private static int choiceA = 0;
    private static int choiceB = 1;

    public static int setChoiceA(int value) {
        choiceA = value;
        return (value);
    }

    public static int setChoiceB(int value) {
        choiceB = value;
        return (value);
    }

    public static int getChoiceA() {
        return (choiceA);
    }

    public static int getChoiceB() {
        return (choiceB);
    }
}
