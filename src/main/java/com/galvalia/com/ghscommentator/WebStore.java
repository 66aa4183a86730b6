/*
 * Reads and rewrites a list kept behind two web pages: a single line of entries shaped ID:ip:port
 * and separated by ';'. getIpData fetches that line, and getIP and getAvailableChannels parse it.
 * storeIP fetches it, replaces an entry with insertIp and posts the whole line back. ComClientTCP
 * uses getIP to find the stream server for a language.
 */
package com.galvalia.com.ghscommentator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class WebStore {

	final static private String RetrieveURL = "http://www.commentator.example/horse/getip.php"; // this is the URL of the web page that reads out data in IPdb.
	final static private String StoreURL = "http://www.commentator.example/horse/storeip.php"; // this is the URL of the web page that stores data in IPdb.
	
	static public String[] getAvailableChannels() {
		
		ArrayList<String> res = new ArrayList<String>();
		String ipData;
		
		try {
			ipData = getIpData();
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		String[] items = ipData.split(";");
		for(String item : items) {
			String[] tmp = item.split(":");
			if(!"0.0.0.0".equalsIgnoreCase(tmp[1]))
				res.add(tmp[0]);
		}
		
		return res.toArray(new String[res.size()]);
	}
	
	/**
	 * Returns ip:port of the first entry whose id matches, ignoring case; for example, "en" in
	 * "SE:a:1;EN:b:2" gives "b:2". Returns null when data is null, shorter than two characters, or
	 * has no match.
	 */
	static public String findIpFromId(String id, String data) {
		String res = null;

		// first split up the string into entries
		if (data != null && data.length() > 1) {
			String[] ips = data.split(";");
			for (String i : ips) {
				// then split it into id:ip:port
				String[] tmp = i.split(":");
				if (id.equalsIgnoreCase(tmp[0])) {
					res = tmp[1] + ":" + tmp[2];
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Returns only the first line of the response, or null when the body is empty.
	 */
	static public String getIpData() throws IOException {
		URL url = new URL(RetrieveURL);

		// read from the URL
		URLConnection con = url.openConnection();
		InputStream is = con.getInputStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = br.readLine();
		br.close();
		return line;
		
	}
	
	/**
	 * Null when the fetch fails or the id is absent; otherwise ip:port as found by findIpFromId.
	 */
	static public String getIP(String id) {
		String data;
		try {
			data = getIpData();
			Log.d("WebStore", "GetIP got " + data);
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		return findIpFromId(id, data);
	}
	
	/**
	 * Rebuilds the line, replacing every entry that matches id with the upper-cased id and the
	 * given ip, keeping the others and ending each with ';'. The ip text is appended whole, so it
	 * must carry the port to keep the id:ip:port shape, and an id not in the list is not added.
	 * Example: ("en", "b:3", "SE:a:1;EN:b:2") gives "SE:a:1;EN:b:3;".
	 */
	static public String insertIp(String id, String ip, String data) {
		String res = "";
		System.out.println("Inserting (" + id + ":" + ip + ") into " + data);
		String[] ips = data.split(";");
        for(String i : ips) {
        	String[] tmp = i.split(":");
        	if(id.equalsIgnoreCase(tmp[0]))
        		res += id.toUpperCase() + ":" + ip + ";";
        	else
        		res += i + ";";
        }
		return res;
	}
	
  	/**
  	 * Fetch, change and post back are separate requests, so the posted line is the whole list as
  	 * read a moment earlier. Returns true only when the first reply line is ok, ignoring case; a
  	 * null list from getIpData stores nothing.
  	 */
  	static public boolean storeIP(String id, String ip) throws IOException {
  		boolean stored = false;
  		String data = getIpData();
  		
  		if(data != null) {  
  			// insert new IP
  			data = insertIp(id, ip, data);

		    // now write it out again using ps 
		    URL url = new URL(StoreURL);
		    HttpURLConnection con = (HttpURLConnection) url.openConnection();
		    con.setDoOutput(true);
		    PrintStream ps = new PrintStream(con.getOutputStream());
		    // The store page receives the full list as the ip form field, not just the changed
		    // entry.
		    ps.print("ip=" + data);
		    ps.close();
		    InputStream is = con.getInputStream();
		    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		    String line = br.readLine();
		    br.close();
		    if("ok".equalsIgnoreCase(line)) {
		    	con.disconnect();
		    	stored = true;
		    }
  		}
  		return stored;
   }
   
}
