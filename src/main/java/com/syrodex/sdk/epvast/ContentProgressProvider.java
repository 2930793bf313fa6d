/*
 * Adds nothing to EPAdProgressProvider; it only renames that type here.
 */
package com.syrodex.sdk.epvast;

import com.syrodex.sdk.epvast.player.EPAdProgressProvider;

interface ContentProgressProvider extends EPAdProgressProvider
{
}
