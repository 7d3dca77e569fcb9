/* Stand-in for the Paper server API (stubs/): only what Kode and the stand-in server call. */
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH, GENERIC_MOVEMENT_SPEED
}
