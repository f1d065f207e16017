// Stand-in for the spell add-on's cast source.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource { MOB }
