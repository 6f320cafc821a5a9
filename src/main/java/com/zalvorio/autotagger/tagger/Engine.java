/*
 * Holds XML and HTTP helpers for tag lookups: fetching a URL, parsing a response string into a DOM
 * and reading URL-decoded node text. getWebLyricsAndCover ties them together by encoding a song's
 * tags into an XML query, posting it to a tag service and copying cover, lyrics and tag values
 * from the reply into a copy of the input. Node text is URL-decoded on read, which matches the
 * URL-encoding applied when the query is built.
 */
package com.zalvorio.autotagger.tagger;

import com.zalvorio.autotagger.model.Mp3InfoAdvanced;
import com.zalvorio.autotagger.util.UtilBasic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

public class Engine {
	/**
	 * Returns the first child's value of the first descendant with the given tag, URL-decoded as
	 * UTF-8, so "Rock+%26+Roll" reads as "Rock & Roll". A null element, a missing tag, an empty
	 * element, a first child that is itself an element (its null value makes decode throw) or a
	 * stray % in the text all give an empty string.
	 */
	public static String getNodeText(Element e,String node) {
        String text = "";
        try{
            if (e.getElementsByTagName(node)!=null && e.getElementsByTagName(node).getLength()>0) {
                Node firstMatch = e.getElementsByTagName(node).item(0);
                if (firstMatch!=null) {
                    Node firstChild = firstMatch.getFirstChild();
                    if (firstChild!=null) return (URLDecoder.decode(firstChild.getNodeValue(),"UTF-8"));
                }
            }
            return text;
        } catch (Exception e1) {
            Timber.d("ztagger5 - EXCEPTION %s ", e1.getLocalizedMessage());
            return text;
        }
    }
    /**
     * Works like the method above but takes the match at itemnumber; a missing or out-of-range
     * item gives null instead of an empty string, so callers must check for null.
     */
    public static String getNodeText(Element e,String node, int itemnumber) {
        String text = null;
        try{
            if (e.getElementsByTagName(node)!=null && e.getElementsByTagName(node).getLength()>0) {
                NodeList nodelist = e.getElementsByTagName(node);
                Node item = nodelist.item(itemnumber);
                if (item!=null) {
                    Node firstChild = item.getFirstChild();
                    if (firstChild!=null)
                    return (URLDecoder.decode(firstChild.getNodeValue(),"UTF-8"));
                }
            }
            return text;
        } catch (Exception e1) {
            Timber.d("ztagger5 - EXCEPTION %s ", e1.getLocalizedMessage());
            return text;
        }
    }

	/**
	 * Every value is URL-encoded first, so characters such as < and & become %3C and %26 and
	 * cannot break the markup. A null cover URL is sent as empty, while any other null field or a
	 * null searchtype throws inside the try and yields an empty string.
	 */
	private String buildXmlQuery(Mp3InfoAdvanced info,Integer searchtype) throws Exception {
		String xml = "";
		try{
			xml += "<AutotagSongs>\n";
			xml += "<Song>\n";
			xml += "<Artist>" + URLEncoder.encode(info.getArtist(),"UTF-8") + "</Artist>\n";
			xml += "<Title>" + URLEncoder.encode(info.getTitle(),"UTF-8") + "</Title>\n";
			xml += "<Album>" + URLEncoder.encode(info.getAlbum(),"UTF-8")  + "</Album>\n";
			xml += "<Track>" + URLEncoder.encode(info.getTrack(),"UTF-8")  + "</Track>\n";
			xml += "<Year>"  + URLEncoder.encode(info.getYear(),"UTF-8")   + "</Year>\n";
			xml += "<Genre>" + URLEncoder.encode(info.getGenre(),"UTF-8")  + "</Genre>\n";
			xml += "<PictureURL>" + URLEncoder.encode(Objects.toString(info.getCoverURL(), ""),"UTF-8")  	+ "</PictureURL>\n";
			xml += "<SearchType>"+searchtype.toString()+"</SearchType>\n";
			xml += "</Song>\n";
			xml += "</AutotagSongs>";
		}
        catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            return "";
        }

		return xml;
	}

	
	/**
	 * Writes urlParameters as the request body and returns the response lines joined with \n and
	 * trimmed. Enabling output and opening the output stream makes an HTTP connection send a POST,
	 * even with empty parameters. Connecting is limited to 2 seconds, and each line is also echoed
	 * to standard error.
	 */
	public String readURL(String uri,String urlParameters) throws Exception {
		StringBuilder sb = new StringBuilder();
		URL url = new URL(uri);
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(2000);
		conn.setDoOutput(true);
		// both streams are closed on the way out, an exception included
		try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
			wr.write(urlParameters);
			wr.flush();
			// Get the response
			try (BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
				String line;
				while ((line = rd.readLine()) != null) {
					System.err.println(line);
					sb.append(line);
					sb.append("\n");
				}
			}
		}
		return sb.toString().trim();
	}
	
	
	public Document getDocument(String xml) throws Exception{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // refuse DOCTYPE declarations where the parser supports it, so no external entities get resolved
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));
        Document doc = db.parse(is);
        // normalize merges adjacent text nodes, which getNodeText needs because it reads only an
        // element's first child.
        doc.getDocumentElement().normalize();
        return doc;
	}

	/**
	 * Returns a copy of info updated from the tag service. The copy comes back unchanged when the
	 * reply has no ZortamWebTag element or searchtype is neither 1 nor 2, and the result is null
	 * on any exception, so null means failure rather than no data.
	 */
	public Mp3InfoAdvanced getWebLyricsAndCover(Mp3InfoAdvanced info,Integer searchtype) {
		Mp3InfoAdvanced result =  new Mp3InfoAdvanced (info);
		
		try {
			String xml = buildXmlQuery(info,searchtype);
			// The query XML, whose values are already URL-encoded, is encoded again as the value
			// of the p_xml form field.
			String webresult= readURL
					("http://music.tagservice.example/z_scripts/z_autotag.php", 
					URLEncoder.encode("p_xml", "UTF-8") + "=" +URLEncoder.encode(xml, "UTF-8"));
			webresult = webresult.trim();
			Document doc = getDocument(webresult);
			NodeList nodes = doc.getElementsByTagName("ZortamWebTag");
			if (nodes.getLength() > 0) {
				Element element = (Element) nodes.item(0);
					// search type 1: cover and tags, 2: lyrics only
					if (searchtype.intValue() == 1)  {
						// getNodeText returns an empty string on a miss, so each empty check keeps
						// the value copied from info.
						String pc = getNodeText(element,"PictureURL");
						if (!pc.isEmpty()) {
                            // Both the cover URL and the bitmap fetched from it are stored.
                            result.setCoverURL(pc);
                            result.setCover(UtilBasic.getBitmapFromURL(pc));
                        }

						String lyrics = getNodeText(element,"Lyrics");
						if (!lyrics.isEmpty()) result.setLyrics(UtilBasic.xmlCleanString(lyrics));
						String syncedlyrics = getNodeText(element,"SyncedLyrics");
						if (!syncedlyrics.isEmpty()) result.setSyncedLyrics(UtilBasic.xmlCleanString(syncedlyrics));
						String albumname = getNodeText(element,"Album");
						if (!albumname.isEmpty()) result.setAlbum(UtilBasic.xmlCleanString(albumname));
						String genrename = getNodeText(element,"Genre");
						if (!genrename.isEmpty()) result.setGenre(UtilBasic.xmlCleanString(genrename));
						String tracknumber = getNodeText(element,"Track");
						if (!tracknumber.isEmpty()) result.setTrack(tracknumber);
						String year = getNodeText(element,"Year");
						if (!year.isEmpty()) result.setYear(year);
						String discnumber = getNodeText(element,"DiscId");
						if (!discnumber.isEmpty()) result.setDiscnumber(discnumber);

					} else if (searchtype.intValue() == 2) {
                        String lyrics = getNodeText(element,"Lyrics");
                        if (!lyrics.isEmpty()) result.setLyrics(UtilBasic.xmlCleanString(lyrics));
                        String syncedlyrics = getNodeText(element,"SyncedLyrics");
                        if (!syncedlyrics.isEmpty()) result.setSyncedLyrics(UtilBasic.xmlCleanString(syncedlyrics));
                    }
			}
            return result;
		} catch (Exception e) {
            Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
            return null;
		}
	}
}
