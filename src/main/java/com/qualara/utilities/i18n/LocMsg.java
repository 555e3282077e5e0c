package com.qualara.utilities.i18n;

import java.util.Arrays;
import java.util.Locale;

/**
 * Immutable-by-convention carrier of a message id, bundle name, class loader and arguments,
 * localized lazily through Loc.
 */
public class LocMsg implements LocMsgId {

    /** the message id */
    protected String code;
    /** the message sub id */
    protected String subCode;
    /** name of the resource bundle from witch we get the localized message */
    protected String bundleName;
    /** the class loader that can load the resource bundle */
    protected ClassLoader classLoader;
    /** optional parameter to be injected in the message */
    protected Object[] params;
    
    /**
     * Creates an instance of the LocMsg object that wraps all the data required to 
     * lookup and localize a message in a given locale.
     * 
     * @param msgId The message id
     * @param params The optional parameters used in the message
     */
    public LocMsg(LocMsgId msgId, Object... params) {
        this.code = msgId.getCode();
        this.subCode = msgId.getSubCode();
        this.bundleName = msgId.getBundleName();
        // Uses the loader of the id's concrete class so bundles packaged next to that id type can
        // be found.
        this.classLoader = msgId.getClass().getClassLoader();
        this.params = params;
    }

    /**
     * Creates an instance of the LocMsg object that wraps all the data required to 
     * lookup and localize a message in a given locale.
     * 
     * @param msgId The message id
     * @param params The optional parameters used in the message
     */
    public LocMsg(LocMsgId msgId, ClassLoader classloader, Object... params) {
        this.code = msgId.getCode();
        this.subCode = msgId.getSubCode();
        this.bundleName = msgId.getBundleName();
        this.classLoader = classloader;
        this.params = params;
    }

    /**
     * Creates an instance of the LocMsg object that wraps all the data required to 
     * lookup and localize a message in a given locale.
     * 
     * @param code
     * @param bundleName
     * @param params
     */
    public LocMsg(String code, String bundleName, Object... params) {
        // subCode stays null for the string-based constructors.
        this.code = code;
        this.bundleName = bundleName;
        // Captured at construction time, so the loader is the creating thread's, not the one that
        // later localizes the message.
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.params = params;
    }

    /**
     * Creates an instance of the LocMsg object that wraps all the data required to 
     * lookup and localize a message in a given locale.
     * 
     * @param code
     * @param bundleName
     * @param params
     */
    public LocMsg(String code, String bundleName, ClassLoader classloader, Object... params) {
        this.code = code;
        this.bundleName = bundleName;
        this.classLoader = classloader;
        this.params = params;
    }

    
    /**
     * Get a localized message for the current message id, with the help of {@link Loc} class.
     * 
     * @param locale The locale to get the message for
     * 
     * @return The localized message.
     * 
     * @see com.qualara.utilities.i18n.Loc
     */
    public String getLocalizedMessage(Locale locale) {
        // A new Loc per call; the bundle lookup itself relies on ResourceBundle's own caching.
        Loc loc = new Loc(bundleName, locale);
        return loc.getString(code, classLoader, params);
    }
    
    /**
     * @return the code
     */
    @Override
    public String getCode() {
        return code;
    }
    
    /**
     * @return the subCode
     */
    @Override
    public String getSubCode() {
    	return subCode;
    }
    
    /**
     * @return the bundleName
     */
    @Override
    public String getBundleName() {
        return bundleName;
    }

    /**
     * @return the classLoader
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }
    
    /**
     * @return the params
     */
    public Object[] getParams() {
        // The array is returned as stored, so changes through it alter this message and its
        // hashCode.
        return params;
    }

    /**
     * Get a localized message for the current message id, with the help of {@link Loc} class.
     * 
     * @param locale The locale to get the message for
     * 
     * @return The localized message.
     * 
     * @see com.qualara.utilities.i18n.Loc
     */
    public String getLocalizedMessage(Locale locale, ClassLoader cl) {
        Loc loc = new Loc(bundleName, locale);
        return loc.getString(code, cl, params);
    }

    /**
     * classLoader is left out of hashCode and equals, so messages differing only in loader compare
     * equal.
     */
    @Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((bundleName == null) ? 0 : bundleName.hashCode());
    	result = prime * result + ((code == null) ? 0 : code.hashCode());
    	// Arrays.hashCode matches the element-wise Arrays.equals used in equals; a null params
    	// array hashes to 0.
    	result = prime * result + Arrays.hashCode(params);
    	result = prime * result + ((subCode == null) ? 0 : subCode.hashCode());
    	return result;
    }

    @Override
    public boolean equals(Object obj) {
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	LocMsg other = (LocMsg) obj;
    	if (bundleName == null) {
    		if (other.bundleName != null)
    			return false;
    	} else if (!bundleName.equals(other.bundleName))
    		return false;
    	if (code == null) {
    		if (other.code != null)
    			return false;
    	} else if (!code.equals(other.code))
    		return false;
    	if (!Arrays.equals(params, other.params))
    		return false;
    	if (subCode == null) {
    		if (other.subCode != null)
    			return false;
    	} else if (!subCode.equals(other.subCode))
    		return false;
    	return true;
    }

	@Override
	public String toString() {
		return "LocMsg [code=" + code + ", subCode=" + subCode + ", bundleName=" + bundleName + ", classLoader="
		        + classLoader + ", params=" + Arrays.toString(params) + "]";
	}
}
