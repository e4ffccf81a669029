/*
 * Abstract base exposing only a name and a long last-say value, leaving storage to subclasses.
 */
package com.meldevo.model;

public abstract class RecentElement{ // 抽象类

    public abstract String getName() ;
	
	public abstract void setName(String name);

    public abstract long getLastSay();

    public abstract void setLastSay(long lastSay);

}
