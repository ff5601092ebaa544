/*
 * Program entry point that builds a TestLoader and calls testResponce once.
 */
package com.garreno.test;

public class MainTest {

	public static void main(String[] args) {

		TestLoader tl = new TestLoader();
		tl.testResponce();
	}

}
