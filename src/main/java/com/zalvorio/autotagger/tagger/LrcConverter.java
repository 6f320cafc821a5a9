/*
 * Turns timed lyric lines into LRC text and strips LRC timestamps back out to leave plain lyrics,
 * using static methods with no shared state. main prints three sample conversions to standard
 * output.
 */
package com.zalvorio.autotagger.tagger;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class LrcConverter {

    /**
     * Immutable pairing of a start time in milliseconds with its text; because the class is
     * private, only this class can build instances.
     */
    private static class LyricsLine {
        private final long timestampMs;
        private final String lyricText;

        public LyricsLine(long timestampMs, String lyricText) {
            this.timestampMs = timestampMs;
            this.lyricText = lyricText;
        }

        public long getTimestampMs() {
            return timestampMs;
        }

        public String getLyricText() {
            return lyricText;
        }
    }

    /**
     * A null or empty list gives "", lines with null text are dropped, and each written line ends
     * with "\n".
     */
    public static String convertToLrcFormat(List<LyricsLine> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        StringBuilder lrcBuilder = new StringBuilder();
        for (LyricsLine line : lines) {
            long ms = line.getTimestampMs();
            String text = line.getLyricText();

            if (text == null) {
                continue;
            }

            // Worked through for 34200 ms: 34 seconds, 0 minutes and (200 / 10) = 20 hundredths,
            // giving "[00:34.20]". Integer division floors, so 44675 ms gives 67 hundredths, the
            // same as 44670.
            long seconds = (ms / 1000);
            long minutes = seconds / 60;
            seconds %= 60;
            long fractionalSeconds = (ms % 1000) / 10;

            // Locale.US keeps the digits ASCII whatever the device locale is. Minutes wider than
            // two digits, from 6000000 ms upward, are printed in full.
            lrcBuilder.append(String.format(Locale.US, "[%02d:%02d.%02d]", minutes, seconds, fractionalSeconds))
                    .append(text)
                    .append("\n");
        }
        return lrcBuilder.toString();
    }

    /**
     * Running it prints the four lines of the first list, then '' for the empty list, then the
     * third list with its null-text line left out.
     */
    public static void main(String[] args) {
        List<LyricsLine> linesList1 = List.of( // Java 9+ List.of
                new LyricsLine(34200, "Through oblivion I charge"),
                new LyricsLine(37140, "So follow my way"),
                new LyricsLine(39400, "When I'm not leading anyone"),
                new LyricsLine(44670, "Open and frayed")
                // Fractional part of ms being truncated/floored
        );
        String lrcString1 = convertToLrcFormat(linesList1);
        System.out.println("---- LRC Output ----");
        System.out.println(lrcString1);

        // An empty list takes the early return and yields "".
        List<LyricsLine> linesList2 = Collections.emptyList();
        String lrcString2 = convertToLrcFormat(linesList2);
        System.out.println("---- Empty LRC Output ----");
        System.out.println("'" + lrcString2 + "'");

        List<LyricsLine> linesList3 = List.of(
                new LyricsLine(1000, "First line"),
                new LyricsLine(2000, null),
                new LyricsLine(3000, "Third line")
        );
        String lrcString3 = convertToLrcFormat(linesList3);
        System.out.println("---- LRC With Null Skipped ----");
        System.out.println(lrcString3);
    }
    /**
     * Returns the text of every line that is exactly one timestamp followed by lyrics, one per
     * output line; null or blank input gives "". Lines that do not match, such as "[ar:Name]" tags
     * or timestamps with one-digit minutes, are dropped.
     */
    public static String getPlainLyricFromLrc(String synchronisedLyric){
        if (synchronisedLyric == null || synchronisedLyric.trim().isEmpty()) {
            return "";
        }
        StringBuilder plainLyricsBuilder = new StringBuilder();
        String[] lines = synchronisedLyric.split("\n");
        // Regex to capture mm:ss.frac and the rest of the line
        // Group 1: minutes, Group 2: seconds, Group 3: fractional part, Group 4: lyric text
        Pattern pattern = Pattern.compile("\\[(\\d{2}):(\\d{2})[.:](\\d{2,3})\\](.*)");

        for (String line : lines) {
            // Trimming first lets indented lines, and lines ending in the "\r" left by CRLF input,
            // still match; "[01:02.345] Hello " yields "Hello".
            Matcher matcher = pattern.matcher(line.trim());
            if (matcher.matches()) {
                try {
                    String lyricText = matcher.group(4).trim();
                    // A timestamped line with no text adds an empty line, so blank lines in the
                    // lyrics are kept.
                    plainLyricsBuilder.append(lyricText).append("\n");

                } catch (NumberFormatException e) {
                    Timber.w(e, "SYLT_FRAME: Could not parse timestamp in LRC line: %s", line);
                }
            }
        }
        return plainLyricsBuilder.toString();
    }
}
