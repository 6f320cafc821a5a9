// Stand-in for the fpcalc library's FpcalcParams (com.lalilu.fpcalc): no registry serves it.
package com.lalilu.fpcalc;

public class FpcalcParams {

	final String path;
	final int length;
	final boolean raw;
	final boolean signed;
	final int algorithm;

	/** fd: an open file descriptor or -1; this stand-in always reads path. length: seconds of audio to use. */
	public FpcalcParams(int fd, String path, int length, boolean raw, boolean signed, int algorithm) {
		this.path = path;
		this.length = length;
		this.raw = raw;
		this.signed = signed;
		this.algorithm = algorithm;
	}
}
