package priravik.server;

public interface IPoke {
	
	/*
	 * Send another test
	 */
	boolean poke();

}
