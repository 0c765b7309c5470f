/*
 * Declares two no-argument callbacks, both returning nothing, for implementing classes to provide.
 */
package co.talravio.DataVaultPasswordManager;

public interface onFragmentEventListener {
	public void saveEvent();
	public void saveEventAndRefresh();
}
