/*
 * Fingerprints an audio file, identifies the recording through AcoustID, then adds album, cover
 * URL, genre, track number and year from Last.fm. Every result lives in private static fields of
 * the outer class, so the nested classes share one set of values and a second lookup overwrites
 * the first one's. Callers start with Fingerprint.getFingerprintForFile, which resets all shared
 * fields, then pass its duration and fingerprint to AcusticID.getTrackInfo. A match there chains
 * into LastFm.getTrackInfo, which in turn calls getAlbumInfo, and the results are read back
 * through the static getters. Network and parse failures in these lookups are logged and swallowed
 * rather than thrown.
 */
package com.zalvorio.autotagger.tagger;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.lalilu.fpcalc.Fpcalc;
import com.lalilu.fpcalc.FpcalcParams;
import com.lalilu.fpcalc.FpcalcResult;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class AudioFingerPrint {

    public static class Fingerprint {
        /**
         * Result of the last fpcalc run, shared by every Fingerprint instance; getDuration reads
         * the source duration from it.
         */
        static FpcalcResult fpcalcResult;

        /**
         * Parses text such as "DURATION=245\nFINGERPRINT=XYZ" into the shared duration (245) and
         * fingerprint ("XYZ") fields. (?s) lets .* cross line breaks and (?i) ignores case, and
         * because matches() must consume the whole input, the lazy last group still takes
         * everything after FINGERPRINT=. When nothing usable is found it logs and prints an
         * exception's stack trace without throwing it, so the object is still created.
         */
        public Fingerprint(String fpOutput) throws Exception {
            Pattern pattern = Pattern.compile("(?s)(?i).*?DURATION=(\\d*).*FINGERPRINT=(.*?)");
            Matcher matcher = pattern.matcher(fpOutput);
            // groupCount is 2 for this pattern, so the lookups below read group 1 as the duration
            // and group 2 as the fingerprint.
            int groupCount = matcher.groupCount();
            if(matcher.matches()) {
                String durationStr = matcher.group(groupCount-1);
                String fingerprintStr = matcher.group(groupCount);

                // \d* can match nothing, so an empty duration is rejected here before parseInt
                // sees it.
                if((!TextUtils.isEmpty(fingerprintStr) && !TextUtils.isEmpty(durationStr))) {
                    duration = Integer.parseInt(durationStr);
                    fingerprint = fingerprintStr;
                }
            }
            // Either field left at its cleared value, an empty string or -1, counts as a failed
            // parse.
            if (TextUtils.isEmpty(fingerprint) || (duration == -1)) {
                Log.d("ztagger", "fingerprint error");
                new IllegalArgumentException("Can't find duration & fingerprint from following text: "
                        + fpOutput).printStackTrace();
            } else Log.d("ztagger", "fingerprint OK.");
        }
        /**
         * Resets all shared results, runs fpcalc on the file and wraps its fingerprint text.
         * Returns null for an empty file name or when fpcalc or the constructor throws; the
         * exception is only logged.
         */
        public static Fingerprint getFingerprintForFile(Context context, String fileName) {
            Fingerprint f = null;

            if (fileName.isEmpty()) return null;

            // These resets must run before fpcalc so that values from the previous file cannot
            // leak into this file's lookups.
            clear();
            AcusticID.clear();
            LastFm.clear();

            try {
                fpcalcResult = Fpcalc.INSTANCE.calc(
                        new FpcalcParams(-1, fileName, 120, false, false, 2));
                Timber.d("ztagger9: FpcalcResult is %s", fpcalcResult.getFingerprint());
                // The shared fingerprint is stored before parsing, so getFingerprint and isValid
                // reflect the fpcalc output even when the constructor's pattern finds no DURATION
                // and duration stays -1.
                fingerprint = fpcalcResult.getFingerprint();
                f = new Fingerprint(fingerprint);
            } catch (Exception e) {
                Timber.d("ztagger9: fingerprint EXCEPTION %s", e.getLocalizedMessage());
            }
            return f;
        }
        private static void clear(){
            fingerprint = "";
            duration = -1;
        }
        /**
         * Reads the duration from the fpcalc result rather than the parsed field and truncates to
         * whole seconds: 245678 ms gives 245. Any exception, such as having no fpcalc result yet,
         * is printed and 0 is returned.
         */
        public int getDuration() {
            int seconds = 0;
            try {
                seconds = (int) (fpcalcResult.getSourceDurationMs()/1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return seconds;
        }
        public String getFingerprint() {
            return fingerprint;
        }
        /**
         * Relies on clear having replaced a null fingerprint with an empty string.
         */
        public boolean isValid() {
            return !fingerprint.isEmpty();
        }
    }

    public static class LastFm {

        /**
         * Fills the shared album, cover URL and genre fields from Last.fm track.getinfo,
         * overwriting a field only when the response has a non-empty value. Any failure returns
         * before the album lookup, so track number and year keep their earlier values.
         */
        public static void getTrackInfo(String artist, String title) {
            // A null artist or title is sent as the text "null", because encodeParam passes the
            // value through String.valueOf.
            String url= "http://ws.audioscrobbler.com/2.0/?method=track.getinfo&api_key=YOUR_LASTFM_API_KEY&artist="+encodeParam(artist)+"&track="+encodeParam(title);
            try{
                String xmlresult = NetHttp.getUrlAsString(url);
                Document doc = new Engine().getDocument(xmlresult);
                NodeList tracks = doc.getElementsByTagName("track");
                // With no track element item(0) is null; getNodeText absorbs the resulting
                // exception and returns an empty string, so nothing is set.
                Element firstElement = (Element)tracks.item(0);
                // getElementsByTagName searches all descendants, so this takes the first title
                // element anywhere under the track, and that text becomes the album.
                String foundtitle = Engine.getNodeText(firstElement, "title");

                if ((foundtitle != null) && (!foundtitle.isEmpty())) {
                    Log.d("ztagger", "LastFm album:" + foundtitle);
                    album = foundtitle;
                }
                // each later image size that is present replaces the earlier one
                String pc = Engine.getNodeText(firstElement, "image",0);
                // The indexed getNodeText returns null rather than an empty string when an image
                // is missing, hence the null checks. If only images 0 and 1 exist, image 1's URL
                // is the one kept.
                if ((pc != null) && (!pc.isEmpty())) {
                    Log.d("ztagger", "LastFm cover:" + pc);
                    pictureURL = pc;
                }

                pc = Engine.getNodeText(firstElement, "image",1);
                if ((pc != null) && (!pc.isEmpty())) {
                    Log.d("ztagger", "LastFm cover:" + pc);
                    pictureURL = pc;
                }

                pc = Engine.getNodeText(firstElement, "image",2);
                if ((pc != null) && (!pc.isEmpty())) {
                    Log.d("ztagger", "LastFm  cover:" + pc);
                    pictureURL = pc;
                }

                pc = Engine.getNodeText(firstElement, "image",3);
                if ((pc != null) && (!pc.isEmpty())) {
                    Log.d("ztagger", "LastFm cover:" + pc);
                    pictureURL = pc;
                }

                // genre from the first tag
                NodeList topTags = doc.getElementsByTagName("tag");
                // With no tag element in the response topTag is null, getNodeText returns an empty
                // string and genre is left unchanged.
                Element topTag = (Element) topTags.item(0);
                String genreName = Engine.getNodeText(topTag, "name");
                if ((genreName != null) && (!genreName.isEmpty())) {
                    genre = UtilBasic.capitalizeString(genreName);
                    Log.d("ztagger", "LastFm  genre:" + genre);
                }

                Log.d("ztagger", "LastFm  getTrackInfo OK.");
            }catch(Exception e){
                Log.d("ztagger", "LastFm getTrackInfo error");
                e.printStackTrace();
                return;
            }

            // track number and year come from the album info
            getAlbumInfo();

        }
        /**
         * Queries Last.fm album.getinfo with the shared artist, album and title fields instead of
         * arguments, so it depends on AcusticID and getTrackInfo having filled them first. It sets
         * the track number and the year.
         */
        public static void getAlbumInfo() {
            String url= "http://ws.audioscrobbler.com/2.0/?method=album.getinfo&api_key=YOUR_LASTFM_API_KEY&artist="+encodeParam(artist)+"&album="+encodeParam(album);
            try{
                String xmlresult = NetHttp.getUrlAsString(url);
                Document doc = new Engine().getDocument(xmlresult);

                NodeList tracks = doc.getElementsByTagName("track");
                for (int t = 0; t < tracks.getLength(); t++) {
                    String foundtrack = Engine.getNodeText((Element) tracks.item(t), "name");
                    // A case-insensitive substring test, so the first listed track whose name
                    // contains the title wins; an empty title matches the first track.
                    if (foundtrack != null && (!foundtrack.isEmpty())
                            && foundtrack.toLowerCase().contains(title.toLowerCase())){
                        // Turns the zero-based index into a 1-based track number, so a match at
                        // index 2 gives "3"; the break stops the loop before the changed index is
                        // used again.
                        t++;
                        tracknumber = String.valueOf(t);
                        Log.d("ztagger", "fingerprint xml parser track number:" + tracknumber);
                        break; //we have found the track, so break out of the for loop
                    }
                }

                // year from the wiki publish date
                NodeList years = doc.getElementsByTagName("wiki");
                Element yearElem = (Element) years.item(0);
                String yearStr = Engine.getNodeText(yearElem, "published");
                if ((yearStr != null) && (!yearStr.isEmpty())) {
                    // The full published text is kept as the year unless it contains a comma after
                    // the first character and is longer than 10 characters.
                    year = yearStr;
                    int indexof = year.indexOf(",");
                    if ((indexof > 0) && (year.length() > 10)) {
                        // Takes the four characters before the first comma, so "12 Mar 2009,
                        // 14:05" gives "2009". A comma within the first four characters makes
                        // substring throw, which the catch below absorbs, and a slice that
                        // UtilBasic.isInteger rejects leaves the year empty.
                        year = year.substring(indexof - 4, indexof);
                        if (!UtilBasic.isInteger(year)) year = "";
                        Log.d("ztagger", "LastFm  year:" + year);
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
                Log.d("ztagger", "fingerprint lastFM getAlbumInfo error");
            }
            Log.d("ztagger", "fingerprint lastFM getAlbumInfo OK.");
        }

        public static String getAlbum() {return album;}
        public static String getCoverArtURL() {return pictureURL;}
        public static String getGenre() {return genre;}
        public static String getYear() {return year;}
        public static String getTrackNumber() {return tracknumber;}
        public static void setCover(Bitmap b) {bitmap = b;}
        public static Bitmap getCoverArt() {return bitmap;}
        /**
         * Resets the Last.fm fields together with the shared artist and title that AcusticID
         * fills; the cover bitmap is not part of this reset.
         */
        public static void clear() {
            title = "";
            artist = "";
            album = "";
            pictureURL = "";
            genre = "";
            year = "";
            tracknumber = "";
        }
    }

    // Acoustid http://api.acoustid.org/v2/lookup?client=XXXXXX&fingerprint=XXXXX&duration=240&format=xml&meta=recordings+compress
    public static class AcusticID {
        // looks up artist and title at AcoustID

        public Boolean getTrackInfo(int duration, String fingerprint) {
            // Duration and fingerprint go into the query string, and readURL is then called with
            // an empty request body.
            String url = "http://api.acoustid.org/v2/lookup?client=YOUR_ACOUSTID_CLIENT_KEY&format=xml&meta=recordings+compress&duration="+duration+"&fingerprint="+fingerprint;
            String xml = "";
            Engine engine = new Engine();
            try {
                xml = engine.readURL(url, "");
                Document doc = new Engine().getDocument(xml);
                // Only the first recording in the response is used; if there is none the element
                // is null and getNodeText turns that into an empty string.
                Element textElement = (Element) doc.getElementsByTagName("recording").item(0);

                String songTitle = Engine.getNodeText(textElement, "title");

                if ((songTitle != null) && (!songTitle.isEmpty())) {
                    Log.d("ztagger", "fingerprint xml parser title name:" + songTitle);
                    title = songTitle;
                }

                // artist name is nested below the recording
                String bandname = Engine.getNodeText(textElement, "name");

                if ((bandname != null) && (!bandname.isEmpty())) {
                    Log.d("ztagger", "fingerprint xml parser artist:" + bandname);
                    artist = bandname;
                }

                // Only when both artist and title are known does it call the Last.fm lookup, which
                // finishes on this thread before true is returned.
                if (!(artist.isEmpty()) && (!title.isEmpty())) {
                    Log.d("ztagger", "fingerprint acusticId found.");
                    LastFm.getTrackInfo(artist,title);
                    return true;
                } else {
                    Log.d("ztagger", "AcusticId didn't found track info.");
                    return false;
                }
            } catch (Exception ex) {
                // A failure resets artist and title so that values from a partial parse are not
                // read back through the getters.
                artist = "";
                title = "";
                ex.printStackTrace();
                Log.d("ztagger", "AcusticId exception error");
                return false;
            }
        }
        public static String getArtist() {return artist;}
        public static String getTitle() {return title;}
        public static void clear() {
            artist = "";
            title = "";
        }
    }

    /**
     * Fetches a URL with OkHttp and returns the whole response body as a string.
     */
    public static class NetHttp {

        public static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 6.0.1; ko-kr; Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

        public static String getUrlAsString(String url) throws IOException {
            return getUrlAsString(new URL(url));
        }

        public static  String getUrlAsString(URL url) throws IOException {
            Request okReq = new Request
                    .Builder().header("User-Agent", USER_AGENT).url(url).build();
            // A new client is built on every call, with a 10-second connect timeout, and the
            // request carries the browser User-Agent above.
            OkHttpClient okClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
            // execute blocks the calling thread, and OkHttp does not throw on HTTP error statuses,
            // so an error page's body is returned as text too.
            Response okRes = okClient.newCall(okReq).execute();
            return okRes.body().string();
        }
    }

    /**
     * URL-encodes a query value as UTF-8, so "Rock & Roll" becomes "Rock+%26+Roll", and returns an
     * empty string if the encoding is refused.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * -1 marks a duration that has not been parsed, and clear restores it.
     */
    private static int duration = -1;
    /**
     * Shared by every nested class; null until the first clear.
     */
    private static String fingerprint;
    private static String artist;
    private static String title;
    private static String album;
    private static String xmloutput;
    private static String pictureURL;
    private static String genre;
    private static String year;
    private static String tracknumber;
    private static Bitmap bitmap;

}
