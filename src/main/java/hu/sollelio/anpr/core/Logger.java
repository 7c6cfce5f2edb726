/*
 * Accepts text log messages through three methods that differ only in name.
 */
package hu.sollelio.anpr.core;

public interface Logger 
{	
	public void anprLogI(String message);
	
	public void anprLogW(String message);
	
	public void anprLogE(String message);
}
