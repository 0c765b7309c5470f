/*
 * Empty final class with no fields, methods or behaviour of its own.
 */
package co.talravio.DataVaultPasswordManager;

public final class IapActivity$$ExternalSyntheticBackport0 {
}
