package com.lorberia.sdk.data.audio;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AACUtils extends UtilsBase {
	
	private Map<String, byte[]> _atoms;
	
	// The header should start with data from "ftyp" atom
	// so we simply validate for that
	public static boolean isValidAAC(byte[] data) {
		
		if(data != null && data.length >= 8
			&& (data[4] & 0xFF) == 'f'
			&& (data[5] & 0xFF) == 't'
			&& (data[6] & 0xFF) == 'y'
			&& (data[7] & 0xFF) == 'p'
		) {
			return true;
		}
		
		else {
			return false;
		}
	}
	
	public AACUtils(byte[] data){
		
		if(data.length >= 8) {
			try {
				
				// We must start reading in an "ftyp" atom
				if(isValidAAC(data)) {
					
					////////////////////////////////////////////////////////////////////////////////////////////
					// Extract top-level atoms until we find the 'moov' atom or encounter the first 'mdat' atom,
					// at which point we stop, because anything after we cannot use
					_atoms = new HashMap<String, byte[]>();
									
					// Process atoms
					int offset = 0;
					while(!_atoms.containsKey("moov") && data.length > offset + 8) {
						int size = (data[(int) offset] & 0xFF) << 24 | (data[(int) offset + 1] & 0xFF) << 16 | (data[(int) offset + 2] & 0xFF) << 8 | data[(int) offset + 3] & 0xFF;
						
						if(size + offset > data.length) {
							setHeaderSize(size + offset);
							return;
						}
						
						if(size == 0) {
							break;
						}
						
						byte[] name = new byte[4];
						System.arraycopy(data, (int) offset + 4, name, 0, 4);
						
						String sName = new String(name, "ISO-8859-1");
						
						// We stop processing when we get to first mdat
						if(sName.compareToIgnoreCase("mdat") == 0){
							break;
						}
						
						// If size is > 8
						if(size > 8) {
							byte[] atomData = new byte[size - 8];
							System.arraycopy(data, (int) offset + 8, atomData, 0, atomData.length);
							_atoms.put(sName, atomData);
						}
						
						offset += size;
					}
					
					////////////////////////////////////////////////////////////////////////////////////////////
					// We have now processed atoms. Let's get data out of 'moov' atom
					if(_atoms.containsKey("moov")){
						
						Log.d("Wearable", "AACUtils::AACUtils() - Found valid AAC Header and moov atom.");
						byte[] moovData = _atoms.get("moov");
						
						_atoms.clear();
						
						offset = 0;
						while(moovData.length > offset + 8) {
							int size = (moovData[(int) offset] & 0xFF) << 24 | (moovData[(int) offset + 1] & 0xFF) << 16 | (moovData[(int) offset + 2] & 0xFF) << 8 | moovData[(int) offset + 3] & 0xFF;
							
							 if( size + offset > moovData.length) {
								 return;
							 }
							 
							 if(size == 0) {
								 break;
							 }
							 
							byte[] name = new byte[4];
							System.arraycopy(moovData, (int) offset + 4, name, 0, 4);
							
							String sName = new String(name, "ISO-8859-1");
							
							// If size is > 8
							if(size > 8) {
								byte[] atomData = new byte[size - 8];
								System.arraycopy(moovData, (int) offset + 8, atomData, 0, atomData.length);
								
								_atoms.put(sName, atomData);
							}
							
							offset += size;
						}
						
						////////////////////////////////////////////////////////////////////////////////////////////
						// We have processed all atoms from moov. Let's get data out of 'udta' atom
						if(_atoms.containsKey("udta")){
							
							Log.d("Wearable", "AACUtils::AACUtils() - Found valid udta atom.");
							byte[] udtaData = _atoms.get("udta");
							
							_atoms.clear();
							
							offset = 0;
							while(!_atoms.containsKey("meta") && udtaData.length > offset + 8) {
								int size = (udtaData[(int) offset] & 0xFF) << 24 | (udtaData[(int) offset + 1] & 0xFF) << 16 | (udtaData[(int) offset + 2] & 0xFF) << 8 | udtaData[(int) offset + 3] & 0xFF;
								
								 if( size + offset > udtaData.length) {
									 return;
								 }
								 
								 if(size == 0) {
									 break;
								 }
								 
								byte[] name = new byte[4];
								System.arraycopy(udtaData, (int) offset + 4, name, 0, 4);
								
								String sName = new String(name, "ISO-8859-1");
								
								// If size is > 8
								if(size > 8) {
									byte[] atomData = new byte[size - 8];
									System.arraycopy(udtaData, (int) offset + 8, atomData, 0, atomData.length);
									
									_atoms.put(sName, atomData);
								}
								
								offset += size;
							}
							
							////////////////////////////////////////////////////////////////////////////////////////////
							// We have processed all udta atoms. Let's get data out of 'meta' atom
							if(_atoms.containsKey("meta")){
								
								Log.d("Wearable", "AACUtils::AACUtils() - Found valid meta atom.");
								byte[] metaData = _atoms.get("meta");
								
								_atoms.clear();
								
								offset = 0;
								while(!_atoms.containsKey("ilst") && metaData.length > offset + 8) {
									int size = (metaData[(int) offset] & 0xFF) << 24 | (metaData[(int) offset + 1] & 0xFF) << 16 | (metaData[(int) offset + 2] & 0xFF) << 8 | metaData[(int) offset + 3] & 0xFF;
									
									if( size + offset > metaData.length) {
										 return;
									 }
									
									 // Skip blank space
									if(size == 0) {
										offset += 4;
									}
									
									// Otherwise
									else {
										byte[] name = new byte[4];
										System.arraycopy(metaData, (int) offset + 4, name, 0, 4);
										
										String sName = new String(name, "ISO-8859-1");
										
										// If size is > 8
										if(size > 8) {
											byte[] atomData = new byte[size - 8];
											
											System.arraycopy(metaData, (int) offset + 8, atomData, 0, atomData.length);
											
											_atoms.put(sName, atomData);
										}
										
										offset += size;
									}
								}
								
								////////////////////////////////////////////////////////////////////////////////////////////
								// We have processed all 'meta' atoms. Let's get data out of 'ilst' atom
								if(_atoms.containsKey("ilst")){
									
									Log.d("Wearable", "AACUtils::AACUtils() - Found valid ilst atom.");
									byte[] ilstData = _atoms.get("ilst");
									
									_atoms.clear();
									
									offset = 0;
									while(ilstData.length > offset + 8) {
										int size = (ilstData[(int) offset] & 0xFF) << 24 | (ilstData[(int) offset + 1] & 0xFF) << 16 | (ilstData[(int) offset + 2] & 0xFF) << 8 | ilstData[(int) offset + 3] & 0xFF;
										
										if( size + offset > ilstData.length) {
											return;
										}
										
										if(size == 0) {
											break;
										}
										
										byte[] name = new byte[4];
										System.arraycopy(ilstData, (int) offset + 4, name, 0, 4);
										
										String sName = new String(name, "ISO-8859-1");
										
										// If size is > 8
										if(size > 8) {
											byte[] atomData = new byte[size - 8];
											
											System.arraycopy(ilstData, (int) offset + 8, atomData, 0, atomData.length);
											
											_atoms.put(sName, atomData);
										}
										
										offset += size;
									}
									
									// Now process data from each atom of ilst.
									processAtomCOVR();
									processAtomART();
									processAtomALB();
									processAtomDAY();
									processAtomNAM();
									
									setValid(true); // We have valid AAC file at this point.
								}
							}
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("Wearable", "AACUtils::AACUtils() - Invalid AAC header: " + e);			
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Atom Processing
	//////////////////////////////////////////////////////////////////////////////////////////////
	
	private byte[] processAtom(String atom){
		
		// If atom has not been cached, return null
		if(!_atoms.containsKey(atom)) {
			return null;
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// We have the atom. Start processing.
		
		try {
			byte[] atomData = _atoms.get(atom);
			
			// Look for first atom of type 'data' under this atom
			int offset = 0;
			while(atomData.length > offset + 8) {
				int size = (atomData[(int) offset] & 0xFF) << 24 | (atomData[(int) offset + 1] & 0xFF) << 16 | (atomData[(int) offset + 2] & 0xFF) << 8 | atomData[(int) offset + 3] & 0xFF;
				
				if( size + offset > atomData.length) {
					return null;
				}
				
				 // Skip blank space
				if(size == 0) {
					offset += 4;
				}
				
				// Otherwise
				else {
					byte[] name = new byte[4];
					System.arraycopy(atomData, (int) offset + 4, name, 0, 4);
					
					String sName = new String(name, "ISO-8859-1");
					if(size > 16 && sName.compareToIgnoreCase("data") == 0) {
						byte[] dataData = new byte[size - 16];
						
						System.arraycopy(atomData, (int) offset + 16, dataData, 0, dataData.length);
						
						return dataData;
					}
					
					offset += size;
				}
			}
		}
		catch(Exception e) {
			Log.e("Wearable", "AACUtils::processAtom() - Invalid atom (" + atom + "): " + e);
			return null;
		}
		
		return null;
	}
	
	// ARTIST
	private void processAtomART(){
		
		// ©ART or ©art
		byte[] atomData = processAtom((char) 169 + "ART");
		if(atomData == null) {
			atomData = processAtom((char) 169 + "art");
			if(atomData == null) {
				return;
			}
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Now we have the data for this atom. Get string and continue
		try {
			// Use text rep
			setArtist(new String(atomData, "UTF-8"));
		}
		catch(Exception e) {
			Log.e("Wearable", "AACUtils::processAtomART() - Invalid \u00a9ART atom: " + e);
		}
	}
	
	// ALBUM
	private void processAtomALB(){
		
		// ©alb
		byte[] atomData = processAtom((char) 169 + "alb");
		if(atomData == null) {
			return;
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Now we have the data for this atom. Get string and continue
		try {
			// Use text rep
			setAlbum(new String(atomData, "UTF-8"));
		}
		catch(Exception e) {
			Log.e("Wearable", "AACUtils::processAtomART() - Invalid \u00a9alb atom: " + e);
		}
	}
	
	// YEAR
	private void processAtomDAY(){
		
		// ©day
		byte[] atomData = processAtom((char) 169 + "day");
		if(atomData == null) {
			return;
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Now we have the data for this atom. Get string and continue
		try {
			// Use text rep
			setYear(new String(atomData, "UTF-8"));
		}
		catch(Exception e) {
			Log.e("Wearable", "AACUtils::processAtomART() - Invalid \u00a9day atom: " + e);
		}
	}
	
	// TITLE
	private void processAtomNAM(){
		
		// ©nam
		byte[] atomData = processAtom((char) 169 + "nam");
		if(atomData == null) {
			return;
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Now we have the data for this atom. Get string and continue
		try {
			// Use text rep
			setTitle(new String(atomData, "UTF-8"));
		}
		catch(Exception e) {
			Log.e("Wearable", "AACUtils::processAtomART() - Invalid \u00a9nam atom: " + e);
		}
	}
	
	// COVR
	private void processAtomCOVR(){
		
		// covr
		byte[] atomData = processAtom("covr");
		if(atomData == null) {
			return;
		}
		
		////////////////////////////////////////////////////////////////////////////////////////////
		// Now we have the data for this atom. Decode the image
		try {
			processImage(atomData); // process the thumbnail
		}
		catch(Exception e) {
			Log.e("Wearable", "AACUtils::processAtomCOVR() - Invalid covr atom: " + e);
		}
	}
}
