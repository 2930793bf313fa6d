/*
 * Marks where an ad break falls in the content, as a position plus a time.
 */
package com.syrodex.sdk.epvast;

public class CuePoint {
	
	public enum Position
	{
		PRE_ROLL,
		MID_ROLL,
		POST_ROLL
	}
	
	private Position position;
	private int cuePointTime;
	
	public CuePoint( Position position) {
                super();
                this.position = position;
              
    }
	
	public CuePoint(int cuePointTime) {
        super();
        // Times at or below zero mean PRE_ROLL and anything else MID_ROLL; this constructor never
        // gives POST_ROLL, and the position constructor leaves the time at 0.
        if(cuePointTime <= 0)
        {
        	this.position = Position.PRE_ROLL;
        }
        else
        {
            this.position = Position.MID_ROLL;      	
        }

        this.cuePointTime = cuePointTime;
    }

    public Position getPosition() {
        return position;
    }

    public int getCuePointTime() {
        return cuePointTime;
    }

}
