/*
 * Package-visible holder pairing long and double values with minimums, maximums and a
 * zero-initialized counter.
 */
package priravik.server;

public class GrvTable {
	int ntestspecid;
	boolean bdouble;
	long lvalue;
	double dvalue;
	long lvaluemin;
	long lvaluemax;
	double dvaluemin;
	double dvaluemax;
	int counter=0;

}
