/*
 * Adds an EPVideoAdPlayer reference to the ViewGroup holder; the player is null until setPlayer is
 * called.
 */
package com.syrodex.sdk.epvast;

import com.syrodex.sdk.epvast.player.EPVideoAdPlayer;

public class EPRFMAdDisplayContainer extends AdContainer{

	private EPVideoAdPlayer player;
	
	public EPRFMAdDisplayContainer() {
		super();
	}
	
	
	
	public EPVideoAdPlayer getPlayer() {
		return player;
	}


	public void setPlayer(EPVideoAdPlayer player) {
		this.player = player;
	}
	
	

}
