/*
 * Searches a photo-sharing REST service by tag, downloads the matching images into a folder named
 * after the tag, and keeps a shared list of entries holding path, title, width and height.
 * getPhotosThread records the tag, flags any running DLThread to stop, and starts a new one. That
 * thread reuses the folder if it already holds at least 20 files. Otherwise it fetches the XML
 * result with getXMLFile, parses it with parseXML, and downloads each photo in turn. The list is
 * replaced and appended to under the outer instance's lock, and each thread's finished flag both
 * requests a stop and marks completion.
 */
package com.lanrotro;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FlickrPhotoDownload {
	
	private String base = "http://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=" +
	"YOUR_API_KEY&sort=interestingness-desc";
	private String downLoadDir = "/home/jdoe/share/download/";
	private String tag = null;
	
	/**
	 * The thread replaces this reference with a new vector before downloading, so a vector
	 * obtained earlier from getPhotos keeps the old entries.
	 */
	Vector<Vector<String>> photos = new Vector();//each entry: file path, title, width, height
	
	DLThread dlThread = null;
	
	public FlickrPhotoDownload(){
		
	}
	
	/**
	 * File(downLoadDir, tag) later inserts a separator, so dir needs no trailing slash.
	 */
	public FlickrPhotoDownload(String dir){
		downLoadDir += dir;
	}
	
	/**
	 * Uses the outer tag field, which is the most recently requested tag. Every file counts, and
	 * cached entries get an empty title and a fixed 640x480 size. For example, 25 files give 25
	 * entries and true, while 19 files return false and leave photos untouched.
	 */
	public boolean checkOutputDir(){
		//checks for files in the output dir.  If there are at least 20, add info and return true.
		
		File dir = new File(downLoadDir, tag);
		if (!dir.exists()) dir.mkdirs(); 	//create new dir
		File[] list = dir.listFiles();
		
		// listFiles returns null on an I/O error, which counts as no cache.
		if (list != null && list.length >= 20){
			photos.clear();
			
			for (int i=0;i<list.length;i++){
				Vector v = new Vector();
				v.add(list[i].getAbsolutePath());
				v.add("");
				v.add("640");
				v.add("480");
				photos.add(v);
			}
			return true;
		}
		else{
			return false;
		}
	}
	
	public synchronized boolean getPhotosThread(String tag){
		//sets variable for use in the thread.
		if (tag == null) return false;
		
		//update mem vars.
		this.tag = tag;
		
		//tell the previous thread to stop
		if ( dlThread != null){
			// Only sets the flag, so the old thread may still finish the photo it is currently
			// fetching.
			if (!dlThread.finished){
				dlThread.finished = true;
			}
		}
		//start new download
		dlThread = new DLThread(this.tag);
		dlThread.start();
		
		return true;
	}
	
	public class DLThread extends Thread {
		public volatile boolean finished = false;
		private String tag;
		
		public DLThread(String name){
			tag = name;
		}
		
		public void run(){
			// A stop requested before the thread ran stays set, and a full cache ends the thread
			// without any network access.
			finished = finished || checkOutputDir();
			if (finished) return;
			
			InputStream in = getXMLFile(tag);
			if (in != null){
				Document d = parseXML(in);
				if (d != null){
					Element e = d.getDocumentElement();
					// Any other stat value leaves photos unchanged.
					if (("ok").equals(e.getAttribute("stat"))){
						NodeList nl = e.getElementsByTagName("photo");
						// Checking and replacing under the lock keeps a stopped thread from
						// clearing the list a newer thread fills.
						synchronized (FlickrPhotoDownload.this){ if (finished) return; photos = new Vector(); }
						int count = 0;
						for (int i=0;i<nl.getLength() && !finished;i++){
							Element photo = (Element) nl.item(i);

							String farm = photo.getAttribute("farm");
							String server = photo.getAttribute("server");
							String id = photo.getAttribute("id");
							String secret = photo.getAttribute("secret");
							
							String photoUrlStr = "http://farm"+farm+".static.flickr.com/" +
								server+"/"+id+"_"+secret+".jpg";
							System.out.println(photoUrlStr);
							
							try{
								URL photoUrl = new URL(photoUrlStr);
								
								// Names use the result index i rather than count, so failures
								// leave gaps: if index 2 fails, sunset_0, sunset_1 and sunset_3
								// exist.
								File f = new File(downLoadDir, tag+File.separator+tag+"_"+i+".jpg");
								
								// ImageIO.read returns null for an unrecognised format, and this
								// becomes an IOException so the entry is skipped.
								BufferedImage image = ImageIO.read(photoUrl);
								if (image == null) throw new IOException("not an image: "+photoUrlStr);
								FileOutputStream fr = new FileOutputStream(f);
								ImageIO.write(image,"jpg",fr);
								fr.flush();
								fr.close();
								count++;
								Vector v = new Vector();
								v.add(f.getAbsolutePath());
								v.add(photo.getAttribute( "title" ));
								v.add(""+image.getWidth());
								v.add(""+image.getHeight());
								synchronized (FlickrPhotoDownload.this){ if (!finished) photos.add(v); }
							}
							catch (MalformedURLException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							} catch (OutOfMemoryError e1){
								e1.printStackTrace();
							}
						}
						System.out.println("number = "+count);
					}
				}
			}
			// This runs on every path after the cache check, including failed fetches or parses,
			// except a stop before the list is replaced, where finished is already true.
			finished = true;
		}
	}
	
	public InputStream getXMLFile(String tag){
		// URLEncoder turns a space into '+', so "red car" becomes "red+car".
		String urlStr = base+"&tags="+URLEncoder.encode(tag, StandardCharsets.UTF_8);
		try {
			URL url = new URL(urlStr);
			System.out.println(urlStr);
			URLConnection conn = url.openConnection();
			return conn.getInputStream();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public Document parseXML(InputStream in){
		try {
			DocumentBuilderFactory dBF = DocumentBuilderFactory.newInstance();  
		      dBF.setValidating(false);
		      //refuse DOCTYPE declarations so no external entities are resolved
		      dBF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		      
		      DocumentBuilder builder = dBF.newDocumentBuilder();
			
		      return builder.parse(in);
		} 
		  catch(SAXException se) {  
		      System.out.println(se.getClass().getName() +  
		                         se.getMessage());  
		  }   
		  catch (ParserConfigurationException pce) {  
		       System.out.println(pce.getClass().getName() +  
		                          pce.getMessage());  
		 } catch (IOException e) {
			 System.out.println(e.getClass().getName() +  
                     e.getMessage()); 
		}
		// Null from any failure makes run skip to marking itself finished.
		return null;
	}
	
	public static void main(String[] args){
		FlickrPhotoDownload fl = new FlickrPhotoDownload();
		// Returns at once, while the non-daemon download thread keeps the JVM running.
		fl.getPhotosThread("sunset");
	}

	public Vector<Vector<String>> getPhotos() {
		// Returns the live vector, not a copy.
		return photos;
	}

	/**
	 * The running thread appends to whichever vector the field holds at that moment.
	 */
	public void setPhotos(Vector<Vector<String>> photos) {
		this.photos = photos;
	}
}
