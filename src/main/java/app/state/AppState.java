/*
 * Holds one process-wide string, empty at start, through static get and set.
 */
package app.state;

public abstract class AppState {
    public static String value = "";

    public static String getValue(){
        return value;
    }

    public static void setValue(String value){
        AppState.value = value;
    }
}
