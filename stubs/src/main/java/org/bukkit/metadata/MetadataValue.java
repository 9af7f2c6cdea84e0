// Stand-in for Bukkit's MetadataValue, not the real API.
package org.bukkit.metadata;

public interface MetadataValue {

	boolean asBoolean();
}
