// Stand-in for the fpcalc library's FpcalcResult (com.lalilu.fpcalc): no registry serves it.
package com.lalilu.fpcalc;

public class FpcalcResult {

	private final String fingerprint;
	private final long sourceDurationMs;

	FpcalcResult(String fingerprint, long sourceDurationMs) {
		this.fingerprint = fingerprint;
		this.sourceDurationMs = sourceDurationMs;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public long getSourceDurationMs() {
		return sourceDurationMs;
	}
}
