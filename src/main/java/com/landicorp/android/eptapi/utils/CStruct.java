package com.landicorp.android.eptapi.utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulation of a native structure<br>
 *
 * This class is designed for the structure which has a fixed memory layout
 */
public abstract class CStruct implements BinaryData, Cloneable,Serializable {

	/**
	 * Java default Serial ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns the declared member names in the same order as they are declared.<br>
	 * The sub-class must implement the method.
	 */
	protected abstract String[] getDeclaredMemberNames();

	/**
	 * Fills fields in getDeclaredMemberNames order from little-endian data, aligning int to 4 and
	 * short to 2 bytes. Returns false only when data runs short; other reflection errors are
	 * printed and that field is skipped.
	 */
	@Override
	public boolean fromBinary(byte[] data){
		// Gets the member names in the same order as they are declared
		String[] names = getDeclaredMemberNames();
		// the offset which indicate the next position in memory
		int offset = 0; 
		int sz = 0; // size of the current primitive member
		// mapping each field into the binary data with its memory layout
		for(int i=0; i<names.length; ++i){
			Field field = null;
			try {
				// getDeclaredField sees only fields declared on the concrete subclass, so an
				// unknown or inherited name is skipped and consumes no bytes.
				field = this.getClass().getDeclaredField(names[i]);
			} catch (SecurityException e) {
				e.printStackTrace();
				continue; // skip current member
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				continue; // skip current member
			}
			boolean accessibility = field.isAccessible();
			// give the permission to access a private field
			if(!accessibility)
				field.setAccessible(true);
			Class<?> fieldType = field.getType();
			try {
				// Only byte[], byte, boolean, int and short are mapped; any other field type is
				// left alone and consumes no bytes.
				if(fieldType.isAssignableFrom(byte[].class)){
					// Gets an array
					byte[] bytes = (byte[]) field.get(this);
					// A byte[] member must already be allocated; its current length decides how
					// many bytes are consumed.
					ensureBinaryDataSource(data, offset, bytes.length);
					// bytes in data as a storage
					System.arraycopy(data, offset, bytes, 0, bytes.length);
					offset += bytes.length;
				}else if(fieldType.isAssignableFrom(byte.class)){
					ensureBinaryDataSource(data, offset, 1);
					field.setByte(this, data[offset]);
					++offset;
				}else if(fieldType.isAssignableFrom(boolean.class)){
					ensureBinaryDataSource(data, offset, 1);
					field.setBoolean(this, data[offset]!=0);
					++offset;
				}else if(fieldType.isAssignableFrom(int.class)){
					sz = 4;
					ensureBinaryDataSource(data, offset, sz);
					// For example, offset 5 gives padding 3 and moves to 8; offset 8 gives padding
					// 4, which equals sz and means it is already aligned.
					int padding = sz-offset%sz;
					if(padding!=sz){
						offset += padding;
					}
					// Little-endian: bytes 01 02 03 04 give 0x04030201.
					field.setInt(this, ((data[offset+3]&0xff)<<24)|((data[offset+2]&0xff)<<16)|((data[offset+1]&0xff)<<8)|(data[offset+0]&0xff));
					offset+=sz;
				}else if(fieldType.isAssignableFrom(short.class)){
					sz = 2;
					ensureBinaryDataSource(data, offset, sz);
					int padding = sz-offset%sz;
					if(padding!=sz){
						offset += padding;
					}
					field.setShort(this, (short) ((data[offset+1]&0xff)<<8|(data[offset+0]&0xff)));
					offset+=sz;					
				}
				// lock the permission
				if(!accessibility)
					field.setAccessible(false);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch(IndexOutOfBoundsException e){
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * Ensures the binary data to be converted is correct
	 * @param src
	 * @param offset
	 * @param size
	 * @throws IndexOutOfBoundsException
	 */
	private static void ensureBinaryDataSource(byte [] src,int offset,int size) throws IndexOutOfBoundsException {
		if( src == null || src.length==0){
			throw new IndexOutOfBoundsException("source binary data is null or empty!");			
		}
		if(offset + size > src.length)
			throw new IndexOutOfBoundsException(String.format("source length: %d, offset: %d, size: %d", src.length,offset,size));
	}

	/**
	 * Converts from Java object to native memory!<br>
	 * 
	 */
	@Override
	public byte[] toBinary() {
		// Gets the member names in the declared order
		String[] names = getDeclaredMemberNames();
		// Storage in the order of field declaration
		List<byte[]> mlist = new ArrayList<byte[]>();
		// Same layout rules as fromBinary; position counts the bytes produced so far, including
		// padding.
		int position = 0; 
		// The flag whether an int or short is padded at the end of struct layout
		boolean hasInt=false, hasShort=false;
		// mapping each field into the binary data with its memory layout
		for(int i=0; i<names.length; ++i){
			Field field = null;
			try {
				field = this.getClass().getDeclaredField(names[i]);
			} catch (SecurityException e) {
				e.printStackTrace();
				continue; // skip current member
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
				continue; // skip current member
			}
			boolean accessibility = field.isAccessible();
			// give the permission to access a private field
			if(!accessibility)
				field.setAccessible(true);
			Class<?> fieldType = field.getType();
			try {
				if(fieldType.isAssignableFrom(byte[].class)){
					// Gets an array
					byte[] nodes = (byte[]) field.get(this);
					// add the array into the list
					mlist.add(nodes);
					position += nodes.length;
				}else if(fieldType.isAssignableFrom(byte.class)){
					byte[] node = makeByteArray(field.getByte(this));
					mlist.add(node);
					++position;
				}else if(fieldType.isAssignableFrom(boolean.class)){
					byte[] node = makeByteArray(field.getBoolean(this));
					mlist.add(node);
					++position;
				}else if(fieldType.isAssignableFrom(int.class)){
					// For example, position 6 asks for 2 pad bytes, while position 8 asks for 4,
					// which makePadding treats as none.
					hasInt = true;
					// The multiple of 4
					byte[] pad = makePadding(4-position%4, true);
					// print to memory
					if(pad!=null){
						mlist.add(pad);
						position += pad.length;
					}
					byte[] node = makeByteArray(field.getInt(this));
					mlist.add(node);
					position += 4;
				}else if(fieldType.isAssignableFrom(short.class)){
					hasShort = true;
					// The multiple of 2
					byte[] pad = makePadding(2-position%2, false);
					// print to memory
					if(pad != null){
						mlist.add(pad);
						position += pad.length;
					}
					byte[] node = makeByteArray(field.getShort(this));
					mlist.add(node);
					position += 2;
				}
				// lock the permission
				if(!accessibility)
					field.setAccessible(false);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// The struct size is rounded up to 4 if any int was seen, otherwise to 2 if any short was;
		// an int followed by a byte gives 5, padded to 8.
		int pad = 0;
		if(hasInt){
			pad = 4-position%4;
		}else if(hasShort){
			pad = 2-position%2;
		}
		byte[] padd = makePadding(pad, hasInt);
		if(padd!=null){
			mlist.add(padd);
			position += padd.length;
		}
		
		// creates a binary data and copy all bytes
		// Second pass: position holds the total size here and is then reused as the write offset.
		byte[] bytes = new byte[position];
		position = 0;
		for(byte[] node : mlist){
			System.arraycopy(node, 0, bytes, position, node.length);
			position+=node.length;
		}
		return bytes;
	}

	/**
	 * Creates a binary data for converting to native
	 * @param data
	 * @return
	 */
	private byte[] makeByteArray(int data) {
		// Little-endian: 0x12345678 becomes 78 56 34 12, matching how fromBinary reads an int.
		byte[] result = new byte[4];
		result[0] = (byte) (data & 0xff);
		result[1] = (byte) (data >> 8);
		result[2] = (byte) (data >> 16);
		result[3] = (byte) (data >> 24);
		return result;
	}

	/**
	 * Creates a binary data for converting to native
	 * @param data
	 * @return
	 */
	private byte[] makeByteArray(boolean data) {
		byte[] result = new byte[1];
		result[0] = (byte)(data? 1 : 0);
		return result;
	}

	/**
	 * Creates a binary data for converting to native
	 * @param data
	 * @return
	 */
	private byte[] makeByteArray(byte data) {
		byte[] result = new byte[1];
		result[0] = data;
		return result;
	}

	/**
	 * Creates a binary data for converting to native
	 * @param data
	 * @return
	 */
	private byte[] makeByteArray(short data){
		byte[] result = new byte[2];
		result[0] = (byte) (data & 0xFF);
		result[1] = (byte) (data >> 8);
		return result;
	}	

	/**
	 * Creates a binary data for converting to native
	 * @param len
	 * @param padding4Bytes true if it is padded at the end of integer variable otherwise for short variable  
	 * @return the byte array or null
	 */
	private byte[] makePadding(int len,boolean padding4Bytes) {
		// A length equal to the full stride means the position was already aligned, so no padding
		// is made; 0 comes from a struct with no int or short.
		if(len==0)
			return null;
		if(padding4Bytes && len==4){
			return null;
		}
		if(!padding4Bytes && len==2)
			return null;
		return new byte[len];
	}

	/**
	 * Copy a string into the byte array.<br>
	 * If the length is less than the length of the array, the remaining elements of the array get '\0'
	 * @param member
	 * @param value
	 */
	protected void setString(byte[] member, String value){
		try {
			// Copies every byte of the GBK encoding, so member must be at least that long or
			// arraycopy throws. An unsupported encoding leaves member unchanged.
			byte[] bytes = value.getBytes("GBK");
			System.arraycopy(bytes, 0, member, 0, bytes.length);
			for(int i=bytes.length; i<member.length; ++i)
				member[i] = 0;
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	/**
	 * Returns the length of the value ending with '\0'.
	 * @param value Gets it from this byte array 
	 * @return
	 */
	protected int strlen(byte[] value){
		// With no zero byte the whole array length is returned.
		for(int i=0; i<value.length; ++i){
			if(value[i] == 0)
				return i; // the length ending with '\0'
		}
		return value.length;
	}
	
	/**
	 * Convert Chinese characters encoded in byte array to String object
	 * @param strData
	 * @return
	 */
	protected String getString(byte[] strData){
		return StringUtil.fromGBK(strData);
	}
	
	/**
	 * Fills the values into byte array,<br>
	 * if the {@code value} is null,fills the byte array with 0
	 * @param member
	 * @param value
	 */
	protected void setBytes(byte[] member, byte[] value){
		if(member == null)return;
		if(value == null){
			Arrays.fill(member, (byte)0);
		}else{
			// A longer value is truncated; a shorter one leaves the remaining member bytes
			// unchanged.
			int n = Math.min(member.length,value.length);
			System.arraycopy(value, 0, member, 0, n);
		}
	}
}
