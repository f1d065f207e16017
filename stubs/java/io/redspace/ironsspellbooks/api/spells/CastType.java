// Stand-in for the spell add-on's cast type.
package io.redspace.ironsspellbooks.api.spells;

public enum CastType { INSTANT }
