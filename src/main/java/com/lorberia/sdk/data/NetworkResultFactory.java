/*
 * Parses an XML list of Wi-Fi networks into NetworkResult objects, using the class itself as the
 * SAX handler. createNetworkResults runs a new handler over the string and returns that handler's
 * list. startDocument creates the list and reads the current device name, startElement adds one
 * result per ssid element, and endDocument sorts the list by SNR, highest first.
 */
package com.lorberia.sdk.data;

import android.util.Log;

import com.lorberia.sdk.impl.WearableApplication;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NetworkResultFactory extends DefaultHandler {
	private List<NetworkResult> 	_results;
	
	/**
	 * Name of the current device, read once per parse and used when an ssid element has no
	 * connected attribute.
	 */
	private String					_currentSSID;
	
	/**
	 * Returns null if parser setup or parsing throws, for example on malformed XML; valid XML with
	 * no ssid elements gives an empty list.
	 */
	public static List<NetworkResult> createNetworkResults(final String xmlList) {
		List<NetworkResult> results = null;
		
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true); // the handler matches on localName
        SAXParser sp  = null;
        
        try {
        	// keep external entities out of the parsed document where the parser allows it
        	try {
        		// A parser that rejects either feature throws here, and that failure is ignored so
        		// parsing goes on with the parser's defaults.
        		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	}
        	catch (Exception ignored) {
        	}
        	
        	sp = spf.newSAXParser();
            // parse the xml string uri
            InputSource is = new InputSource(new StringReader(xmlList));
            
            NetworkResultFactory workerClassHandler = new NetworkResultFactory();
    		sp.parse(is, workerClassHandler);
    		
    		results = workerClassHandler.getEntries();
        }
        catch (Exception ex) {
            Log.d("Wearable", "NetworkResultFactory::createNetworkResults() - Error network result entry xml " + ex);
        }		
		
		return results;
	}
	
	public List<NetworkResult> getEntries() {
		return _results;
	}
	

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        _results = new ArrayList<NetworkResult>();
        _currentSSID = WearableApplication.getApplication().getCurrentDevice().getName();
    }


    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        
        // sort items by SNR, desc
        Collections.sort(_results, new Comparator<NetworkResult>() {
            public int compare(NetworkResult lhs, NetworkResult rhs) {
            	// The arguments are swapped to get descending order, so SNR values 25 and 40 sort
            	// as 40 then 25.
            	return (Integer.valueOf(rhs.getSNR()).compareTo(Integer.valueOf(lhs.getSNR())));
            }
        });        
    }


    @Override
    public void startElement(String namespaceURI,
                                String localName,
                                String qName,
                                Attributes atts) throws SAXException {

        super.startElement(namespaceURI, localName, qName, atts);	
        boolean isNetwork = localName.equalsIgnoreCase("ssid");
        try {
	        if (isNetwork == true) {	        	
	        	// nameArr holds the raw attribute bytes before URL decoding, while name is the
	        	// decoded text; a missing name attribute throws and the element is skipped by the
	        	// catch below.
	        	byte[] 				nameArr = atts.getValue("name").getBytes("ISO-8859-15");
				String 				name = URLDecoder.decode(atts.getValue("name"), "ISO-8859-15");
				String 				securityString = atts.getValue("security");
				String 				rssiString = atts.getValue("rssi");
				
				// wpa or wpa2 gives 2, wep gives 1 and none gives 0; a missing attribute also
				// gives 0, but an unrecognized value keeps -1.
				int 				security = -1;
				if (securityString != null) {
					if (securityString.equalsIgnoreCase("wpa") == true || securityString.equalsIgnoreCase("wpa2") == true) {
						security = 2;
					}
					else if (securityString.equalsIgnoreCase("wep") == true) {
						security = 1;
					}
					else if (securityString.equalsIgnoreCase("none") == true) {
						security = 0;
					}
				}
				else {
					security = 0;
				}
				
				// A missing rssi gives 0, while a non-numeric value throws and drops the whole
				// element.
				int 				rssi = 0;
				if (rssiString != null) {
					rssi = Integer.parseInt(rssiString);						
				}
				
				boolean connected = false;
				String 				connectedString = atts.getValue("connected");
				
				// Without a connected attribute, the network counts as connected when its decoded
				// name equals the device name, ignoring case; otherwise the attribute must read
				// connected.
				if (connectedString == null) {
					if (_currentSSID != null) {
						connected = _currentSSID.equalsIgnoreCase(name);
					}
				}
				else {
					connected = connectedString.equalsIgnoreCase("connected");
				}
								
				NetworkResult nr = new NetworkResult(name, nameArr, rssi, connected, security, null);
				_results.add(nr);
	        }
        }
        catch (Exception ex) {
        	Log.d("Wearable", "FileEntryListFactory::startElement() - Error creating Network Result " + ex);
        }
        
    }  
}
