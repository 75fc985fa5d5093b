/*
 * Loads application resources either straight from the JAR or from packed ".cat" archives, and
 * keeps byte records in the record store. init reads the text index "flen.txt", made of "name
 * size" lines, into a shared string. loadIndex then opens each ".cat" pack listed there and caches
 * its header of hash and size pairs. A size is found by scanning the index text for the exact name
 * and then falling back to the cached pack hashes. A packed stream is positioned by skipping the
 * header and the sizes of earlier entries, so init must run before any load call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class ResourceLoader {
	/**
	 * Names of the ".cat" packs in index order; position x matches resourceOffsets[x].
	 */
	private static String[] resourceNames;
	/**
	 * Per pack, pairs laid out as [hash, size, hash, size, ...]; an entry stays null when the pack
	 * lacks the "D!" header or could not be read.
	 */
	private static int[][] resourceOffsets;
	private static MIDlet midlet;
	/**
	 * Raw index text; each line is a name, a space, then a size.
	 */
	private static String index="";
	/**
	 * Scratch for little-endian reads: 4 bytes for headers and ints, 6 for a pack entry.
	 */
	private static byte[] readBuffer;


	public static void init(MIDlet midlet) {
		ResourceLoader.midlet=midlet;

		InputStream input;
		StringBuffer buffer;
		int ch;
		int offset;
		int capacity;

		readBuffer=new byte[6];
		try {
			input=ResourceLoader.midlet.getClass().getResourceAsStream("/"+"flen.txt");
			offset=0;
			capacity=256;
			buffer=new StringBuffer(capacity);
			while ((ch=input.read())>=0) {
				// The StringBuffer also grows on its own during append; this only raises capacity
				// ahead, in 64-char steps, once 256 chars are passed.
				if (offset>capacity) {
					capacity+=64;
					buffer.ensureCapacity(capacity);
				}
				buffer.append((char)ch);
				++offset;
			}
			index=buffer.toString();
			input.close();
		} catch (Exception e) {
		}
		System.gc();
		// If the index could not be read it stays empty, and no packs are loaded.
		loadIndex();
	}

	/**
	 * The whole name is matched case-insensitively. The size runs to the end of its line, a '\r'
	 * before '\n' and the end of the index included. If the name is not found, the packed entry
	 * size is returned, or -1.
	 */
	public static int lookupSize(String name) {
		int fileOffset=0;
		int startNamePos;
		int endNamePos;
		int startSizePos;
		int endSizePos;
		
		// search the resource length in the resource index file
		do {
			endNamePos=index.indexOf(' ',fileOffset);
			// No space at or after this point, or a space at the very start of the index, so the
			// line is skipped.
			if (endNamePos<=0) {
				fileOffset=index.indexOf('\n',fileOffset)+1;
			} else if (name.length()==endNamePos-fileOffset&&name.regionMatches(true,0,index,fileOffset,endNamePos-fileOffset)) {
				// get the resource size
				startSizePos=endNamePos+1;
				endSizePos=index.indexOf('\n',startSizePos);
				if (endSizePos<0) {
					endSizePos=index.length();
				}
				return Integer.parseInt(index.substring(startSizePos,endSizePos).trim());
			} else {
				fileOffset=index.indexOf('\n',fileOffset)+1;
			}
		} while (fileOffset>0);

		// search the resource also on the packed files
		int hash=hashIndex(name);
		if (hash>=0) {
			// The high 16 bits pick the pack and the low half is the hash slot, so +1 is its size;
			// e.g. 0x00010004 reads resourceOffsets[1][5].
			return resourceOffsets[hash>>16][(hash&0xFFFF)+1];
		}

		return -1;
	}

	public static Image loadImage(String name) {
		Image image=null;
		try {
			// First tries the image as a plain JAR resource; on failure its bytes are read through
			// the index, which also reaches packed entries.
			image=Image.createImage(name);
		} catch (Exception e) {
			int imageSize;
			byte[] imageData;
			if ((imageSize=lookupSize(name))>0) {
				if ((imageData=readBytes(name,imageSize))!=null) {
					image=Image.createImage(imageData,0,imageSize);
				}
			}
		}
		return image;
	}

	private static byte[] readBytes(String name,int size) {
		byte[] data=null;
		InputStream input;
		if ((input=openStream(name))!=null) {
			data=new byte[size];
			readFully(input,data,0,size);
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return data;
	}
	
	public static byte[] loadBytes(String name) {
		byte[] data=null;
		int size;
		if ((size=lookupSize(name))>0) {
			data=readBytes(name,size);
		}
		return data;
	}

	public static int[] loadIntArray(String name) {
		int[] data=null;
		InputStream input;
		int size;
		
		if ((size=lookupSize(name))>=0&&(input=openStream(name))!=null) {
			// size>>2 drops any trailing 1 to 3 bytes; e.g. size 10 gives 2 ints.
			data=new int[size>>2];
			for (int i=0; i<(size>>2); ++i) {
				readFully(input,readBuffer,0,4);
				data[i]=(readBuffer[0]&0xFF)|((readBuffer[1]&0xFF)<<8)|((readBuffer[2]&0xFF)<<16)|((readBuffer[3]&0xFF)<<24);
			}
			try {
				input.close();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static byte[] loadRecord(String name) {
		RecordStore rs=null;
		byte[] data=null;
		
		try {
			rs=RecordStore.openRecordStore(name,false);
			System.gc();
			// Only the first record from the enumeration is returned; any failure, including a
			// missing store, yields null.
			data=rs.getRecord(rs.enumerateRecords(null,null,false).nextRecordId());
		} catch (Exception e) {
		}
		if (rs!=null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		return data;
	}

	public static boolean saveRecord(String name,byte[] data,int size) {
		RecordStore rs=null;
		boolean result=true;
		
		try {
			// Deleting first leaves the store holding just this one record, which loadRecord then
			// reads back; a failure here, such as no store yet, is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
		try {
			rs=RecordStore.openRecordStore(name,true);
			rs.addRecord(data,0,size);
		} catch (Exception e) {
			result=false;
		}
		if (rs!=null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				result=false;
			}
		}
		return result;
	}

	public static boolean deleteRecord(String name) {
		boolean result=true;

		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			result=false;
		}
		return result;
	}

	private static void readFully(InputStream input,byte[] b,int offs,int len) {
		int n;

		try {
			// Stops at end of stream or on error, leaving the rest of b unfilled.
			while (len>0&&(n=input.read(b,offs,len))>=0) {
				offs+=n;
				len-=n;
			}
		} catch (Exception e) {
		}
	}

	private static InputStream openStream(String name) {
		InputStream input=null;
		try {
			input=midlet.getClass().getResourceAsStream(name);
		} catch (Exception e) {
		}
		if (input==null) {
			input=openPackedStream(name);
		}
		return input;
	}

	private static void loadIndex() {
		int startPos;
		int endPos;
		int packCount;
		String extension=".cat";
		
		// Pass 0 only counts ".cat" entries to size the arrays; pass 1 fills them in the same
		// order.
		for (int pass=0; pass<2; ++pass) {
			packCount=0;
			startPos=0;
			do {
				endPos=index.indexOf(' ',startPos);
				// Matches names whose last four chars before the space are ".cat", ignoring case.
				if (endPos>0&&extension.regionMatches(true,0,index,endPos-4,4)) {
					if (pass==1) {
						resourceNames[packCount]=index.substring(startPos,endPos);
						try {
							InputStream input=midlet.getClass().getResourceAsStream(resourceNames[packCount]);
							readFully(input,readBuffer,0,4);
							if (readBuffer[0]=='D'&&readBuffer[1]=='!') {
								// Bytes 2 and 3 give the entry count little-endian, and the array
								// holds two ints per entry; e.g. a count of 3 gives length 6.
								resourceOffsets[packCount]=new int[((readBuffer[2]&0xFF)|((readBuffer[3]&0xFF)<<8))<<1];
								// each entry holds a hash and a size
								for (int i=0; i<(resourceOffsets[packCount].length>>1); ++i) {
									readFully(input,readBuffer,0,6);
									resourceOffsets[packCount][i<<1]=(readBuffer[0]&0xFF)|((readBuffer[1]&0xFF)<<8)|((readBuffer[2]&0xFF)<<16)|((readBuffer[3]&0xFF)<<24);
									// Each 6-byte entry is a 4-byte hash and a 2-byte size, so
									// sizes top out at 65535.
									resourceOffsets[packCount][(i<<1)+1]=(readBuffer[4]&0xFF)|((readBuffer[5]&0xFF)<<8);
								}
							}
							input.close();
						} catch (Exception e) {}
					}
					++packCount;
				}
				startPos=index.indexOf('\n',startPos)+1;
			} while (startPos>0);
			if (pass==0) {
				resourceNames=new String[packCount];
				resourceOffsets=new int[packCount][];
			}
		}
	}

	private static InputStream openPackedStream(String name) {
		InputStream data=null;
		int hash=hashIndex(name);
		if (hash>=0) {
			int fileIdx=hash&0xFFFF;
			int partIdx=hash>>16;
			try {
				data=midlet.getClass().getResourceAsStream(resourceNames[partIdx]);
				// The header is 4 bytes plus 6 per entry; length holds 2 ints per entry, so
				// length*3 equals entries*6; e.g. 3 entries give 4+18=22.
				int dataOffset=4+resourceOffsets[partIdx].length*3;
				// Adds the sizes of the entries before this slot; i steps over pairs, so i+1 is
				// each size.
				for (int i=0; i<fileIdx; i+=2) {
					dataOffset+=resourceOffsets[partIdx][i+1];
				}
				int n;
				// skip may move fewer bytes than asked, so it repeats until the data start is
				// reached.
				while (dataOffset>0&&(n=(int)data.skip(dataOffset))>=0) {
					dataOffset-=n;
				}
			} catch (Exception e) {
			}
		}
		return data;
	}

	private static int hashIndex(String s) {
		int h=5381;
		// Starts at index 1, so the first character never affects the hash.
		for (int i=1; i<s.length(); ++i) {
			h=h*33+s.charAt(i);
		}
		for (int x=0; x<resourceOffsets.length; ++x) {
			// a pack without its header has no entries
			for (int y=0; resourceOffsets[x]!=null&&y<resourceOffsets[x].length; y+=2) {
				if (resourceOffsets[x][y]==h) {
					// Packs the pack number into the high 16 bits and the even slot of the hash
					// into the low 16.
					return (x<<16)|y;
				}
			}
		}
		return -1;
	}
}
