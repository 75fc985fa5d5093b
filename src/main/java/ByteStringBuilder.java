/**
 * Keeps a character string in a byte array, using two bytes per character (high byte first) or one
 * byte per character, and can append decimal integers, set and read single characters, and build a
 * String. Every method that changes the builder first checks the mutable bit in flags and does
 * nothing if the bit is clear. A builder made with the no-argument constructor keeps flags at
 * zero, so it never changes.
 */
public final class ByteStringBuilder {
	/**
	 * The low seven bits of flags select the encoding: 0 stores two bytes per character, any other value
	 * stores one byte per character. The high bit marks the builder as mutable.
	 */
	byte[] bytes;
	/**
	 * Byte index in bytes where this builder's characters begin. Character i sits at offset + i in
	 * one-byte mode, or at offset + 2i in two-byte mode.
	 */
	int offset;
	/**
	 * Counts characters, not bytes.
	 */
	short length;
	byte flags;
	
	private byte[] digitBuffer;
	
	public ByteStringBuilder() {
	}

    /**
     * Sets only the mutable bit, so the encoding is 0 (two bytes per character), and allocates two
     * bytes for each requested character.
     */
    public ByteStringBuilder(int capacity) {
    	flags = (byte)0x80;
		bytes = new byte[capacity << 1];
		offset = 0;
		length = 0;
	}
    
    private boolean isMutable() {
    	return (flags & (byte)~0x7F) != 0;
    }
    
    /**
     * Writes digits right to left into digitBuffer and takes the magnitude as a long, so negating
     * Integer.MIN_VALUE cannot overflow. start ends at the leftmost non-'0' digit and stays 10 for
     * zero, which keeps a single '0'. For -42, slots 9 and 10 hold '4' and '2', start moves to 8
     * for '-', and count is 3. The array is never grown, so bytes must already have room for count
     * more characters.
     */
    public final ByteStringBuilder appendInt(int value) {
    	if (!isMutable()) return this;
    	if (digitBuffer==null) digitBuffer=new byte[11];
    	int start=10;
    	long l = value;
    	if (value < 0) l = -l;
    	
    	for(int i=10; i>=0; i--) {
    		digitBuffer[i] = (byte) (0x30L | (l % 10L));
    		l /= 10L;
    		if (digitBuffer[i] != 0x30) {
    			start = i;
    		}
    	}
    	if (value < 0) {
    		start--;
    		digitBuffer[start] = (byte) 0x2D;
    	} 
		
    	int count = 11 - start;
    	short ch;
    	int encoding = (flags & (byte)0x7F);
		int index = offset + (encoding == 0 ? length << 1 : length);
		byte[] source = digitBuffer;
		byte[] destination = bytes;

		int j;
		if (1 != encoding) {
			if (encoding == 0) {
				int to = start + count;
				j = index;
				// two-byte encoding: write each digit as a high and a low byte
				for (int i = start; i < to; i++) {
					ch = (short)(source[i] & 0xFF);
					if (ch > 0x7F) {				
						ch = Backdrop.decodeHigh(ch);
					}
					destination[j++] = (byte)(ch >> 8);
					destination[j++] = (byte)ch;
				}
			} else {
				System.arraycopy(source, start, destination, index,count);
			}
		} else {
			System.arraycopy(source, start, destination, index,count);
		}

		length += count;
		
		return this;
    }
  
    public final void setCharAt(int index, char ch) {
		if (!isMutable()) return;
		
		short charShort = (short)ch;
		
		int encoding = (flags & (byte)0x7F);					
		
		if (charShort > 0x7F && encoding != 0) {
			charShort = Backdrop.encodeHigh(charShort);
		}
		
		// Turns the character index into a byte index.
		index = offset + (encoding == 0 ? index << 1 : index);
		
		if (encoding == 0) {
			bytes[index++] = (byte)(charShort >> 8);
		} 
		bytes[index] = (byte)charShort;
	}
    
	public final char charAt(int index) {
		short ch = rawCharAt(index);
		return (ch > 0x7F && (flags & (byte)0x7F) != 0) ? (char)Backdrop.decodeHigh(ch) : (char)ch;
	}
	
	/**
	 * Two-byte characters are read high byte first, matching appendInt and setCharAt.
	 */
	final short rawCharAt(int index) {
		if ((flags & (byte)0x7F) == 0) {
			index = offset + (index << 1);
			return (short)(((bytes[index] & 0xFF) << 8) | (bytes[index + 1] & 0xFF));
		} 
		return (short)(bytes[offset + index] & 0xFF);		
	}
	
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<length; i++) {
			buffer.append(charAt(i));
		}
		return buffer.toString();
	}
	
	public final int getLength() {
		return length;
	}
	
	public final int getEncoding() {
		return (flags & (byte)0x7F);
	}
	
	/**
	 * Only resets the length; the bytes already written stay in the array.
	 */
	public final void clear() {
		if (!isMutable()) return;
		length = 0;
	}
}
