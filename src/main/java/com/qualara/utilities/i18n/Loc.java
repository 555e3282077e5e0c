package com.qualara.utilities.i18n;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Resolves message ids against a resource bundle for one locale and formats them with
 * MessageFormat.
 */
public class Loc {

    private static Logger log = Logger.getLogger(Loc.class);
    
    private String baseName;
    private Locale locale;
    
    /**
     * @param baseName
     * @param locale
     */
    public Loc(String baseName, Locale locale) {
        this.baseName = baseName;
        this.locale = locale;
    }
    
    /**
     * Uses the thread context class loader, so which bundles are visible depends on the calling
     * thread.
     */
    public String getString(String msgId, Object... args) {
        return getString(msgId, Thread.currentThread().getContextClassLoader(), args);
    }
    
    /**
     * Looks up the message in the bundle, falling back to English, and formats it with the arguments.
     * 
     * @param msgId
     * @param classLoader
     * @param args
     * 
     * @return
     */
    public String getString(String msgId, ClassLoader classLoader, Object... args) {
        String str = null;
        
        try {
            ResourceBundle res = ResourceBundle.getBundle(baseName, locale, classLoader);
            str = res.getString(msgId);
        } catch (MissingResourceException mre) {
            // The English retry happens only when the requested locale is exactly
            // Locale.ENGLISH-unequal; an English request that failed is not tried twice.
            if (!Locale.ENGLISH.equals(locale)) {
                try {
                    ResourceBundle res = ResourceBundle.getBundle(baseName, Locale.ENGLISH, classLoader);
                    str = res.getString(msgId);
                } catch (MissingResourceException mre2) {
                    // do nothing, just null message
                }
            }
        }
        
        if (str != null) {
            if (args != null && args.length > 0) {
                Object[] newArgs = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Doubles are preformatted to at most 15 fraction digits, so MessageFormat
                    // receives a String and its own number pattern no longer applies, e.g. 0.1+0.2
                    // prints as 0.3.
                    if (args[i] instanceof Double) {
                        // limit number of digits on doubles
                        NumberFormat nf = NumberFormat.getNumberInstance(locale);
                        nf.setMaximumFractionDigits(15);
                        newArgs[i] = nf.format(args[i]);
                    } else {
                        newArgs[i] = args[i];
                    }
                }
                str = new MessageFormat(str, locale).format(newArgs);
            } else {
                // Formatting still runs with no arguments, so single quotes in the bundle text are
                // treated as MessageFormat escapes either way.
                str = MessageFormat.format(str, args);
            }
        } else if (msgId != null) {
            log.warn("No message found for "+msgId);
            // Without bundle text the message is the code and its arguments.
            str = (args != null && args.length > 0) ? msgId + " " + Arrays.toString(args) : msgId;
        }
                
        return str;
    }
}
