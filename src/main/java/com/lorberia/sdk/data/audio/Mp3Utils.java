package com.lorberia.sdk.data.audio;

import android.util.Log;

import java.io.ByteArrayOutputStream;

public class Mp3Utils extends UtilsBase {
	
	// The header must have ID3 as first 3 bytes
	public static boolean isValidMP3(byte[] data) {
		
		boolean isValid = false;
		if(data != null && data.length >= 3) {
			isValid = true; // Assume
			
			if((data[0] & 0xFF) != 'I') isValid = false;
			if((data[1] & 0xFF) != 'D') isValid = false;
			if((data[2] & 0xFF) != '3') isValid = false;
		}
		return isValid;
	}
	
	public Mp3Utils(byte[] data){
		
		// These are the minimum required fields to process file and get data of the 'tag'
		if(data.length >= 10) {
			try {
				
				if(isValidMP3(data)) {
					
					// Found valid MP3 ID3 tag
					int majorVersion = data[3] & 0xFF;
					int minorVersion = data[4] & 0xFF;
					
					// Get the size of the tag's body (excluding the header which is 10 bytes)
					int size = ((data[6] & 0xFF) << 21) | ((data[7] & 0xFF) << 14) | ((data[8] & 0xFF) << 7)| ((data[9] & 0xFF));
					
					if(size > data.length) {
						setHeaderSize(size);
						return;
					}
					
					Log.d("Wearable", "Mp3Utils::Mp3Utils() - Found valid MP3 ID3 Tag v" + majorVersion + "." + minorVersion + " tag size: " + size);
					
					int pos = 10;
					
					// Get extended header size
					if(majorVersion == 3 || majorVersion == 4) {
						
						// Check if has extended header
						boolean hasExtHeader = (data[5] & 0x40) == 0x40 ? true : false;
						if(hasExtHeader) {
							int extHeaderSize = ((data[10] & 0xFF) << 24) | ((data[11] & 0xFF) << 16) | ((data[12] & 0xFF) << 8)| ((data[13] & 0xFF));
							pos += extHeaderSize;
						}
					}
					
					while( pos < size ) {
						int bytes = 10;
						if(majorVersion == 2) bytes = 6;
												
						byte[] tag = new byte[bytes];
						System.arraycopy(data, pos, tag, 0, tag.length);
						
						if((tag[0] & 0xFF) <= 0) break;
						
						pos += tag.length;
						
						// Get the tag's name
						String name = new String(tag, 0, majorVersion == 2 ? 3 : 4, "UTF-8");
						
						// Get other fields
						byte[] bTagSize = new byte[majorVersion == 2 ? 3 : 4];
						System.arraycopy(tag, bTagSize.length, bTagSize, 0, bTagSize.length);
						
						// Get frame payload size
						int tagSize = 0;
						switch(majorVersion) {
						
							case 2:
								tagSize = ((bTagSize[0] & 0xFF) << 16) | ((bTagSize[1] & 0xFF) << 8) | ((bTagSize[2] & 0xFF));
								break;
							
							case 3:
								tagSize = ((bTagSize[0] & 0xFF) << 24) | ((bTagSize[1] & 0xFF) << 16) | ((bTagSize[2] & 0xFF) << 8)| ((bTagSize[3] & 0xFF));
								break;
								
							case 4:
								tagSize = ((bTagSize[0] & 0xFF) << 21) | ((bTagSize[1] & 0xFF) << 14) | ((bTagSize[2] & 0xFF) << 7)| ((bTagSize[3] & 0xFF));
								break;
								
							default:
								continue;
						}
						
						// Read frame now
						if(tagSize < 0 || tagSize > data.length - pos) {
							Log.d("Wearable", "Mp3Utils::Mp3Utils() - Frame " + name + " size " + tagSize + " exceeds available data.");
							return;
						}
						tag = new byte[tagSize];
						System.arraycopy(data, pos, tag, 0, tag.length);
						pos += tagSize;
						
						// Now process frame.
						if(name.equals("TT2") || name.equals("TIT2")) {
							setTitle(readString(tag));
						}
						
						else if(name.equals("TP1") || name.equals("TPE1")) {
							setArtist(readString(tag));
						}
						
						else if(name.equals("TAL") || name.equals("TALB")) {
							setAlbum(readString(tag));
						}
						
						else if(name.equals("TYE") || name.equals("TYER")) {
							setYear(readString(tag));
						}
						
						else if(name.equals("PIC") || name.equals("APIC")) {
							
							int localPos = 0;
							int encoding = (int) (tag[localPos++] & 0xFF);
							
							// First character of the image format
							localPos++;
							
							// Skip until Description: the rest of the image format (three fixed characters in
							// a v2.2 PIC frame, a null-terminated MIME type in APIC), then the picture type byte
							if(name.equals("PIC"))
								localPos += 2;
							else
								while((tag[localPos++] & 0xFF) != 0x0);
							localPos++;
							
							// Take care of encoding of description. At this point description is NULL-terminated
							switch(encoding) {
							
								case 0:
								case 3:
									while(localPos < tag.length && (tag[localPos++]&0xFF) != 0x0);
									break;
								case 1:
								case 2:
									do {
										byte byte1 = tag[localPos++];
										byte byte2 = tag[localPos++];
										if((byte1 & 0xFF) == 0x0 && (byte2 & 0xFF) == 0x0) break;
									} while(localPos < tag.length - 1);
									break;
								default:
									Log.d("Wearable", "Mp3Utils::Mp3Utils() - Cannot get picture description. Frame Encoding is invalid.");
									return;
							}
							
							// Get image bytes now
							byte[] imageBytes = new byte[tag.length - localPos];
							System.arraycopy(tag, localPos, imageBytes, 0, imageBytes.length);
							
							processImage(imageBytes);
						}
					}
					
					////////////////////////////////////////////////////////////////////////////////////////////
					// At this point, we have processed MP3 data
					setValid(true);
				}
			}
			
			catch(Exception e) {
				Log.d("Wearable", "Mp3Utils::Mp3Utils() - Error extracting album art: " + e);
			}
		}
	}
	
	private String readString(byte[] buffer) {
		
		int offset = 0;
		
		byte[] desBuf = null;
		
		try {
			int encoding = buffer[offset++] & 0xFF; 
			
			switch(encoding) {
		
			case 0:
			case 3:
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				while(offset < buffer.length) {
					byte byte1 = buffer[offset++];
					if((byte1 & 0xFF) == 0x0) break;
					
					buf.write(byte1);
				}
				buf.close();
				desBuf = buf.toByteArray();
				break;
				
			case 1:
			case 2:
				ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
				while(offset < buffer.length - 1) {
					byte byte1 = buffer[offset++];
					byte byte2 = buffer[offset++];
				
					if((byte1 & 0xFF) == 0x0 && (byte2 & 0xFF) == 0x0) break;
					
					// Signed bytes never equal 0xFF/0xFE, so the BOM is kept for the decoder
					if(byte1 == 0xFF && byte2 == 0xFE && encoding == 1) continue;
						
					buf2.write(byte1);
					buf2.write(byte2);
				}
				buf2.close();
				desBuf = buf2.toByteArray();
				break;
				
			default:
				Log.e("Wearable", "Mp3Utils::readString() - Cannot read string. Frame Encoding is invalid.");
				return "";
			}
			
			switch(encoding) {
			
			default:
			case 0:
				return new String(desBuf, "ISO-8859-1");

			case 1:
				return new String(desBuf, "UTF-16");
			
			case 2:
				return new String(desBuf, "UTF-16BE");
			
			case 3:
				return new String(desBuf, "UTF-8");
			}
		}
		
		catch(Exception e) {
			Log.e("Wearable", "Mp3Utils::readString() - Cannot decode string: " + e);
		}
		
		return "";
	}
}
