/* Stand-in for Sable's SubLevel: the common type of a physics craft on either side. */
package dev.ryanhcode.sable.sublevel;

public abstract class SubLevel {
}
