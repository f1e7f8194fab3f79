/*
 * Holds one boolean, fixed at construction; there is no setter.
 */
package com.galvador.syncdroid;

public class FlagHolder {
	
	private boolean value;
	
	public FlagHolder(boolean value) {
		this.value = value;
	}
	
	public boolean getValue() {
		return this.value;
	}
}
