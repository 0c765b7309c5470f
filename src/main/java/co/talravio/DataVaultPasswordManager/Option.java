/*
 * Holds one option as a name with its string value.
 */
package co.talravio.DataVaultPasswordManager;

public class Option {

    public Option() {
    }

    String name;
    String value;
}
