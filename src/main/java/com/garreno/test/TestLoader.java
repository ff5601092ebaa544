/*
 * Holds no state; testResponce only prints one fixed line to standard output.
 */
package com.garreno.test;

public class TestLoader {

	public void testResponce() {
	
		System.out.println("responce a.........");
	}
}
