package com.zalvorio.autotagger.tagger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v23Frame;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Frame;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodySYLT;

import timber.log.Timber;

/**
 * This converts between LRC text and ID3v2 SYLT frames. All methods are static and keep no state
 * between calls.
 */
public class SyncLyricsParserAndWriter {



    // Regex to match LRC timestamp format: [mm:ss.xx], [mm:ss.xxx] or [mm:ss:xx], followed by the lyric text
    private static final Pattern SYNC_LYRICS_PATTERN =
            Pattern.compile("\\[(\\d{2}):(\\d{2})[.:](\\d{2,3})\\](.*)");

    // Shared list of synchronized lyrics lines
    public static List<SyncLyricsParserAndWriter.LyricsLine> syncLyricsList = new ArrayList<>();

    /**
     * This modifies and returns the same tag. It returns null only when the tag is null. Errors
     * are logged and swallowed, so a non-null return does not mean a frame was written.
     */
    public static Tag addSyncedLyrics(Tag tag, String lrcLyricsString) {
        // Parsing happens first. Null or blank LRC yields an empty list, so the frame is still
        // built, just with no entries.
        List<LyricsLine> lyricsList = parseLrcLyrics(lrcLyricsString);

        try {

            if (tag == null) {
                Timber.e("SYLT_FRAME: Tag object is null. Cannot add synced lyrics.");
                return null; // Exit if tag is fundamentally null
            }

            // SYLT frame should ideally be unique. Remove existing SYLT frames to prevent duplicates.
            tag.deleteField("SYLT");

            if (tag instanceof ID3v24Tag || tag instanceof ID3v23Tag) {
                AbstractID3v2Frame syltFrame = null;
                FrameBodySYLT frameBody = new FrameBodySYLT();

                Charset lyricsCharset;
                try{
                    lyricsCharset = Charset.forName("UTF-8"); // Prefer UTF-8 if supported

                }catch (UnsupportedCharsetException e){
                    lyricsCharset = StandardCharsets.UTF_8;
                }

                // Encoding 3 must agree with the charset used for the text and with the single
                // zero terminator. On reading, encoding 3 selects UTF-8 and one-byte termination.
                byte textEncoding = 3; // 0 = ISO-8859-1, 1 = UTF-16, 3 = UTF-8

                frameBody.setObjectValue("TextEncoding", textEncoding);
                // The language is always written as "eng", whatever the lyrics are.
                frameBody.setObjectValue("Language", "eng");
                // 2 = absolute time in milliseconds
                frameBody.setObjectValue("TimeStampFormat", 2);
                // 1 = lyrics, 0 = other
                frameBody.setObjectValue("contentType", 1);
                frameBody.setObjectValue("Description", "");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                try{

                    for(SyncLyricsParserAndWriter.LyricsLine line : lyricsList){

                        String text = line.getLyricText();
                        long timestamp = line.getTimestampMs();

                        if(text == null) text = "";

                        dos.write(text.getBytes(lyricsCharset));
                        // There is one terminator byte, which matches UTF-8. UTF-16 encodings
                        // would need two.
                        dos.writeByte(0);
                        // Each entry is written as 4 bytes, big-endian. The largest LRC time the
                        // parser accepts is [99:99.999] = 6,039,999 ms, which fits an int.
                        dos.writeInt((int)timestamp);

                    }
                    dos.flush();
                    // If building fails, setLyrics is skipped, but the frame is still added with
                    // the body's remaining fields.
                    frameBody.setLyrics(baos.toByteArray());

                }catch (IOException e){
                    Timber.e(e, "SYLT_FRAME: IOException while building lyrics byte array.");
                }finally{
                    try {
                        dos.close();
                    } catch (IOException e) {
                        // Ignore close exception
                    }
                }



                // The frame class must match the tag version it is added to.
                if(tag instanceof ID3v24Tag){
                    syltFrame = new ID3v24Frame("SYLT");
                }else{ // ID3v23Tag
                    syltFrame = new ID3v23Frame("SYLT");
                }

                syltFrame.setBody(frameBody);
                tag.setField(syltFrame);
                Timber.d("SYLT_FRAME: SYLT frame constructed and added to %s", tag.getClass().getSimpleName());
                Timber.w("SYLT_FRAME: SYLT lyrics data was empty or failed to build.");



            }else{
                Timber.w("SYLT_FRAME: Tag is not ID3v2.4 or ID3v2.3. Actual tag type: %s", tag.getClass().getSimpleName());
            }

            Timber.d("SYLT_FRAME: Synchronized lyrics writing process completed.");

        }catch (Exception e){
            Timber.e(e, "SYLT_FRAME: Error processing audio file or lyrics for SYLT writing.");
        }

        return tag;
    }

    /**
     * Parses a string containing LRC formatted lyrics into a list of LyricsLine objects.
     * Each LyricsLine object represents a timestamped line of lyrics.
     *
     * @param lrcData The string containing the LRC lyrics.
     * @return A list of LyricsLine objects, in input order.
     * Returns an empty list if the input data is null, empty, or unparseable.
     */
    public static List<SyncLyricsParserAndWriter.LyricsLine> parseLrcLyrics(String lrcData) {
        List<SyncLyricsParserAndWriter.LyricsLine> lyricsList = new ArrayList<>();

        if (lrcData == null || lrcData.trim().isEmpty()) {
            return lyricsList; // Return empty list
        }

        // Only "\n" splits lines; any '\r' is removed later by trim.
        String[] lines = lrcData.split("\n"); // Split by newline character

        for (String line : lines) {
            // Trimming strips a trailing '\r', so CRLF input still matches. Lines that don't
            // match, such as [ar:...] headers, are skipped without a log. With several leading
            // stamps, only the first is used and the rest stay in the text.
            Matcher matcher = SYNC_LYRICS_PATTERN.matcher(line.trim());

            if (matcher.matches()) {
                try {
                    int mm = Integer.parseInt(matcher.group(1)); // Minutes
                    int ss = Integer.parseInt(matcher.group(2)); // Seconds
                    String fraction = matcher.group(3);       // Milliseconds (as string)

                    // Handle milliseconds that might be 2 or 3 digits
                    // If 2 digits (e.g., .xx), assume it's hundredths of a second, convert to ms.
                    // If 3 digits (e.g., .xxx), parse as ms directly.
                    int fractionMs;
                    // Two digits mean hundredths, so "50" becomes 500 ms and [00:02.50] becomes
                    // 2500 ms.
                    if (fraction.length() == 2) {
                        fractionMs = Integer.parseInt(fraction) * 10; // Convert hundredths to milliseconds
                    } else {
                        fractionMs = Integer.parseInt(fraction);     // Treat as is (already milliseconds)
                    }

                    String text = matcher.group(4).trim();  // The lyric text

                    // Calculate total timestamp in milliseconds
                    long timestampMs = (mm * 60 * 1000) + (ss * 1000) + fractionMs;
                    lyricsList.add(new SyncLyricsParserAndWriter.LyricsLine(timestampMs, text));

                } catch (NumberFormatException e) {
                    Timber.w(e, "SYLT_FRAME: Could not parse timestamp in LRC line: %s",line);
                }
            }
        }

        return lyricsList;
    }

    /**
     * This returns an empty list for a null tag, for non-ID3v2 tags, or when no SYLT frame exists.
     * Only the first SYLT frame is read. Entries parsed before an error are returned.
     */
    public static List<LyricsLine> readSyltFrame(Tag tag) {
    List<LyricsLine> lyricsLines = new ArrayList<>();

    if (tag == null) {
        Timber.e("SYLT_READER: Tag is null, cannot read SYLT frame.");
        return lyricsLines;
    }

    Timber.d("SYLT_READER: Tag object class: %s", tag.getClass().getName());

    if (tag instanceof AbstractID3v2Tag) {
        AbstractID3v2Tag id3v2Tag = (AbstractID3v2Tag) tag;
        List<AbstractID3v2Frame> syltCapableFrames = new ArrayList<>();


        Iterator<TagField> iterator = id3v2Tag.getFields();
        while (iterator.hasNext()) {
            TagField field = iterator.next();
            if (field instanceof AbstractID3v2Frame) {
                syltCapableFrames.add((AbstractID3v2Frame) field);
            }
        }

        List<AbstractID3v2Frame> syltFrames = new ArrayList<>();
        for (AbstractID3v2Frame frame : syltCapableFrames) {
            if (frame.getId().equals("SYLT")) {
                syltFrames.add(frame);
            }
        }


        if (syltFrames.isEmpty()) {
            Timber.d("SYLT_READER: No SYLT frame found in the ID3 tag.");
        } else {
            // We assume only one SYLT field per file, so take the first one found.
            AbstractID3v2Frame syltFrame = syltFrames.get(0);

            if(!(syltFrame.getBody() instanceof FrameBodySYLT)){
                Timber.e("SYLT_READER: Found a frame with SYLT ID, but its body is not FrameBodySYLT.");
                return lyricsLines;
            }

            FrameBodySYLT syltBody = (FrameBodySYLT) syltFrame.getBody();

            // The encoding byte decides both the charset and whether text ends with one or two
            // zero bytes.
            byte textEncodingByte = ((Number)syltBody.getObjectValue("TextEncoding")).byteValue();


            Charset lyricsCharset = determineCharsetForReading(textEncodingByte);
            boolean isUnicodeNullTerminated = isUnicodeNullTerminator(textEncodingByte);

            byte[] rawLyrics = syltBody.getLyrics();
            if (rawLyrics == null || rawLyrics.length == 0) {
                Timber.d("SYLT_READER: SYLT frame body contains no lyrics data.");
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(rawLyrics);

                try {
                    // Each record is text, then a terminator of one or two zero bytes, then a
                    // 4-byte timestamp.
                    while (buffer.hasRemaining()) {
                        ByteArrayOutputStream textBaos = new ByteArrayOutputStream();
                        byte b;

                        while (buffer.hasRemaining()) {
                            b = buffer.get();
                            if (isUnicodeNullTerminated) {
                                // The terminator starts only on a two-byte boundary of the text,
                                // so a zero byte of a character is never taken for it.
                                if (b == 0 && textBaos.size() % 2 == 0) {
                                    // Check for the second null byte for a double null terminator
                                    if (buffer.hasRemaining() && buffer.get(buffer.position()) == 0) { // Peek next byte
                                        buffer.get(); // Consume second null
                                        break; // End of lyric text
                                    } else {
                                        // Single null in the middle of text: treat it as part of the string.
                                        textBaos.write(b);
                                    }
                                } else {
                                    textBaos.write(b);
                                }
                            } else { // Single null terminator
                                if (b == 0) {
                                    break; // End of lyric text
                                }
                                textBaos.write(b);
                            }
                        }

                        String lyricText = new String(textBaos.toByteArray(), lyricsCharset);

                        // If fewer than 4 bytes follow the text, that trailing text is dropped and
                        // parsing ends. Lines already read are kept.
                        if (buffer.remaining() < 4) {
                            Timber.w("SYLT_READER: Not enough bytes remaining for timestamp. Ending parse at line: %s", lyricText);
                            break;
                        }

                        // DataOutputStream.writeInt writes big-endian, and ByteBuffer defaults to
                        // big-endian, so writer and reader agree.
                        long timestampMs = buffer.getInt();
                        lyricsLines.add(new LyricsLine(timestampMs, lyricText));
                    }
                } catch (Exception e) { // Catch any other unexpected errors during buffer parsing
                    Timber.e(e, "SYLT_READER: Error parsing SYLT data.");
                }

                Timber.d("SYLT_READER: Tag object class: %s", tag.getClass().getName());
            }
        }
    } else if (tag instanceof ID3v1Tag) {
        Timber.d("SYLT_READER: Tag is an ID3v1Tag. SYLT frames are not supported in ID3v1.");
    } else {
        Timber.w("SYLT_READER: Tag is not a recognized ID3v2 tag type. Actual type: %s", tag.getClass().getName());
    }

    return lyricsLines;
}

    /**
     * The mapping is 0 to ISO-8859-1, 1 to UTF-16 using its BOM, 2 to UTF-16BE and 3 to UTF-8. Any
     * other value falls back to ISO-8859-1.
     */
    private static Charset determineCharsetForReading(byte encoding) {
        try { // Keep try-catch in case Charset.forName fails
            switch (encoding) {
                case 0: // ISO-8859-1
                    return Charset.forName("ISO-8859-1");
                case 1: // UTF-16 with BOM
                    return StandardCharsets.UTF_16; // Endianness taken from the BOM, big-endian if missing.
                case 2: // UTF-16BE (explicitly)
                    return Charset.forName("UTF-16BE");
                case 3: // UTF-8
                    return Charset.forName("UTF-8");
                default:
                    Timber.w("SYLT_READER: Unknown SYLT text encoding byte: %s. Defaulting to ISO-8859-1 for reading.",encoding);
                    return StandardCharsets.ISO_8859_1; // Fallback
            }
        } catch (UnsupportedCharsetException e) {
            // This should ideally not happen for standard ISO-8859-1, UTF-8, UTF-16.
            Timber.e(e, "SYLT_READER: Critical: Standard charset missing. Defaulting to ISO-8859-1.");
            return StandardCharsets.ISO_8859_1;
        }
    }

    // Utility to convert list of LyricsLine back to a single LRC formatted string
    public static String convertToLrcFormat(List<LyricsLine> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        StringBuilder lrcBuilder = new StringBuilder();
        for (LyricsLine line : lines) {
            long ms = line.getTimestampMs();
            String text = line.getLyricText();
            if (text == null) continue; // Skip lines with no text

            long minutes = (ms / 1000) / 60;
            long seconds = (ms / 1000) % 60;
            // LRC uses hundredths of a second (.xx)
            long hundredths = (ms % 1000) / 10;

            lrcBuilder.append(String.format(Locale.US, "[%02d:%02d.%02d]", minutes, seconds, hundredths)).append(text).append("\n");
        }
        return lrcBuilder.toString();
    }

    public static void main(String [] args){
        File file = new File("test_sylt.mp3"); // Replace with your test file
        try {
            if (!file.exists()) {
                Timber.i("Test file not found, skipping write test. Create a dummy mp3 named test_sylt.mp3");
                return;
            }
            AudioFile audioFile = AudioFileIO.read(file);
            Tag tag = audioFile.getTagOrCreateAndSetDefault();

            Timber.d("--- TESTING SYLT WRITING ---");
            String lrcLyricsString = "[00:01.00]Line 1\n[00:02.50]Line 2 with accents \u00e9\u00e0\u00e7\n[00:05.12]Line 3";
            addSyncedLyrics(tag, lrcLyricsString);
            audioFile.commit(); // Save changes
            Timber.d("SYLT Writing test completed. Check 'test_sylt.mp3'");

            Timber.d("\n--- TESTING SYLT READING ---");
            audioFile = AudioFileIO.read(file); // Re-read the file
            Tag readTag = audioFile.getTag();
            if (readTag != null) {
                List<LyricsLine> parsedLines = readSyltFrame(readTag);
                if (parsedLines.isEmpty()) {
                    Timber.d("No SYLT lyrics read.");
                } else {
                    Timber.d("Read SYLT Lyrics:");
                    for (LyricsLine line : parsedLines) {
                        Timber.d(line.toString());
                    }
                    Timber.d("\nConverted back to LRC:\n%s",convertToLrcFormat(parsedLines));
                }
            } else {
                Timber.d("No tag found for reading.");
            }

        } catch (Exception e) {
            Timber.e(e, "Error in main test method");
        }
    }

    /**
     * Only encodings 1 and 2 use two-byte terminators.
     */
    private static boolean isUnicodeNullTerminator(byte encoding) {
        // For UTF-16 (with BOM = 1) and UTF-16BE (encoding = 2), the null terminator
        // is typically two zero bytes.
        // For ISO-8859-1 (encoding 0) and UTF-8 (encoding 3), it's a single zero byte.
        return encoding == 1 || encoding == 2;
    }

    // A single timestamped lyrics line
    public static class LyricsLine {
        private final long timestampMs; // Timestamp in milliseconds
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

        @Override
        public String toString() {
            // Unlike the LRC output, this shows three-digit milliseconds.
            return String.format(Locale.US, "[%02d:%02d.%03d]  %s",
                    (timestampMs / 1000) / 60,        // minutes
                    (timestampMs / 1000) % 60,        // seconds
                    timestampMs % 1000,               // milliseconds
                    lyricText);
        }
    }

}
