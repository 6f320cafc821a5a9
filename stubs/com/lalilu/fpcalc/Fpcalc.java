// Stand-in for the fpcalc library's Fpcalc object (com.lalilu.fpcalc): no registry serves it.
// It runs Chromaprint's fpcalc command (Debian package libchromaprint-tools) on the file.
package com.lalilu.fpcalc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class Fpcalc {

	public static final Fpcalc INSTANCE = new Fpcalc();

	private Fpcalc() {
	}

	public FpcalcResult calc(FpcalcParams params) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add("fpcalc");
		cmd.add("-length");
		cmd.add(String.valueOf(params.length));
		cmd.add("-algorithm");
		cmd.add(String.valueOf(params.algorithm));
		if (params.raw) cmd.add("-raw");
		if (params.signed) cmd.add("-signed");
		cmd.add(params.path);
		Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String duration = null, fingerprint = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("DURATION=")) duration = line.substring(9);
				else if (line.startsWith("FINGERPRINT=")) fingerprint = line.substring(12);
			}
		}
		int exit = process.waitFor();
		// fpcalc may exit non-zero on a decoding error at the end of a file yet still print a result.
		if (duration == null || fingerprint == null)
			throw new IOException("fpcalc failed (exit " + exit + ") on " + params.path);
		return new FpcalcResult(fingerprint, Math.round(Double.parseDouble(duration) * 1000));
	}
}
