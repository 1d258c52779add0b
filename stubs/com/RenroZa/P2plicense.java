/*
 * Stand-in for the P2P licence server's check (a licence server is not rebuilt here). It always
 * refuses: the result is negative, and the live screens react to that as their code says.
 */
package com.RenroZa;

public class P2plicense {
	public static int Getp2pLicense() {
		return -1;
	}
}
