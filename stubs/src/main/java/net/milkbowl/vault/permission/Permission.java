// Stand-in for Vault's permission service, as a bare type.
package net.milkbowl.vault.permission;

public interface Permission {
}
