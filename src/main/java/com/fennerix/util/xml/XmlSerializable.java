package com.fennerix.util.xml;

/**
 * This interface tells the XML utilities that this class needs special XML processing:
 * on write, the array returned by getSerializableObjs() is serialized instead of the object itself.
 */
public interface XmlSerializable {
	public Object[] getSerializableObjs();
	/**
	 * XmlUtil.read returns the written array as is and does not call this.
	 */
	public void setSerializableObjs(Object[] objs);
}
