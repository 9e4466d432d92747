/*
 * Converts objects to UTF-8 XML and back through two XStream instances. The output one accepts any
 * type, while the input one is limited to XStream's defaults, com.fennerix classes and aliased
 * types. Both track repeated objects by id, and each new instance copies the static global aliases
 * into its input side. The encrypted variants encrypt an object's XML bytes and store them as an
 * XML byte array, and reading undoes those steps in reverse.
 */
package com.fennerix.util.xml;

import com.fennerix.logging.LoggerFactory;
import com.fennerix.security.CryptUtil;
import com.fennerix.xml.XmlReaderWriter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;
import com.thoughtworks.xstream.converters.enums.EnumConverter;
import com.thoughtworks.xstream.converters.reflection.SunUnsafeReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * This is a centralized place to have inner classes to process XML Serialization/deserialization
 */
public class XmlUtil implements XmlReaderWriter{
	/**
	 * A second put under the same name replaces the earlier class.
	 */
	private static Map<String, Class<?>> globalAlias = new HashMap<String, Class<?>>(); //aliases applied to the input XStream of every new instance
	public static final String charSet = "UTF-8";

	/**
	 * Reading accepts only XStream's default types, com.fennerix classes, and types registered
	 * through the alias methods.
	 */
	protected XStream xstreamIn = new XStream(new SunUnsafeReflectionProvider()) {
		@Override
	    protected void setupSecurity() {
	        super.setupSecurity();
	        allowTypesByWildcard(new String[]{"com.fennerix.**"});
	    }
	};
	protected XStream xstreamOut = new XStream(new SunUnsafeReflectionProvider()) {
		@Override
	    protected void setupSecurity() {
	        super.setupSecurity();
	        addPermission(AnyTypePermission.ANY);
	        allowTypesByWildcard(new String[]{"com.fennerix.**"});
	    }
	};

	//Only instances created after this call get the alias
	  public static void setGlobalAlias(String key, Class<?> clazz){
		  globalAlias.put(key, clazz);
	  }


	protected XmlUtil() {
		// Both sides must use the same mode, since the reader resolves the id attributes the
		// writer emits for repeated objects.
		xstreamIn.setMode(XStream.ID_REFERENCES);
		xstreamOut.setMode(XStream.ID_REFERENCES);
		//apply global aliases:
		for(String s : globalAlias.keySet()){
			xstreamIn.alias(s,  globalAlias.get(s));
			// An alias alone does not pass the input security check, so the class is also allowed.
			xstreamIn.allowTypes(new Class[]{globalAlias.get(s)});
		}
	}
	
	public XmlUtil(ClassLoader cl) {
		this();
		// Class names found in the XML are resolved through this loader.
		xstreamIn.setClassLoader(cl);
		xstreamOut.setClassLoader(cl);
	}

	/**
	 * Only reading is affected: each string read becomes its interned instance, so equal values
	 * share one object; returning this allows new XmlUtil(cl).useInterning().
	 */
	public XmlUtil useInterning(){
		// Intern strings:
		xstreamIn.registerConverter(new AbstractSingleValueConverter() {
			@Override
			public Object fromString(String str) {
		        return str != null ? str.intern() : null;
		    }

		    @SuppressWarnings("rawtypes")
			public boolean canConvert(Class type) {
				return type.equals(String.class);
			}
		});
		return this;
	}

	public void setAlias(String name, Class<?> clazz){
		xstreamIn.alias(name, clazz);
		xstreamIn.allowTypes(new Class[]{clazz});
	}

	/**
	 * Maps a renamed constant: when the stored text equals oldEnum, newEnum is returned, and any
	 * other text is decoded normally.
	 */
	public void setEnumAlias(final Class enumType, final String oldEnum, final Object newEnum) {
		xstreamIn.allowTypeHierarchy(enumType);
		xstreamIn.registerConverter(new EnumConverter() {
			@Override
			public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
				if (super.canConvert(type) && enumType.isAssignableFrom(type)) {
					return true;
				}
				return false;
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				if (Objects.equals(reader.getValue(), oldEnum)) {
					return newEnum;
				}
				return super.unmarshal(reader, context);
			}
		});
	}

    public void writeToStream(Object obj, OutputStream pOutput) throws IOException {
		try {
			write(obj, pOutput);
		}catch(XStreamException e){
			throw new XmlException("Failed write to stream", e);
		}
    }
    
    /**
     * The XML bytes of obj are encrypted and then written as an XML byte[]. On a security failure,
     * a warning is logged, nothing reaches pOutput and an XmlException tells the caller.
     */
    public void writeAndEncrypt(Object obj, OutputStream pOutput) throws IOException {
		try {
			// The whole XML is held in memory because encryption needs the complete byte array.
			try(ByteArrayOutputStream baos = new ByteArrayOutputStream()){
				writeToStream(obj, baos);
				// The cipher bytes are written as an XML byte[], which is why readAndDecrypt first
				// reads byte[].class.
				writeToStream(CryptUtil.encryptGlobal(baos.toByteArray()), pOutput);
			}
		}catch(GeneralSecurityException e){
			LoggerFactory.getLogger(XmlUtil.class).warn("Failed to encrypt object", e);
			throw new XmlException("Failed to encrypt object", e);
		}
    }
    
	public <T> T readFromStream(Class<T> clazz, InputStream pInput) throws IOException {
		try {
			return read(clazz, pInput);
		}catch(XStreamException e){
			throw new XmlException("Failed read from stream", e);
		}
	}
	public <T> T readAndDecrypt(Class<T> clazz, InputStream pInput) throws IOException {
		try {
			// The inner read yields the stored byte[], decryption restores the original XML bytes,
			// and the outer read parses them into the object.
			return readFromStream(clazz, new ByteArrayInputStream(CryptUtil.decryptGlobal(readFromStream(byte[].class, pInput))));
		}catch(GeneralSecurityException e){
			LoggerFactory.getLogger(XmlUtil.class).warn("Failed to decrypt object", e);
			// Unlike writeAndEncrypt, a security failure gives null rather than an exception, so
			// callers must check for it.
			return null;
		}
	}
	
	
	public XStream getXStreamOut(){
		return xstreamOut;
	}

	private void write(Object obj, OutputStream pOutput) throws IOException {
		BufferedWriter pwrite = new BufferedWriter(new OutputStreamWriter(pOutput, charSet),16*1024);
		// read never calls setSerializableObjs, so such XML reads back as the Object array.
		if(obj instanceof XmlSerializable) {
			xstreamOut.toXML(((XmlSerializable) obj).getSerializableObjs(),pwrite);
		}else{
			xstreamOut.toXML(obj,pwrite);
		}
		pwrite.flush(); //only flush; the caller's stream stays open
	}
	/**
	 * Unlike readFromStream, this does not wrap XStream failures, and the cast is unchecked, so a
	 * type other than T fails only where the caller uses the result.
	 */
	public <T> T read(Class<T> clazz, InputStream pInput) throws IOException {
		BufferedReader pReader = new BufferedReader(new InputStreamReader(pInput,charSet),16*1024);
		
		return (T)xstreamIn.fromXML(pReader);
		
	}
}
