/*
 * A plain stand-in for the Vungle 5.x SDK's play options (no registry serves that SDK): the
 * library plays with the defaults.
 */
package com.vungle.warren;

public class AdConfig {
}
